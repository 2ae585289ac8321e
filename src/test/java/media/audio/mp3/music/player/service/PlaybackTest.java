/*
 * Drives the app's song, playlist and radio players end to end under Robolectric. Each test starts
 * the main activity, reaches a player page through the drawer, the search page or the radio pages,
 * and checks that page's texts, icons and dialogs. Time moves only through pass and the idle and
 * waitFor helpers, so 600 ms outlast the 500 ms preparation and 180000 ms run a song to its
 * completion. Every data source a media player asks media info for is recorded in streams, which
 * is how tests count plays and check which address played. Several tests tap controls before the
 * bound service's connection is delivered, call onUnbind by hand where the system would, or make
 * released players throw as on a device.
 */
package media.audio.mp3.music.player.service;

import static media.audio.mp3.music.player.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.database.MusicDatabase;
import media.audio.mp3.music.player.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The three players run through their services; "pop" finds 5 songs, most played first. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Data sources in the order the media info provider is asked for them; one entry means one
     * play began preparing. JUnit builds a new instance per test, so the list starts empty in
     * every test.
     */
    private final List<DataSource> streams = new ArrayList<>();

    /** The host's part: every stream lasts 3:00 and takes half a second to prepare; bound services connect. */
    @Before
    public void host() {
        // The provider is asked once per data source, so adding here is what records each play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            streams.add(source);
            return new ShadowMediaPlayer.MediaInfo(180000, 500);
        });
        serve(PlayMusicService.class);
        serve(PlayListMusicService.class);
        serve(PlayRadioService.class);
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due, so delayed work
     * such as a preparation or a progress update happens only here or in the idle and waitFor
     * helpers.
     */
    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * True while the music icon's animation runs; the cast throws ClassCastException if the icon
     * holds any other drawable.
     */
    private static boolean iconAnimates(MainActivity main) {
        return ((AnimationDrawable) ((ImageView) main.findViewById(R.id.music_imageview)).getDrawable()).isRunning();
    }

    /**
     * The 600 ms after the click outlast the 500 ms preparation, so a play the tap starts is ready
     * before the next assertion.
     */
    private static void tap(View view, int id) {
        view.findViewById(id).performClick();
        pass(600);
    }

    /**
     * Opens drawer item 2 and submits "pop"; the wait for five rows keeps a test from reading the
     * list before the results arrive.
     */
    private static LinearLayout searchPop(MainActivity main) {
        drawer(main, 2);
        ((SearchView) main.findViewById(R.id.item_search_view)).setQuery("pop", true);
        LinearLayout rows = shown(main, "SearchMusic").getView().findViewById(R.id.song_list_linearlayout);
        waitFor(() -> rows.getChildCount() == 5);
        return rows;
    }

    /** Taps a search row (its detail part, whose id the page sets to the row index) and returns the player. */
    private static View playRow(MainActivity main, LinearLayout rows, int index) {
        ((ViewGroup) rows.getChildAt(index)).getChildAt(0).performClick();
        // Lets the pending transaction and the tasks it posts run before the player page is looked
        // up.
        idle();
        return shown(main, "PlayMusic").getView();
    }

    /**
     * Row 1 is the second of five results, hence "2 of 5", and its address is the first stream
     * recorded; the progress dialog shows until the 600 ms pass the preparation, and the end time
     * reads 3:00 from 180000 ms.
     */
    @Test
    public void searchRowPlaysItsSongWithTheControls() {
        MainActivity main = start();
        View player = playRow(main, searchPop(main), 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Blinding Lights", text(player, R.id.song_name_textview));
        assertEquals("2 of 5", text(player, R.id.song_position_textview));
        assertEquals(DataSource.toDataSource("https://api-v2.hearthis.at/stream/1003"), streams.get(0));
        pass(600);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("3:00", text(player, R.id.end_time_textview));
        assertTrue(iconAnimates(main));
        assertEquals(R.drawable.btn_pause, image(player, R.id.play_image_button));

        // Pausing stops the clock on the page: two seconds later the start time still reads what
        // it did at the pause.
        tap(player, R.id.play_image_button);
        assertEquals(R.drawable.btn_play, image(player, R.id.play_image_button));
        assertFalse(iconAnimates(main));
        String paused = text(player, R.id.start_time_textview);
        pass(2000);
        assertEquals(paused, text(player, R.id.start_time_textview));
        tap(player, R.id.play_image_button);
        assertEquals(R.drawable.btn_pause, image(player, R.id.play_image_button));
        assertTrue(iconAnimates(main));

        // Showing the equalizer hides the visualizer shown just before it and the song image.
        tap(player, R.id.visualizer_imageview);
        assertEquals(View.VISIBLE, player.findViewById(R.id.visualizerview).getVisibility());
        tap(player, R.id.equalizer_imageview);
        assertEquals(View.VISIBLE, player.findViewById(R.id.equalizer_linearlayout).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.visualizerview).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.song_imageview).getVisibility());

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting one step below the maximum, the second plus tap must stop at the maximum;
        // likewise two minus taps from 1 must stop at 0, not go below it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
        tap(player, R.id.plus_imageview);
        tap(player, R.id.plus_imageview);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        tap(player, R.id.minus_imageview);
        tap(player, R.id.minus_imageview);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Drives the listener as a finger would: start tracking, set progress, stop tracking. The
        // expected 1:30 is half the song: progress 50 read as 50 percent of 180000 ms gives 90000
        // ms. The 150 ms let the seek and the time update run.
        SeekBar bar = player.findViewById(R.id.song_seekbar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        bar.setProgress(50);
        seek.onStopTrackingTouch(bar);
        pass(150);
        assertEquals("1:30", text(player, R.id.start_time_textview));
    }

    /**
     * From row 0, previous has nowhere to go. Five next taps reach "5 of 5" after four; the fifth
     * starts nothing, so five streams are the first play plus four.
     */
    @Test
    public void nextPreviousStopAtTheEndsAndCompletionFollowsRepeatAndShuffle() {
        MainActivity main = start();
        View player = playRow(main, searchPop(main), 0);
        pass(600);
        tap(player, R.id.previous_image_button);
        assertEquals("1 of 5", text(player, R.id.song_position_textview));
        for (int i = 0; i < 5; i++) {
            tap(player, R.id.next_image_button);
        }
        assertEquals("5 of 5", text(player, R.id.song_position_textview));
        assertEquals("Hello", text(player, R.id.song_name_textview));
        assertEquals(5, streams.size());

        // The first repeat tap repeats one song: after a whole song the last song starts again, a
        // sixth stream at the same position. The second tap repeats the list, so completing the
        // last song wraps to "1 of 5"; the third turns repeat off.
        tap(player, R.id.repeat_imageview);
        assertEquals(R.drawable.repeat_one, image(player, R.id.repeat_imageview));
        pass(180000);
        assertEquals("5 of 5", text(player, R.id.song_position_textview));
        assertEquals(6, streams.size());
        tap(player, R.id.repeat_imageview);
        assertEquals(R.drawable.repeat, image(player, R.id.repeat_imageview));
        pass(180000);
        assertEquals("1 of 5", text(player, R.id.song_position_textview));
        tap(player, R.id.repeat_imageview); // off again

        // With shuffle on, completing the first song moves elsewhere; the assertion relies on the
        // shuffled pick differing from the current position.
        tap(player, R.id.previous_image_button); // stays on the first song
        tap(player, R.id.shuffle_imageview);
        pass(180000);
        assertNotEquals("1 of 5", text(player, R.id.song_position_textview));
    }

    /**
     * Goes back to the search page while row 1 plays. The rows are waited for before the song
     * ends, so that when the service plays the next song, the second stream, the highlight colour
     * is seen moving from row 1 to row 2.
     */
    @Test
    public void completionPlaysTheNextSongAndMovesTheSearchHighlight() {
        MainActivity main = start();
        playRow(main, searchPop(main), 1);
        pass(600);
        main.onBackPressed();
        idle();
        LinearLayout rows = shown(main, "SearchMusic").getView().findViewById(R.id.song_list_linearlayout);
        waitFor(() -> rows.getChildCount() == 5);
        pass(180000);
        assertEquals(DataSource.toDataSource("https://api-v2.hearthis.at/stream/1002"), streams.get(1));
        assertEquals(AppUtils.getColor(), ((ColorDrawable) rows.getChildAt(2).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) rows.getChildAt(1).getBackground()).getColor());
    }

    /**
     * Completion goes on from where next left the player, "2 of 5", not from the row first tapped,
     * so it reaches "3 of 5".
     */
    @Test
    public void completionAfterNextPlaysTheFollowingSong() {
        MainActivity main = start();
        View player = playRow(main, searchPop(main), 0);
        pass(600);
        tap(player, R.id.next_image_button);
        pass(180000);
        assertEquals("3 of 5", text(player, R.id.song_position_textview));
    }

    /**
     * Only fragment transactions run here, not the looper, so the page's view exists while its
     * service connection is still undelivered. The next tap is dropped: the position stays "2 of
     * 5". Once 600 ms pass, the progress dialog is closed.
     */
    @Test
    public void aControlTappedBeforeTheServiceConnectsDoesNothing() {
        MainActivity main = start();
        ((ViewGroup) searchPop(main).getChildAt(1)).getChildAt(0).performClick();
        main.getFragmentManager().executePendingTransactions();
        View player = main.getFragmentManager().findFragmentByTag("PlayMusic").getView();
        player.findViewById(R.id.next_image_button).performClick();
        pass(600);
        assertEquals("2 of 5", text(player, R.id.song_position_textview));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The system calls onUnbind once the last client has unbound; the service then plays for the next one. */
    @Test
    public void aClosedPlayerUnbindsAndTheNextPlayerStillPlays() {
        // Collects every media player created, so the last one in the list is the first page's
        // player.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        PlayMusicService service = serve(PlayMusicService.class);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle();
        playRow(first.get(), searchPop(first.get()), 0);
        pass(600);
        // Destroying the first activity must leave no bound service connection behind.
        first.pause().stop().destroy();
        assertTrue(shadowOf(first.get().getApplication()).getBoundServiceConnections().isEmpty());
        // as on a device, a released player throws when used again
        shadowOf(players.get(players.size() - 1)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        service.onUnbind(null);
        pass(600);

        // A new activity plays row 1. Two streams, a closed progress dialog and a running icon
        // show that a fresh play prepared after the earlier player was released.
        MainActivity main = start();
        playRow(main, searchPop(main), 1);
        pass(600);
        assertEquals(2, streams.size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(iconAnimates(main));
    }

    /**
     * With nothing played yet, drawer item 3 and a tap on the music icon both answer with the same
     * alert instead of opening a player.
     */
    @Test
    public void nowPlayingReopensTheSongPlayerOrSaysNothingPlays() {
        MainActivity main = start();
        drawer(main, 3);
        assertEquals(main.getString(R.string.song_playing_message), alert());
        ShadowDialog.getLatestDialog().dismiss();
        main.findViewById(R.id.music_imageview).performClick();
        idle();
        assertEquals(main.getString(R.string.song_playing_message), alert());

        // Row 3 is "Levitating". After leaving through drawer item 0, the icon brings that song's
        // player back, and so does item 3 after item 8.
        playRow(main, searchPop(main), 3);
        pass(600);
        drawer(main, 0);
        main.findViewById(R.id.music_imageview).performClick();
        idle();
        assertEquals("Levitating", text(shown(main, "PlayMusic").getView(), R.id.song_name_textview));
        drawer(main, 8);
        drawer(main, 3);
        assertNotNull(shown(main, "PlayMusic"));
    }

    /**
     * Plays a song, then a station, so the station's address is the second stream recorded.
     */
    @Test
    public void stationRowPlaysItsTuneInStreamAndStopsTheSong() {
        MainActivity main = start();
        View song = playRow(main, searchPop(main), 0);
        pass(600);
        View radio = openStation(main);
        idle();
        assertEquals("Chart Attack FM", text(radio, R.id.song_name_textview));
        waitFor(() -> streams.size() == 2);
        assertEquals(DataSource.toDataSource("http://yp.shoutcast.com/stream/1100002"), streams.get(1));
        pass(600);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The song stops once the station plays: its start time is unchanged three seconds later.
        String stopped = text(song, R.id.start_time_textview);
        pass(3000);
        assertEquals(stopped, text(song, R.id.start_time_textview));

        // Next moves to the following station as a third stream. Another next at the last station
        // keeps its name, and previous returns to the first station as a fourth stream.
        radio.findViewById(R.id.next_image_button).performClick();
        waitFor(() -> streams.size() == 3);
        assertEquals("Pop & Hits 24/7", text(radio, R.id.song_name_textview));
        assertEquals(DataSource.toDataSource("http://yp.shoutcast.com/stream/1100003"), streams.get(2));
        pass(600);
        assertEquals(R.drawable.btn_pause, image(radio, R.id.play_image_button));
        tap(radio, R.id.next_image_button);
        assertEquals("Pop & Hits 24/7", text(radio, R.id.song_name_textview));
        tap(radio, R.id.play_image_button);
        assertEquals(R.drawable.btn_play, image(radio, R.id.play_image_button));
        tap(radio, R.id.play_image_button);
        assertEquals(R.drawable.btn_pause, image(radio, R.id.play_image_button));
        radio.findViewById(R.id.previous_image_button).performClick();
        waitFor(() -> streams.size() == 4);
        assertEquals("Chart Attack FM", text(radio, R.id.song_name_textview));
        pass(600);

        // Leaving and coming back through drawer item 3 shows the radio page, the player last
        // used.
        drawer(main, 0);
        drawer(main, 3);
        assertNotNull(shown(main, "PlayRadio"));
    }

    /** Opens "Chart Attack FM" from the radio pages; its service connection has not arrived yet. */
    private static View openStation(MainActivity main) {
        // The three radio pages in the order they open. The loop taps row 0 on the first two and
        // row 1 on the last. It idles only after the first two, so each next page shows and the
        // last tap's work stays queued.
        String[] tags = {"Radio", "RadioList", "RadioDetails"};
        drawer(main, 5);
        for (int i = 0; i < 3; i++) {
            LinearLayout rows = shown(main, tags[i]).getView().findViewById(R.id.geners_list_linearlayout);
            waitFor(() -> rows.getChildCount() > 0);
            rows.getChildAt(i == 2 ? 1 : 0).performClick();
            if (i < 2) {
                idle();
            }
        }
        // Runs only the fragment transactions, so the PlayRadio page exists without running the
        // looper.
        main.getFragmentManager().executePendingTransactions();
        return shown(main, "PlayRadio").getView();
    }

    /** Here the host acts as a device on a call in a wrong state: a released player throws. */
    @Test
    public void radioControlsWaitForTheServiceAndAStationPlaysAgainAfterUnbinding() {
        // The property is JVM-wide, so finally clears it and the tests that follow get players
        // that do not emulate.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        try {
            PlayRadioService service = serve(PlayRadioService.class);
            MainActivity main = start();
            View radio = openStation(main);
            // Play is tapped before the service connects; the station still plays exactly once,
            // one recorded stream, and shows pause.
            radio.findViewById(R.id.play_image_button).performClick();
            waitFor(() -> streams.size() == 1);
            pass(600);
            assertEquals(R.drawable.btn_pause, image(radio, R.id.play_image_button));

            service.onUnbind(null); // the system's part once its last client has gone
            // Opening the same station after the unbind plays it again as a second stream, equal
            // to the first, with no progress dialog left open.
            openStation(main);
            waitFor(() -> streams.size() == 2);
            assertEquals(streams.get(0), streams.get(1));
            pass(600);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    @Test
    public void aStationThatCannotPlayIsToldAndLosingFocusPausesTheNext() {
        // Setting this source throws an IOException, so the first station cannot play; the later
        // assertion on streams expects it recorded nothing.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://yp.shoutcast.com/stream/1100002"), new IOException());
        MainActivity main = start();
        View radio = openStation(main);
        // Counts the dialogs shown so far. The next one shown, at index before, is the progress
        // dialog; the wait ends once a different dialog, the alert, follows it.
        int before = ShadowDialog.getShownDialogs().size();
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertFalse(ShadowDialog.getShownDialogs().get(before).isShowing()); // the progress dialog
        assertEquals(main.getString(R.string.server_parse_error), alert());
        ShadowDialog.getLatestDialog().dismiss();

        // Next plays the second station, which is therefore the first recorded stream.
        radio.findViewById(R.id.next_image_button).performClick();
        waitFor(() -> streams.size() == 1);
        pass(600);
        assertEquals(R.drawable.btn_pause, image(radio, R.id.play_image_button));
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener of the last focus request as the system would on a lasting loss of
        // focus. The station pauses and the icon stops; a play tap restarts the animation.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(R.drawable.btn_play, image(radio, R.id.play_image_button));
        assertFalse(iconAnimates(main));
        tap(radio, R.id.play_image_button);
        assertTrue(iconAnimates(main));
    }

    /**
     * Two playlists: Gym with one song, Chill with two. Row 1 of the playlist page is Chill.
     * Playing its first song queues only Chill's songs, hence "1 of 2" and stream 1004.
     */
    @Test
    public void playlistSongPlaysFromItsOwnPlaylistAndIsMarked() {
        MainActivity main = start();
        Context app = main.getApplicationContext();
        String gym = MusicDatabase.insertPlaylist("Gym", app, "Online") + "";
        String chill = MusicDatabase.insertPlaylist("Chill", app, "Online") + "";
        String[][] songs = {{"1003", "Blinding Lights", gym}, {"1004", "Levitating", chill}, {"1005", "Shape of You", chill}};
        for (String[] s : songs) {
            MusicDatabase.insertSong(new Song(s[0], s[1], "", 200, 0, 0,
                    "https://api-v2.hearthis.at/stream/" + s[0], "Pop", "Original", "2020"), s[2], app);
        }
        drawer(main, 4);
        ((LinearLayout) shown(main, "MusicPlaylist").getView().findViewById(R.id.playlist_linearlayout))
                .getChildAt(1).performClick();
        idle();
        ((ListView) shown(main, "PlaylistDetails").getView().findViewById(R.id.playlist_listview)).performItemClick(null, 0, 0);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.play_song_button).performClick();
        idle();
        View player = shown(main, "PlayPlayList").getView();
        assertEquals("Levitating", text(player, R.id.song_name_textview));
        assertEquals("1 of 2", text(player, R.id.song_position_textview));
        assertEquals(DataSource.toDataSource("https://api-v2.hearthis.at/stream/1004"), streams.get(0));
        pass(600);
        tap(player, R.id.play_image_button);
        assertEquals(R.drawable.btn_play, image(player, R.id.play_image_button));
        tap(player, R.id.play_image_button);
        // Previous at the first song stays put; the completion that follows moves to the second
        // song.
        tap(player, R.id.previous_image_button);
        assertEquals("1 of 2", text(player, R.id.song_position_textview));
        pass(180000);
        assertEquals("Shape of You", text(player, R.id.song_name_textview));
        assertEquals("2 of 2", text(player, R.id.song_position_textview));

        // Back on the playlist page, populateItems builds the ListView's rows so their colours can
        // be read: the playing second song is highlighted and the first is white.
        main.onBackPressed();
        idle();
        ListView list = shown(main, "PlaylistDetails").getView().findViewById(R.id.playlist_listview);
        shadowOf(list).populateItems();
        assertEquals(Color.WHITE, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertEquals(AppUtils.getColor(), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        // Drawer item 3 reopens the playlist player.
        drawer(main, 3);
        assertNotNull(shown(main, "PlayPlayList"));
    }

    /** Saves the playlist "Road" of three songs, opens it and taps Play on a row; the player page is still to come. */
    private static void playFromRoad(MainActivity main, int row) {
        // Road is the only playlist in the tests that call this, so it is row 0 on the playlist
        // page.
        Context app = main.getApplicationContext();
        String road = MusicDatabase.insertPlaylist("Road", app, "Online") + "";
        for (String[] s : new String[][]{{"1003", "Blinding Lights"}, {"1004", "Levitating"}, {"1005", "Shape of You"}}) {
            MusicDatabase.insertSong(new Song(s[0], s[1], "", 200, 0, 0,
                    "https://api-v2.hearthis.at/stream/" + s[0], "Pop", "Original", "2020"), road, app);
        }
        drawer(main, 4);
        ((LinearLayout) shown(main, "MusicPlaylist").getView().findViewById(R.id.playlist_linearlayout))
                .getChildAt(0).performClick();
        idle();
        ((ListView) shown(main, "PlaylistDetails").getView().findViewById(R.id.playlist_listview)).performItemClick(null, row, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.play_song_button).performClick();
    }

    /**
     * Next and play are tapped before the service connects and both are ignored: still the first
     * of three songs, still playing with the pause icon.
     */
    @Test
    public void playlistControlsTappedBeforeTheServiceConnectsDoNothing() {
        MainActivity main = start();
        playFromRoad(main, 0);
        main.getFragmentManager().executePendingTransactions();
        View player = shown(main, "PlayPlayList").getView();
        player.findViewById(R.id.next_image_button).performClick(); // before the service connects
        player.findViewById(R.id.play_image_button).performClick();
        pass(600);
        assertEquals("1 of 3", text(player, R.id.song_position_textview));
        assertEquals(R.drawable.btn_pause, image(player, R.id.play_image_button));
    }

    /**
     * From the first song, next and then a whole song reach "3 of 3".
     */
    @Test
    public void playlistCompletionAfterNextGoesOnAndAShorterQueueEndsThePreparing() {
        MainActivity main = start();
        playFromRoad(main, 0);
        idle();
        View player = shown(main, "PlayPlayList").getView();
        pass(600);
        tap(player, R.id.next_image_button);
        pass(180000);
        assertEquals("3 of 3", text(player, R.id.song_position_textview));

        // Repeat one at position 3. The filter "in" then keeps "Blinding Lights" and "Levitating",
        // so the edit tag button queues two songs. The test expects the next completion to leave
        // no progress dialog showing.
        tap(player, R.id.repeat_imageview); // repeat the current song
        main.onBackPressed();
        idle();
        View page = shown(main, "PlaylistDetails").getView();
        ((SearchView) page.findViewById(R.id.item_search_view)).setQuery("in", false);
        ((ListView) page.findViewById(R.id.playlist_listview)).performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_tag_button).performClick();
        idle(); // the tag editor queues the two filtered songs
        pass(180000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void playlistPlayerUnbindsWhenDestroyedAndItsNewPagePlaysAgain() {
        PlayListMusicService service = serve(PlayListMusicService.class);
        // As on a device, a released player refuses further calls.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        MainActivity main = start();
        // Row 1 is "Levitating", which plays as the first stream.
        playFromRoad(main, 1);
        idle();
        pass(600);
        // The system unbinds the service once the page, its only client, unbinds on destroy and
        // before the new page binds; done ahead here, as recreating runs both at once.
        service.onUnbind(null);
        main.recreate(); // e.g. the system language changes
        idle();
        pass(600);
        // Recreating unbinds the old page once. The new page plays the same source again as the
        // second stream.
        assertEquals(1, shadowOf(main.getApplication()).getUnboundServiceConnections().size());
        assertEquals(2, streams.size());
        assertEquals(streams.get(0), streams.get(1));
    }
}
