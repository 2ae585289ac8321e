/*
 * Keeps a static reference to the running application. At startup it uses reflection to make the
 * view configuration report no permanent menu key, and it loads the AsyncTask class; any exception
 * from either step is swallowed so startup continues.
 */
package media.audio.mp3.music.player;

import android.app.Application;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

import media.audio.mp3.music.player.database.LoadingDialog;

public class MainApplication extends Application
{
	private	static MainApplication			instance = null;
	private static boolean					initialized = false;
	public static String					currentSongId = null;
	private static LoadingDialog			settings = null;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		MainApplication.instance = this;
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
			// Loading AsyncTask here runs its static initialization on the main thread during
			// application start.
			Class.forName("android.os.AsyncTask");
			
		} catch (Exception ex) {
		}
	}
	
}
