/*
 * Drives the pages fed by web services: Top 100 for the saved country, search and its retry rules,
 * genre rows, Billboard charts and radio. Each test waits on the main looper until rows appear or
 * the loading dialog is gone, then reads titles and the cache entries a page sets to tell the
 * search page where it came from. Errors are checked as alerts or toasts. The last test checks
 * that a reply meant for a destroyed activity does not stop the next activity from showing its own
 * result.
 */
package media.audio.mp3.music.player.fragments;

import static media.audio.mp3.music.player.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.database.LoadingDialog;
import media.audio.mp3.music.player.service.PlayRadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The pages fed by the web services (the stand-in server answers from stubs/server/catalog.json). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private static LinearLayout rows(MainActivity main, String tag) {
        // Pages of several kinds use the same geners_list_linearlayout id for their rows.
        return shown(main, tag).getView().findViewById(R.id.geners_list_linearlayout);
    }

    /** The search page's rows once its loading dialog (and any retry) has finished. */
    private static LinearLayout songs(MainActivity main) {
        // While a request runs the latest dialog is the loading one; once it is dismissed, after
        // any retry too, the rows are final, so a dialog must have been shown before this is
        // called.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return shown(main, "SearchMusic").getView().findViewById(R.id.song_list_linearlayout);
    }

    private static LinearLayout search(MainActivity main, String query) {
        SearchView box = shown(main, "SearchMusic").getView().findViewById(R.id.item_search_view);
        box.setQuery(query, true);
        return songs(main);
    }

    private static String title(LinearLayout songs, int i) {
        // Gives null when the list has no row at that index.
        return songs.getChildCount() <= i ? null : text(songs.getChildAt(i), R.id.song_title_textview);
    }

    @Test
    public void top100ListsSavedCountrysSongsAndARowSearchesItsTitle() {
        MainActivity main = start();
        // Saved before the Genres row is clicked, so Top 100 reads US.
        AppUtils.savePreference("country", "US", main);
        rows(main, "Genres").getChildAt(0).performClick();
        idle();
        assertEquals("Top 100", pageTitle(main));
        LinearLayout rows = rows(main, "ItuneTop");
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals(4, rows.getChildCount());
        assertEquals("Blinding Lights", text(rows.getChildAt(0), R.id.category_name_textview));
        // Row 2 searches its own title, and the cache marks the search as coming from Top 100.
        rows.getChildAt(2).performClick();
        idle();
        assertEquals("Top100Search", AppUtils.getCache().get("from_search"));
        assertEquals("Levitating", title(songs(main), 0));
    }

    @Test
    public void top100ForACountryWithoutAStoreShowsTheServerErrorAlert() {
        MainActivity main = start();
        AppUtils.savePreference("country", "CA", main);
        rows(main, "Genres").getChildAt(0).performClick();
        // The loop ends once another dialog, the error alert, has replaced the loading dialog.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog));
        assertEquals(main.getString(R.string.server_parse_error), alert());
        assertEquals(0, rows(main, "ItuneTop").getChildCount());
    }

    @Test
    public void searchListsMatchesMostPlayedFirstWithDurationLikesAndPlays() {
        MainActivity main = start();
        drawer(main, 2);
        assertEquals("Search", pageTitle(main));
        LinearLayout songs = search(main, "Hello");
        // Two matches, most played first; the duration shows as minutes and seconds.
        assertEquals(2, songs.getChildCount());
        View top = songs.getChildAt(0);
        assertEquals("Hello (Live at the Royal Albert Hall)", text(top, R.id.song_title_textview));
        assertEquals("Adele", text(top, R.id.song_user_textview));
        assertEquals("05:01", text(top, R.id.song_duration_textview));
        assertEquals("2304", text(top, R.id.song_like_count_textview));
        assertEquals("91544", text(top, R.id.song_play_count_textview));
        assertEquals("Hello", title(songs, 1));
    }

    @Test
    public void anEmptyAnswerShowsTheServerMessageAndAnHttpErrorTheAlert() {
        MainActivity main = start();
        drawer(main, 2);
        search(main, "x");                                   // the service answers []
        assertEquals(main.getString(R.string.server_error_message), ShadowToast.getTextOfLatestToast());
        SearchView box = shown(main, "SearchMusic").getView().findViewById(R.id.item_search_view);
        box.setQuery("x".repeat(201), true);                 // the service answers 414
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog));
        assertEquals(main.getString(R.string.server_parse_error), alert());
    }

    @Test
    public void aGenreRowSearchesItsName() {
        MainActivity main = start();
        // Genre row 7 searches its own name, and the cache marks the search as ItuneSearch.
        rows(main, "Genres").getChildAt(7).performClick();
        idle();
        assertEquals("ItuneSearch", AppUtils.getCache().get("from_search"));
        assertEquals("Tennessee Whiskey", title(songs(main), 0));
    }

    @Test
    public void aQueryWithBracketsThatFindsNothingIsRetriedByTheCodesRules() {
        MainActivity main = start();
        drawer(main, 2);
        String[][] cases = {                                                     // typed in turn on one page
                {"zzz", null},                                                   // no brackets: no retry
                {"Xyz (Nobody Here)", null},                                     // both retries fail: it gives up
                {"Hello (feat. Band)", "Hello (Live at the Royal Albert Hall)"}, // the text before the bracket
                {"Naatu Naatu (From \"RRR\")", "Komuram Bheemudo (From RRR)"},   // then the quoted text
                {"Stay (feat. Justin Bieber)", "Peaches"},                       // then the text after "feat."
                {"Xyz (Dua Lipa)", "Levitating"}};                               // then the text inside
        for (String[] c : cases) {
            // The query is the failure message; an expected null means the page has no row at all.
            assertEquals(c[0], c[1], title(search(main, c[0]), 0));
        }
        // ShadowToast keeps every toast of the test, so null means none of the six searches showed
        // one.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTitleWithSuccessIsListedOddQueriesAreRetriedAndRowsStayUsableAfterAFailedSearch() {
        MainActivity main = start();
        drawer(main, 2);
        assertEquals("Success", title(search(main, "Success"), 0));
        assertEquals("Levitating", title(search(main, "Xyz (Remix) feat. Dua Lipa"), 0)); // "feat." after the brackets
        assertEquals("Levitating", title(search(main, "12\" Mix (Dua Lipa)"), 0));       // a lone double quote
        LinearLayout rows = search(main, "zzz");                                         // finds nothing: the rows stay
        // The rows of the previous search remain, and their add icon still opens the menu dialog.
        rows.getChildAt(0).findViewById(R.id.add_playlist_imageview).performClick();
        idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.add_to_playlist_button));
    }

    @Test
    public void billboardListsChartsAndAChartRowSearchesTheSongWithoutItsRank() {
        MainActivity main = start();
        // Drawer row 1 opens the Billboard page with its five charts.
        drawer(main, 1);
        LinearLayout charts = rows(main, "Billboard");
        assertEquals(5, charts.getChildCount());
        View hot = charts.getChildAt(0);
        assertEquals("Hot 100", text(hot, R.id.category_name_textview));
        assertEquals(R.drawable.chart_hot_100, image(hot, R.id.category_imageview));
        hot.performClick();
        idle();
        assertEquals("Hot 100 Billboard", pageTitle(main));
        LinearLayout rows = rows(main, "BillboardDetail");
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals("1. Blinding Lights (The Weeknd)", text(rows.getChildAt(0), R.id.name_textview));
        // A chart row shown as rank, title and artist in brackets searches the title and artist
        // without the rank.
        rows.getChildAt(1).performClick();
        idle();
        assertEquals("Levitating (Dua Lipa)", AppUtils.getCache().get("search_song"));
        assertEquals("BillBoardSearch", AppUtils.getCache().get("from_search"));
        assertEquals("Levitating", title(songs(main), 0));
    }

    @Test
    public void radioListsGenresSubGenresAndStationsAndHighlightsTheLastPlayed() {
        MainActivity main = start();
        drawer(main, 5);
        LinearLayout genres = rows(main, "Radio");
        waitFor(() -> genres.getChildCount() > 0);
        assertEquals("R&B and Urban", text(genres.getChildAt(2), R.id.name_textview));
        genres.getChildAt(0).performClick();
        idle();
        LinearLayout subGenres = rows(main, "RadioList");
        waitFor(() -> subGenres.getChildCount() > 0);
        assertEquals("Top 40", text(subGenres.getChildAt(0), R.id.name_textview));
        subGenres.getChildAt(0).performClick();
        idle();
        LinearLayout stations = rows(main, "RadioDetails");
        waitFor(() -> stations.getChildCount() > 0);
        assertEquals("Pop & Hits 24/7", text(stations.getChildAt(2), R.id.name_textview));
        // Playing is not this test's part: the player page opens without its service.
        shadowOf(main.getApplication()).declareComponentUnbindable(new ComponentName(main, PlayRadioService.class));
        // Station 1 is played, then Back returns to the station list.
        stations.getChildAt(1).performClick();
        idle();
        main.onBackPressed();
        idle();
        LinearLayout again = rows(main, "RadioDetails");
        waitFor(() -> again.getChildCount() > 0);
        // Only the played station's row gets a background in the theme colour; the other rows have
        // none.
        assertNull(again.getChildAt(0).getBackground());
        assertEquals(AppUtils.getColor(), ((ColorDrawable) again.getChildAt(1).getBackground()).getColor());
    }

    /** Opens the first row of the page under drawer row and tag, as soon as it has rows. */
    private static void openFirst(MainActivity main, int drawerRow, String tag) {
        drawer(main, drawerRow);
        LinearLayout parent = rows(main, tag);
        waitFor(() -> parent.getChildCount() > 0);
        parent.getChildAt(0).performClick();
        idle();
    }

    /** The page that row opens asks its web service; then the user leaves and the system ends the activity. */
    private static void leaveWhileLoading(int drawerRow, String tag) {
        // Built without start, and destroyed while the request from openFirst may still be
        // running.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        openFirst(left.get(), drawerRow, tag);
        left.pause().stop().destroy();
    }

    @Test
    public void anAnswerThatComesAfterTheSystemEndedTheActivityIsDropped() {
        AppUtils.savePreference("country", "CA", RuntimeEnvironment.getApplication()); // Top 100 answers an error
        leaveWhileLoading(0, "Genres");
        MainActivity main = start();                             // the user comes back
        openFirst(main, 0, "Genres");
        // The new activity must still show its own error alert after the reply meant for the
        // destroyed one.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog));
        assertEquals(main.getString(R.string.server_parse_error), alert());

        // The same check for Billboard: the new activity's chart must fill with rows.
        leaveWhileLoading(1, "Billboard");
        main = start();
        openFirst(main, 1, "Billboard");
        LinearLayout chart = rows(main, "BillboardDetail");
        waitFor(() -> chart.getChildCount() > 0);
    }
}
