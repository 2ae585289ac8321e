/*
 * Robolectric tests of how the app starts: the splash hand-off with and without the audio
 * permission, an offline start and the password lock. splashAfterDelay builds the splash and
 * advances the looper 2 s so its delayed step runs. Started activities are read back through the
 * shadow instead of being launched.
 */
package media.audio.mp3.music.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.model.DrawerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private SplashActivity splashAfterDelay() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    @Test
    public void splashWithPermissionOpensGenresPage() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the splash exists, so it skips the request and opens MainActivity.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SplashActivity splash = splashAfterDelay();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself once it has started MainActivity, so back cannot return to
        // it.
        assertTrue(splash.isFinishing());

        // Built from the splash's own Intent; idle lets the first page commit.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = main.findViewById(R.id.page_name_textview);
        assertEquals(main.getString(R.string.genres), title.getText().toString());

        LinearLayout genres = main.findViewById(R.id.geners_list_linearlayout);
        // The first three rows must be these names, in this order. Later rows are not checked.
        String[] names = {"Top 100", "Pop", "Rock"};
        for (int i = 0; i < names.length; i++) {
            TextView row = genres.getChildAt(i).findViewById(R.id.category_name_textview);
            assertEquals(names[i], row.getText().toString());
        }

        ListView drawer = main.findViewById(R.id.list_slidermenu);
        String[] titles = main.getResources().getStringArray(R.array.nav_drawer_items);
        // Exactly nine drawer items, each titled from nav_drawer_items at the same index.
        assertEquals(9, drawer.getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            assertEquals(titles[i], ((DrawerItem) drawer.getAdapter().getItem(i)).getTitle());
        }
    }

    @Test
    public void splashFinishesWhenPermissionRefused() {
        // No permission is granted here, so the first permission the splash requests must be
        // RECORD_AUDIO.
        SplashActivity splash = splashAfterDelay();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        // Draining this start empties the queue, so the null check below sees only what happens
        // after the refusal.
        shadowOf(splash).getNextStartedActivity(); // the system's permission request

        // Delivers a refusal directly with request code 124, as the system would after the user
        // says no.
        splash.onRequestPermissionsResult(124, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void offlineShowsInternetAlertAndNoPage() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both mobile and Wi-Fi info set to null, the device reads as offline.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.alert_message_textview);
        assertEquals(main.getString(R.string.internet_message), message.getText().toString());
        // No page is tagged "Genres", yet the fragment container still exists for later pages.
        assertNull(main.getFragmentManager().findFragmentByTag("Genres"));
        assertNotNull(main.findViewById(R.id.frame_container));
    }

    @Test
    public void passwordLockOpensTheMainScreenOnlyForTheStoredPassword() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Turning on the lock and storing 1234 makes the splash show a password dialog instead of
        // moving on.
        AppUtils.savePreference("password", true, app);
        AppUtils.savePreference("password_value", "1234", app);
        SplashActivity splash = splashAfterDelay();

        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        EditText password = lock.findViewById(R.id.password_edittext);
        // A wrong password shows a toast and leaves the splash open, with nothing started.
        password.setText("4321");
        lock.findViewById(R.id.ok_button).performClick();
        assertEquals("Enter Valid Password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // The same dialog stays usable after a failure; the stored value then starts MainActivity
        // and finishes the splash.
        password.setText("1234");
        lock.findViewById(R.id.ok_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
