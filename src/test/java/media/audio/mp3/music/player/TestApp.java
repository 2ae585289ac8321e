/*
 * Helpers that every Robolectric test here shares to drive the app through its main looper. start
 * resets the static state held by AppUtils and MusicDatabase before it builds MainActivity, so
 * each test begins from the same state whatever ran before it in the same JVM. After a tap or
 * drawer click the tests call idle so that posted work runs. waitFor repeats idle until a
 * condition holds, for results that a worker thread delivers later. The remaining helpers read
 * what is on screen: a visible fragment by tag, texts, drawable resource ids and the message of
 * the newest alert.
 */
package media.audio.mp3.music.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.database.MusicDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the tests: start the app as the splash does, wait, tap the drawer, read pages. */
public final class TestApp {

    private TestApp() {
    }

    /** Clears what the app keeps in static fields, then builds MainActivity as the splash opens it. */
    public static MainActivity start() {
        // Static fields outlive a single test in the same JVM, so the cache, the three playing
        // flags and the pending startup ad are reset here; otherwise a value set by an earlier
        // test would carry into this one.
        AppUtils.getCache().clear();
        AppUtils.setMusicPlaying(false);
        AppUtils.setRadioPlaying(false);
        AppUtils.setPlaylistPlaying(false);
        AppUtils.startupAdPending = false;
        forgetDatabases();
        // setup drives the activity to resumed and visible attaches its window so views can be
        // clicked; the idle after it drains the work the activity posted while starting.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        return main;
    }

    /** Drops the database handles that an earlier app left in static fields, as a new process would. */
    public static void forgetDatabases() {
        try {
            // The two private static fields are reached by name, so renaming either makes
            // getDeclaredField throw, which surfaces as an AssertionError; set(null, null) works
            // because the fields are static.
            for (String name : new String[] {"songDatabase", "playlistDatabase"}) {
                Field handle = MusicDatabase.class.getDeclaredField(name);
                handle.setAccessible(true);
                handle.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The system's part of binding: the app's bindService reaches a created service of this type. */
    public static <T extends Service> T serve(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(type).create().get();
        // Binds an Intent naming this service class to the binder from onBind, so a later
        // bindService with an equal intent gets this binder; the service is created but not
        // started, and onBind receives null here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.onBind(null));
        return service;
    }

    /**
     * Runs the due tasks queued on the main looper, so posted UI work has taken effect before the
     * test reads views.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for answers that come from worker threads. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses System.currentTimeMillis, so it is 15 seconds of wall time whatever
        // the looper's clock does; each turn idles, checks, then pauses 20 ms, and a condition
        // that already holds still needs one idle first.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            SystemClock.sleep(20);
        }
        fail("condition not met in time");
    }

    public static void drawer(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.list_slidermenu);
        // The position also serves as the row id, and a null view is passed, so the drawer's click
        // handler is reached without a row view.
        list.performItemClick(null, position, position);
        idle();
    }

    /** The fragment under this tag when it is shown, else null. */
    public static Fragment shown(MainActivity main, String tag) {
        Fragment fragment = main.getFragmentManager().findFragmentByTag(tag);
        // An added but hidden fragment counts as absent, so callers that chain getView on the
        // result throw a NullPointerException when that page is not on screen.
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    public static String pageTitle(MainActivity main) {
        return ((TextView) main.findViewById(R.id.page_name_textview)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The drawable resource an ImageView shows. */
    public static int image(View root, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, which the tests
        // compare with R.drawable constants.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The message of the newest alert dialog. */
    public static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null only when no dialog was shown yet; otherwise it reads the latest dialog even
        // after dismissal, and that dialog must contain alert_message_textview or text throws.
        return dialog == null ? null : text(dialog.getWindow().getDecorView(), R.id.alert_message_textview);
    }
}
