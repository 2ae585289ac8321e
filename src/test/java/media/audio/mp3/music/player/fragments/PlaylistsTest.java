/*
 * Drives the playlist features of MainActivity through its UI: creating playlists on their page
 * and from a search row's picker, filtering and deleting songs, clearing and deleting a playlist,
 * editing tags, and reading everything back after a restart. Playlists are either made through
 * dialogs or seeded by calling MusicDatabase directly, then reached through drawer row 4 and the
 * playlist's row. Song lists are read by title after forcing a layout, and AppUtils.getSongs is
 * compared with the screen to check what storage holds. The last test counts CloseGuard reports to
 * check that the jobs leave no handle or cursor open.
 */
package media.audio.mp3.music.player.fragments;

import static media.audio.mp3.music.player.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.database.MusicDatabase;
import media.audio.mp3.music.player.model.Song;
import media.audio.mp3.music.player.model.SongDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(View view) {
        // Every tap idles, so dialogs and fragment changes posted by the click exist before the
        // next lookup.
        view.performClick();
        idle();
    }

    private static void tap(Dialog dialog, int id) {
        tap(dialog.findViewById(id));
    }

    /** Types a name into the newest name dialog and saves it. */
    private static void saveName(String name) {
        // Depends on the name dialog being the newest one, so it is called right after the tap
        // that opens it.
        Dialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.folder_name_edittext)).setText(name);
        tap(dialog, R.id.save_button);
    }

    /** Types into a field key by key, as the keyboard does, so the field's input type applies. */
    private static void type(View page, int id, String text) {
        EditText field = page.findViewById(id);
        // Cleared first so the typed text replaces the old value instead of being appended to it.
        field.setText("");
        // getEvents turns each character into key down and up events; it returns null for
        // characters the virtual keyboard map cannot produce, and the loop would then throw.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            field.dispatchKeyEvent(event);
        }
    }

    private static List<String> rows(LinearLayout layout, int textId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Each child row must contain textId, and rows are read in their display order.
            names.add(text(layout.getChildAt(i), textId));
        }
        return names;
    }

    private static LinearLayout playlistRows(MainActivity main) {
        // Works only while the MusicPlaylist page is on screen, since shown returns null
        // otherwise.
        return shown(main, "MusicPlaylist").getView().findViewById(R.id.playlist_linearlayout);
    }

    private static ListView detailsList(MainActivity main) {
        ListView list = shown(main, "PlaylistDetails").getView().findViewById(R.id.playlist_listview);
        // ListView makes child views only during layout, so it is measured and laid out at 1080 by
        // 1600 pixels before reading; without this getChildCount stays 0, and only rows that fit
        // the height become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        return list;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.song_title_textview));
        }
        return titles;
    }

    private static Song song(String id, String title, String artist, String genre, String type, String year) {
        // Every seeded song shares the same three numeric arguments and a stream address built
        // from its id; only the text fields vary.
        return new Song(id, title, artist, 200, 1, 2, "https://api-v2.hearthis.at/stream/" + id, genre, type, year);
    }

    /** Two playlists saved through the app's database code: Road with three songs, Chill with one. */
    private static void seed(MainActivity main) {
        // insertPlaylist returns the new row id, turned into text for insertSong; Road's songs are
        // inserted as Hello, Peaches, Hello (Live), the order later assertions expect.
        long road = MusicDatabase.insertPlaylist("Road", main, "Online");
        long chill = MusicDatabase.insertPlaylist("Chill", main, "Online");
        MusicDatabase.insertSong(song("1001", "Hello", "Adele", "Pop", "Original", "2015"), road + "", main);
        MusicDatabase.insertSong(song("1006", "Peaches", "Justin Bieber", "R&B", "Original", "2021"), road + "", main);
        MusicDatabase.insertSong(song("1002", "Hello (Live)", "Adele", "Pop", "Live", "2016"), road + "", main);
        MusicDatabase.insertSong(song("1007", "Ocean Drive", "Duke Dumont", "House", "Original", "2015"), chill + "", main);
    }

    private static ListView openDetails(MainActivity main, String playlist) {
        // Drawer row 4 opens the playlist page, as the first test checks through its title.
        drawer(main, 4);
        LinearLayout rows = playlistRows(main);
        // A missing playlist gives indexOf -1, getChildAt then returns null and tap throws.
        tap(rows.getChildAt(rows(rows, R.id.playlist_textview).indexOf(playlist)));
        return detailsList(main);
    }

    @Test
    public void createPlaylistListsItAndSameNameIsRefused() {
        MainActivity main = start();
        drawer(main, 4);
        // The page title confirms which page drawer row 4 opened.
        assertEquals(main.getString(R.string.playlist), pageTitle(main));
        View add = shown(main, "MusicPlaylist").getView().findViewById(R.id.add_playlist_textview);
        tap(add);
        saveName("Road");
        tap(add);
        saveName("Chill");
        assertEquals(Arrays.asList("Road", "Chill"), rows(playlistRows(main), R.id.playlist_textview));

        // A third save under the existing name Road must bring up the exists alert and leave the
        // row count at 2.
        tap(add);
        saveName("Road");
        assertEquals(main.getString(R.string.playlist_exists_message), alert());
        assertEquals(2, playlistRows(main).getChildCount());
    }

    @Test
    public void searchRowAddsSongThroughPlaylistPicker() {
        MainActivity main = start();
        // Drawer row 2 opens the search page; result rows arrive from a worker thread, hence
        // waitFor.
        drawer(main, 2);
        View search = shown(main, "SearchMusic").getView();
        ((SearchView) search.findViewById(R.id.item_search_view)).setQuery("hello", true);
        LinearLayout results = search.findViewById(R.id.song_list_linearlayout);
        waitFor(() -> results.getChildCount() == 2);

        // The row's add icon opens a menu dialog whose add_to_playlist_button opens the picker;
        // with no playlist yet, the picker shows its error line.
        tap(results.getChildAt(0).findViewById(R.id.add_playlist_imageview));
        tap(latest(), R.id.add_to_playlist_button);
        Dialog picker = latest();
        LinearLayout folders = picker.findViewById(R.id.add_song_linearlayout);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.playlist_error_textview).getVisibility());
        // Playlists created from inside the picker appear in it at once and hide the error line.
        tap(picker, R.id.add_imageview);
        saveName("Road");
        tap(picker, R.id.add_imageview);
        saveName("Chill");
        assertEquals(View.GONE, picker.findViewById(R.id.playlist_error_textview).getVisibility());
        assertEquals(Arrays.asList("Road", "Chill"), rows(folders, R.id.name_textview));
        // Choosing the first playlist adds the song and shows an alert; dismissing it with OK also
        // closes the picker.
        tap(folders.getChildAt(0));
        assertEquals(main.getString(R.string.song_added_message), alert());
        tap(latest(), R.id.ok_button);
        assertFalse(picker.isShowing());

        // The same song again: the picker lists both playlists and says the song is there.
        tap(results.getChildAt(0).findViewById(R.id.add_playlist_imageview));
        tap(latest(), R.id.add_to_playlist_button);
        folders = latest().findViewById(R.id.add_song_linearlayout);
        assertEquals(Arrays.asList("Road", "Chill"), rows(folders, R.id.name_textview));
        tap(folders.getChildAt(0));
        assertEquals(main.getString(R.string.song_exists_message), alert());

        // The second result also goes into Road, so the details list shows the two songs in the
        // order they were added.
        tap(results.getChildAt(1).findViewById(R.id.add_playlist_imageview));
        tap(latest(), R.id.add_to_playlist_button);
        tap(((LinearLayout) latest().findViewById(R.id.add_song_linearlayout)).getChildAt(0));
        assertEquals(Arrays.asList("Hello (Live at the Royal Albert Hall)", "Hello"), titles(openDetails(main, "Road")));
    }

    @Test
    public void detailsFiltersAndDeletesASong() {
        MainActivity main = start();
        seed(main);
        // A fresh playlist lists its songs in insertion order.
        ListView list = openDetails(main, "Road");
        assertEquals(Arrays.asList("Hello", "Peaches", "Hello (Live)"), titles(list));

        View page = shown(main, "PlaylistDetails").getView();
        SearchView filter = page.findViewById(R.id.item_search_view);
        // Submitting false filters while text changes; the lowercase query keeps both Hello
        // titles, so the match ignores case.
        filter.setQuery("hello", false);
        idle();
        assertEquals(Arrays.asList("Hello", "Hello (Live)"), titles(detailsList(main)));
        // The query is cleared before edit mode so position 1 below is Peaches again.
        filter.setQuery("", false);
        idle();

        // Edit mode shows a delete icon on each row, and deleting asks for confirmation first.
        tap(page.findViewById(R.id.edit_textview));
        list = detailsList(main);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.delete_imageview).getVisibility());
        tap(list.getChildAt(1).findViewById(R.id.delete_imageview));
        assertEquals(main.getString(R.string.delete_song_alert), alert());
        tap(latest(), R.id.yes_button);
        assertEquals(Arrays.asList("Hello", "Hello (Live)"), titles(detailsList(main)));

        // Done hides the icons; AppUtils.getSongs holds the stored songs of every playlist, Road's
        // two remaining ones followed by Chill's one.
        tap(page.findViewById(R.id.done_textview));
        assertEquals(View.GONE, detailsList(main).getChildAt(0).findViewById(R.id.delete_imageview).getVisibility());
        List<String> stored = new ArrayList<>();
        for (SongDetail song : AppUtils.getSongs()) {
            stored.add(song.getTitle());
        }
        assertEquals(Arrays.asList("Hello", "Hello (Live)", "Ocean Drive"), stored);
    }

    @Test
    public void clearEmptiesPlaylistAndDeleteRemovesIt() {
        MainActivity main = start();
        seed(main);
        openDetails(main, "Road");
        View page = shown(main, "PlaylistDetails").getView();
        // Clear asks first, then empties Road on screen and in storage, leaving only Chill's song
        // in AppUtils.getSongs.
        tap(page.findViewById(R.id.clear_textview));
        assertEquals(main.getString(R.string.clear_playlist_alert), alert());
        tap(latest(), R.id.yes_button);
        assertEquals(0, detailsList(main).getChildCount());
        assertEquals(1, AppUtils.getSongs().size());
        tap(page.findViewById(R.id.cancel_textview)); // resets the filter: the cleared songs stay gone
        assertEquals(0, detailsList(main).getChildCount());

        // Deleting asks first, then returns to the playlist page where only Chill remains, its
        // song untouched.
        tap(page.findViewById(R.id.delete_textview));
        assertEquals(main.getString(R.string.delete_playlist_alert), alert());
        tap(latest(), R.id.yes_button);
        assertEquals(Arrays.asList("Chill"), rows(playlistRows(main), R.id.playlist_textview));
        assertEquals(Arrays.asList("Ocean Drive"), titles(openDetails(main, "Chill")));
    }

    private static String[] fields(View page) {
        // The id order matches the expected lists: title, artist, album, genre, track type, year;
        // album reads empty for every seeded song.
        int[] ids = {R.id.song_title_edittext, R.id.song_artist_edittext, R.id.song_album_edittext,
                R.id.song_genre_edittext, R.id.song_track_edittext, R.id.song_year_edittext};
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = text(page, ids[i]);
        }
        return values;
    }

    private static View editTag(MainActivity main, ListView list, int position) {
        // Clicking a row opens a dialog whose edit tag button replaces the page with EditTag for
        // the song at that position.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
        tap(latest(), R.id.edit_tag_button);
        return shown(main, "EditTag").getView();
    }

    @Test
    public void editTagShowsFieldsMovesAndSaves() {
        MainActivity main = start();
        seed(main);
        ListView list = openDetails(main, "Road");
        View details = shown(main, "PlaylistDetails").getView();
        tap(details.findViewById(R.id.edit_textview));
        tap(details.findViewById(R.id.done_textview)); // reloads the stored songs
        // Row 1 of Road is Peaches.
        View page = editTag(main, list, 1);
        assertEquals(Arrays.asList("Peaches", "Justin Bieber", "", "R&B", "Original", "2021"), Arrays.asList(fields(page)));
        // Next moves to the following song; at the last song, Hello (Live), another Next stays
        // put, and two Prevs from there reach Hello.
        tap(page.findViewById(R.id.next_textview));
        assertEquals("Hello (Live)", fields(page)[0]);
        tap(page.findViewById(R.id.next_textview));
        assertEquals("Hello (Live)", fields(page)[0]);
        tap(page.findViewById(R.id.prev_textview));
        tap(page.findViewById(R.id.prev_textview));
        assertEquals(Arrays.asList("Hello", "Adele", "", "Pop", "Original", "2015"), Arrays.asList(fields(page)));

        // Saving with no field changed only shows a toast.
        tap(page.findViewById(R.id.save_textview));
        assertEquals("Nothing to update", ShadowToast.getTextOfLatestToast());

        // Title and track type are both changed, and the list updates at once with the new title.
        type(page, R.id.song_title_edittext, "Hello Again");
        type(page, R.id.song_track_edittext, "Remix");
        tap(page.findViewById(R.id.save_textview));
        assertEquals(Arrays.asList("Hello Again", "Peaches", "Hello (Live)"), titles(detailsList(main)));
        // loadSongs reads storage back into AppUtils, so the track type check sees what was saved
        // rather than the row in memory.
        AppUtils.loadSongs(main);
        assertEquals("Remix", AppUtils.getSongs().get(0).getTrackType());
    }

    @Test
    public void editTagEmptiesTheFieldOfATagTheNextSongLacks() {
        MainActivity main = start();
        long road = MusicDatabase.insertPlaylist("Road", main, "Online");
        MusicDatabase.insertSong(song("1001", "Hello", "Adele", "Pop", "Original", "2015"), road + "", main);
        MusicDatabase.insertSong(song("1006", "Peaches", "Justin Bieber", "null", "Original", "2021"), road + "", main); // the reply's genre was null
        View page = editTag(main, openDetails(main, "Road"), 0);
        // Moving from Hello to Peaches must blank the genre field instead of keeping Pop, because
        // Peaches' stored genre is the text null.
        tap(page.findViewById(R.id.next_textview));
        assertEquals(Arrays.asList("Peaches", "Justin Bieber", "", "", "Original", "2021"), Arrays.asList(fields(page)));
        // Only the year is edited, yet saving writes the shown empty genre, so the reloaded genre
        // is empty rather than the text null.
        type(page, R.id.song_year_edittext, "2020");
        tap(page.findViewById(R.id.save_textview));
        AppUtils.loadSongs(main);
        assertEquals("", AppUtils.getSongs().get(1).getGenre());
    }

    @Test
    public void playlistsAndSongsComeBackAfterRestart() {
        forgetDatabases();
        // The first activity is built without start, then seeded and taken through its full
        // lifecycle to the end.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        seed(first.get());
        first.pause().stop().destroy();
        AppUtils.getPlaylists().clear(); // a new process starts with empty lists
        AppUtils.getSongs().clear();

        // start forgets the database handles, so the playlists and tag fields checked below must
        // come from storage.
        MainActivity main = start();
        drawer(main, 4);
        assertEquals(Arrays.asList("Road", "Chill"), rows(playlistRows(main), R.id.playlist_textview));
        View page = editTag(main, openDetails(main, "Road"), 2);
        assertEquals(Arrays.asList("Hello (Live)", "Adele", "", "Pop", "Live", "2016"), Arrays.asList(fields(page)));
    }

    /** Every playlist job reuses the two open database handles and closes each cursor it opens. */
    @Test
    public void playlistJobsLeaveNoDatabaseHandleOrCursorOpen() {
        MainActivity main = start();
        int open = ShadowCloseGuard.getErrors().size(); // the two handles the start opened
        // Runs each playlist job once: seed, open, delete a song, save a tag edit, clear and
        // delete the playlist.
        seed(main);
        openDetails(main, "Road");
        View details = shown(main, "PlaylistDetails").getView();
        tap(details.findViewById(R.id.edit_textview));
        tap(detailsList(main).getChildAt(1).findViewById(R.id.delete_imageview));
        tap(latest(), R.id.yes_button);
        tap(details.findViewById(R.id.done_textview));
        View page = editTag(main, detailsList(main), 0);
        type(page, R.id.song_title_edittext, "Hello Again");
        tap(page.findViewById(R.id.save_textview));
        details = shown(main, "PlaylistDetails").getView();
        tap(details.findViewById(R.id.clear_textview));
        tap(latest(), R.id.yes_button);
        tap(details.findViewById(R.id.delete_textview));
        tap(latest(), R.id.yes_button);
        assertEquals(Arrays.asList("Chill"), rows(playlistRows(main), R.id.playlist_textview));
        // An equal count means none of these jobs added a CloseGuard report.
        assertEquals(open, ShadowCloseGuard.getErrors().size());
    }
}
