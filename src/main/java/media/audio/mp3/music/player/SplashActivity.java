/*
 * Shows the splash layout, marks a startup ad as pending, starts ClearDataService, then checks the
 * record-audio permission after a two-second delay. On API 23 and up a missing permission is
 * requested, and the result callback decides whether to continue; below 23 the flow goes straight
 * on. navigateNext either shows the password dialog or opens MainActivity. Every successful path
 * finishes this activity, so going back does not return to the splash.
 */
package media.audio.mp3.music.player;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.service.ClearDataService;

public class SplashActivity extends Activity {
	/**
	 * Passed to requestPermissions and matched as a case label in onRequestPermissionsResult; it
	 * has to be a compile-time constant for the switch to accept it.
	 */
	private final int	permissionRequestCode = 124;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

        AppUtils.startupAdPending = true;

        startService(new Intent(getApplicationContext(), ClearDataService.class));

		 // The Handler is created on the main thread, so the runnable runs there after about 2000
		 // ms.
		 new Handler().postDelayed(new Runnable() {

			// Using handler with postDelayed called runnable run method

			 @Override
			 public void run() {
	
				 if (Build.VERSION.SDK_INT >= 23) {
					 // Marshmallow+
					requestAudioPermissions();
				 } else {
					 navigateNext();
				 }
			 }
		 }, 2 * 1000); // wait for 2 seconds

	}

    /**
     * Final step of every splash path: with a password enabled, the dialog takes over and decides
     * whether MainActivity opens; otherwise MainActivity starts at once and the splash is
     * finished.
     */
    private void navigateNext()
    {
        if(AppUtils.isPasswordEnabled(getApplicationContext())) {
            showPasswordDialog();
        } else {
            Intent		intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Only RECORD_AUDIO is checked. If it is already granted, navigation happens directly;
     * otherwise a request is sent and navigation waits for onRequestPermissionsResult.
     */
    private void requestAudioPermissions() {
        List<String> naMessageList = new ArrayList<>();

        List<String> naPermissionList = new ArrayList<>();

        // The helper adds the permission to naPermissionList when it is missing; its boolean
        // result only decides whether a label goes into naMessageList.
        if(!addPermissionIfMissing(naPermissionList, Manifest.permission.RECORD_AUDIO)) {
            naMessageList.add("Record Audio");
        }

        if(naPermissionList.size() > 0) {
            // Request the missing permissions
            if (Build.VERSION.SDK_INT >= 23) {
                String[] permissionArray = naPermissionList.toArray(new String[naPermissionList.size()]);
                requestPermissions(permissionArray, permissionRequestCode);
            }
        } else {
            navigateNext();
        }
    }

    /**
     * Adds the permission to the list if it is not granted yet; returns false
     * when no rationale should be shown for it.
     */
    private boolean addPermissionIfMissing(List<String> neededPermission, String permission)
    {
        // Stays true below API 23 and whenever the permission is already granted; it becomes false
        // only when the permission is missing and no rationale is due.
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Save permissions if not granted
                neededPermission.add(permission);
                // If permission not granted then we are checking should we show permission request or not
                if (!shouldShowRequestPermissionRationale(permission)) {
                    flag = false;
                }
            }
        }
        return flag;
    }

	@Override
	public void onRequestPermissionsResult(final int requestCode,final  String[] permissions,final  int[] grantResults) {
		switch (requestCode) {
			case permissionRequestCode: {
				// Seeded with DENIED so that a callback with empty arrays, as when the request is
				// interrupted, still reads as a refusal instead of a null lookup.
				Map<String, Integer> perms = new HashMap<>();

				// Initial
				perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);

				// Fill with results
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);

				// Granted continues to the password check or MainActivity; denied shows a toast
				// and closes the splash, so the app does not proceed without the permission.
				if ((perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
						navigateNext();
				} else {
					Toast.makeText(this, "You have to allowed audio  amd storage permission for use this application", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Full-screen, title-less dialog that cannot be dismissed by touching outside; Cancel closes
	 * the splash, and OK compares the typed text with the stored password.
	 */
	private void showPasswordDialog() {
        final Dialog			dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_password_dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout		titleLayout = (RelativeLayout)dialog.findViewById(R.id.title_relativelayout);
		final EditText		passwordEditText = (EditText)dialog.findViewById(R.id.password_edittext);

		titleLayout.setBackgroundColor(this.getResources().getColor(R.color.orange_color));
		
		((TextView)dialog.findViewById(R.id.cancel_textview)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		((Button)dialog.findViewById(R.id.ok_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Read at click time from FreeMusicPrefsFile; if no password_value is stored,
				// getString yields null and equals(null) is false, so no input is accepted.
				String		password = getSharedPreferences("FreeMusicPrefsFile", MODE_PRIVATE).getString("password_value", null);
				if (passwordEditText.getText().toString().equals(password)) {
					dialog.dismiss();
					Intent		intent = new Intent(SplashActivity.this, MainActivity.class);
					
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "Enter Valid Password", Toast.LENGTH_LONG).show();
				}
			}
		});
		dialog.show();
	}
}
