/*
 * Robolectric tests for back navigation, the exit and rating dialogs, the rate-the-app link and ad
 * timing. Pages are reached through TestApp helpers that start MainActivity, open drawer positions
 * and run pending work. They are also reached through tapRow, which waits for a page's rows and
 * taps the first one. Each page is identified by its fragment tag through shown, which the checks
 * treat as null when that page is not on screen.
 */
package media.audio.mp3.music.player;

import static media.audio.mp3.music.player.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;


import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.database.MusicDatabase;
import media.audio.mp3.music.player.model.Song;
import media.audio.mp3.music.player.service.PlayMusicService;
import media.audio.mp3.music.player.service.PlayRadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * The store-app and browser forms of the app's page. The tests append the package name and
     * "&hl=en" to each.
     */
    private static final String MARKET = "market://details?id=";
    private static final String WEB = "https://play.google.com/store/apps/details?id=";

    /** Waits until the page under tag shows rows, then taps the first one. */
    private static void tapRow(MainActivity main, String tag) {
        // Rows can arrive after the page is shown, for example from a network reply, so the tap
        // waits for at least one.
        waitFor(() -> shown(main, tag) != null && rows(shown(main, tag)).getChildCount() > 0);
        View row = rows(shown(main, tag)).getChildAt(0);
        // Song rows take the tap on their image view; rows without one are tapped as a whole.
        View songImage = row.findViewById(R.id.song_imageview);
        (songImage != null ? songImage : row).performClick();
        idle();
    }

    private static ViewGroup rows(Fragment page) {
        View list = page.getView().findViewById(R.id.geners_list_linearlayout);
        // Category pages keep rows in geners_list_linearlayout and song pages in
        // song_list_linearlayout, so either id is accepted.
        return (ViewGroup) (list != null ? list : page.getView().findViewById(R.id.song_list_linearlayout));
    }

    private static void back(MainActivity main, String expected) {
        main.onBackPressed();
        idle();
        assertNotNull("back should show " + expected, shown(main, expected));
    }

    @Test
    public void backFromWebPagesLeadsToTheirParentPage() {
        // Every media source reports a length of 180000 ms and no preparation delay, so the player
        // pages can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        serve(PlayMusicService.class);
        serve(PlayRadioService.class);
        MainActivity main = start();
        tapRow(main, "Genres");                      // Top 100
        tapRow(main, "ItuneTop");                    // search from Top 100
        back(main, "ItuneTop");
        // After returning to Genres, row 1 is tapped: the genre after "Top 100" at row 0, which
        // StartTest shows is "Pop".
        back(main, "Genres");
        ((ViewGroup) main.findViewById(R.id.geners_list_linearlayout)).getChildAt(1).performClick();
        idle();                                      // a genre's search
        tapRow(main, "SearchMusic");                 // song player
        // On the song player the top banner is visible and the bottom banner is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.top_ad_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ad_view).getVisibility());
        back(main, "SearchMusic");
        back(main, "Genres");

        // Drawer positions used here: 1 opens the chart page, 5 radio and 2 search.
        drawer(main, 1);
        tapRow(main, "Billboard");                   // a chart
        tapRow(main, "BillboardDetail");             // search from the chart
        back(main, "BillboardDetail");
        back(main, "Billboard");

        drawer(main, 5);
        tapRow(main, "Radio");                       // sub-genres
        tapRow(main, "RadioList");                   // stations
        tapRow(main, "RadioDetails");                // radio player
        back(main, "RadioDetails");
        back(main, "RadioList");
        back(main, "Radio");

        drawer(main, 2);                             // search from the drawer
        // Back on a search opened from the drawer moves the task to the background instead of
        // leading to another page.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void backFromPlaylistPagesLeadsToTheirParentPage() {
        MainActivity main = start();
        Context app = main.getApplicationContext();
        // The playlist and its song are stored after start but before the playlists page opens, so
        // that page lists them. id + "" passes the new row id as text.
        long id = MusicDatabase.insertPlaylist("Road trip", app, "Online");
        MusicDatabase.insertSong(new Song("1001", "Hello", "Adele", 295, 1, 1,
                "https://api-v2.hearthis.at/stream/1001", "Pop", "Original", "2015"), id + "", app);
        drawer(main, 4);
        ((ViewGroup) shown(main, "MusicPlaylist").getView().findViewById(R.id.playlist_linearlayout))
                .getChildAt(0).performClick();
        idle();
        ListView songs = shown(main, "PlaylistDetails").getView().findViewById(R.id.playlist_listview);
        // Clicking position 0 with no view opens a dialog for that song, whose edit-tag button
        // leads to the "EditTag" page.
        songs.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_tag_button).performClick();
        idle();
        assertNotNull(shown(main, "EditTag"));
        back(main, "PlaylistDetails");
        back(main, "MusicPlaylist");
    }

    @Test
    public void backOnTopLevelPagesOffersExitOrRating() {
        MainActivity main = start();
        // Each of these drawer positions is a top-level page, so back must show the exit dialog.
        // The dialog is dismissed so that the next check sees a new one.
        for (int position : new int[]{0, 1, 4, 5, 7, 8}) {
            drawer(main, position);
            main.onBackPressed();
            Dialog exit = ShadowDialog.getLatestDialog();
            assertTrue("exit dialog on drawer row " + position, exit.isShowing()
                    && exit.findViewById(R.id.exit_textview) != null);
            exit.dismiss();
        }
        main.onBackPressed();
        // Tapping the exit text in the dialog finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.exit_textview).performClick();
        assertTrue(main.isFinishing());

        main = start();
        main.onBackPressed();
        // The rating choice finishes the activity, sets the rate flag checked below and opens the
        // store-app URI.
        ShadowDialog.getLatestDialog().findViewById(R.id.rating_linearlayout).performClick();
        assertTrue(main.isFinishing());
        assertTrue(AppUtils.isRateAppDialog(main));
        assertEquals(MARKET + main.getPackageName() + "&hl=en",
                shadowOf(main).getNextStartedActivity().getDataString());

        main = start();
        // After the rating tap above, back on a new start moves the task back without opening any
        // dialog, so the latest dialog stays the same.
        Dialog before = ShadowDialog.getLatestDialog();
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateTheAppOpensStorePageOrBrowserOrWarnsOffline() {
        MainActivity main = start();
        // With checkActivities on, starting an Intent that nothing resolves throws. Only URIs
        // given a ResolveInfo can therefore open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String store : new String[]{WEB, MARKET}) {   // a browser only, then a store app too
            Uri page = Uri.parse(store + main.getPackageName() + "&hl=en");
            shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, page), new ResolveInfo());
            drawer(main, 6);
            // The started URI must be the one just made resolvable, so the store page is chosen
            // once both resolve.
            assertEquals(page, shadowOf(main).getNextStartedActivity().getData());
        }

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // Offline, position 6 shows the internet alert and starts nothing.
        drawer(main, 6);
        assertEquals(main.getString(R.string.internet_message), alert());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Counts log lines under the "FreeMusic" tag with exactly this text, which this test takes as
     * one per interstitial load.
     */
    private static int interstitialLoads() {
        return (int) ShadowLog.getLogsForTag("FreeMusic").stream()
                .filter(log -> log.msg.equals("Error Code : 3")).count();
    }

    private static void touch(MainActivity main) {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) with no meta state counts as an interaction.
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
    }

    @Test
    public void bannersHideOnNoFillAndInterstitialLoadsAtInteractionCounts() {
        MainActivity main = start();
        View bottom = main.findViewById(R.id.ad_view);
        View top = main.findViewById(R.id.top_ad_view);
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(View.GONE, top.getVisibility());
        drawer(main, 8);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(View.GONE, top.getVisibility());

        AppUtils.startupAdPending = true;               // as the splash sets it
        while (AppUtils.getPageViewCount() < 3) drawer(main, 8);
        touch(main);                                 // first install: no ad yet
        assertFalse(AppUtils.isFirstTimeInstalled(main));
        assertEquals(0, interstitialLoads());
        while (AppUtils.getPageViewCount() < 19) drawer(main, 8);
        // Once page views reach 19, a touch loads one interstitial and the counter then reads 3.
        // The next touch, at 3, loads nothing.
        touch(main);
        assertEquals(1, interstitialLoads());
        assertEquals(3, AppUtils.getPageViewCount());
        touch(main);
        assertEquals(1, interstitialLoads());
        AppUtils.startupAdPending = true;               // the next start, after the first
        // With startupAdPending set again, a touch loads a second time even though the page count
        // has not risen.
        touch(main);
        assertEquals(2, interstitialLoads());
    }

    @Test
    public void backOnSearchWithoutItsOriginKeepsTheSearchPage() {
        MainActivity main = start();
        drawer(main, 2);
        AppUtils.getCache().remove("from_search");   // as when the page is restored in a new process
        // Without "from_search", back has no origin page, so the search page stays.
        main.onBackPressed();
        idle();
        assertNotNull(shown(main, "SearchMusic"));
    }
}
