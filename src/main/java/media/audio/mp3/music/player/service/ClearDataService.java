/*
 * Service with no state or work of its own; its callbacks only log, and only when
 * AppUtils.debugMode is set. onStartCommand returns START_NOT_STICKY, so the system does not
 * recreate it after killing it. onBind returns null, so it can be started but not bound.
 */
package media.audio.mp3.music.player.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import media.audio.mp3.music.player.database.AppUtils;

public class ClearDataService extends Service {

	private String logTag = "FreeMusic";
	private boolean debug = AppUtils.debugMode;

	@Override
	public void onCreate() {
		super.onCreate();
		if (debug) {
			Log.v(logTag, "onCreate(): Service Started.");
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	/**
	 * This service does not support binding.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		if (debug) {
			Log.v(logTag, "onBind: Service Started.");
		}
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		if (debug) {
			Log.v(logTag, "onTaskRemoved called");
		}
		super.onTaskRemoved(rootIntent);
	}

}
