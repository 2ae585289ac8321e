/*
 * Plays a list of SongDetail streams through one static MediaPlayer inside a bound service and
 * drives the player-screen views handed over by bindViews. A client binds, gets the service from
 * PlayListServiceBinder, then calls setPlaylist, bindViews and setSongIndex before playSong, which
 * shows a progress dialog, resets the player and prepares the stream asynchronously. onPrepared
 * starts playback and a self-reposting Runnable that refreshes the time labels and seek bar every
 * 100 ms, and onCompletion picks the next index from the shuffle and repeat settings. stopPlayback
 * releases and nulls the player, so the next playSong builds a new one with a new Visualizer and
 * Equalizer on its session.
 */
package media.audio.mp3.music.player.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.VisualizerView;
import media.audio.mp3.music.player.fragments.PlaylistDetailsFragment;
import media.audio.mp3.music.player.model.SongDetail;
import media.audio.mp3.music.player.database.AppUtils;

public class PlayListMusicService extends Service implements
        OnAudioFocusChangeListener, OnCompletionListener, OnErrorListener,
        OnPreparedListener, OnSeekBarChangeListener {
    /**
     * The player, the play flag and these views are static so that the static stopPlayback and
     * setPlaybackPaused and the static progress Runnable can reach them without a service
     * instance; bindViews fills the views.
     */
    private static TextView positionTextView = null;
    private static TextView durationTextView = null;
    private static TextView songCountTextView = null;
    private static SeekBar seekBar = null;
    /**
     * Null from stopPlayback or onUnbind until the next initPlayer; playSong rebuilds it when it
     * finds it null.
     */
    private static MediaPlayer mediaPlayer = null;
    /**
     * Replaced by setupVisualizer on each initPlayer and left null when its creation throws.
     */
    private static Visualizer visualizer = null;
    /**
     * Cleared by togglePlayPause and set again when a song starts. While false, setPlaybackPaused
     * does nothing, so regaining audio focus does not resume a track the user paused.
     */
    private static boolean playing = true;
    private static ImageButton playButton = null;
    /**
     * Zero-based position in playlist; the screen shows it plus one, so index 2 in a list of 5
     * reads "3 of 5".
     */
    private int currentSongIndex = 0;
    private TextView songNameView = null;
    private ImageView albumArtView = null;
    private ImageView repeatButton = null;
    private ImageView shuffleButton = null;
    private ImageView visualizerButton = null;
    private ImageView equalizerButton = null;
    /**
     * Cast to MainActivity for the progress dialog. While it is null, playSong does nothing, so
     * bindViews has to run before the first playSong.
     */
    private FragmentActivity mainActivityRef = null;
    private VisualizerView visualizerView = null;
    private Equalizer equalizer = null;
    private LinearLayout equalizerContainer = null;
    /**
     * Holds the caller's list by reference, so later changes the caller makes to that list are
     * seen by playSong and onCompletion.
     */
    private List<SongDetail> playlist = null;
    private String logTag = "FreeMusic";
    private boolean debug = AppUtils.debugMode;
    /**
     * Set by playPrevious and playNext, cleared once the chosen song is prepared. Read only by
     * onCompletion when shuffle and repeat are off: a completion before then replays the current
     * index instead of advancing it, then the flag is cleared.
     */
    private boolean manualTrackChange = false;
    /**
     * Only onCompletion reads this, so playNext and playPrevious always step by one whatever its
     * value.
     */
    private boolean shuffle = false;
    /**
     * Together with visualizerShown, decides which of album art, visualizer and equalizer panel is
     * visible; see toggleVisualizer and toggleEqualizer.
     */
    private boolean equalizerShown = false;
    private boolean visualizerShown = false;
    // repeat 0 = OFF, 1 = Repeat current song, 2 = Repeat all
    private int repeatMode = 0;
    private Context mContext = null;
    /**
     * One binder instance, returned by onBind to each client.
     */
    private final IBinder mBinder = new PlayListServiceBinder();


    // Handler to update UI timer, progress bar etc,.
    public static final Handler mHandler = new Handler();
    // Updating player data time duration like seekbar, timer etc
    public static Runnable mUpdatePlayerTimeThread = new Runnable() {

        // Reschedules itself every 100 ms while a player exists. It stops once its callbacks are
        // removed or stopPlayback or onUnbind nulls mediaPlayer. It posts to the looper of the
        // thread that loaded this class and writes views directly.
        public void run() {
            if (mediaPlayer != null) {
                // Both values are in milliseconds; formatTime turns them into m:ss or h:m:ss text.
                long totalDuration = mediaPlayer.getDuration();
                long currentDuration = mediaPlayer.getCurrentPosition();

                // Displaying Current player time
                positionTextView.setText("" + formatTime(currentDuration));
                // Displaying total player time
                durationTextView.setText("" + formatTime(totalDuration));

                // updating progress bar
                // parsing percentage
                int progress = (int) (getProgressPercent(currentDuration, totalDuration));

                // Progress is a whole-second percentage on the 0 to 100 scale that playSong sets
                // with setMax(100); 45 s played of 180 s gives 25.
                seekBar.setProgress(progress);
                // Running this thread again after 100 milliseconds
                mHandler.postDelayed(this, 100);
            }
        }
    };

    // When Service first created
    @Override
    public void onCreate() {
        super.onCreate();
        currentSongIndex = 0;
        mContext = getApplicationContext();

        // The player exists from creation, before any view is bound, so the later bindViews can
        // build equalizer controls for its audio session.
        initPlayer();
    }

    // When Service First initialized or Created.
    public void initPlayer() {
        // Overwrites the static player. Called from onCreate and from playSong after stopPlayback
        // or onUnbind has nulled it. Every call requests audio focus again and attaches a new
        // Visualizer to the new session.
        mediaPlayer = new MediaPlayer();

        // Focus changes are delivered to onAudioFocusChange from here on; the request's result is
        // not used.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.requestAudioFocus(this,
            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Events occur on different interval while playing.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Needs the new player's audio session id, so it has to follow the player's creation.
        setupVisualizer();
    }

    /**
     * Load the song from activity
     */
    public void setPlaylist(List<SongDetail> songList) {
        this.playlist = songList;
    }

    /**
     * Only a transient loss pauses and only a full gain resumes; any other focus state, such as a
     * permanent loss or a loss that allows ducking, leaves playback as it is. A resume is refused
     * by setPlaybackPaused when the user had paused.
     */
    public void onAudioFocusChange(int focusState) {

        if (focusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            setPlaybackPaused(true);
        } else if (focusState == AudioManager.AUDIOFOCUS_GAIN) {
            setPlaybackPaused(false);
        }
    }

    /**
     * Returns the binder giving clients access to this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops, releases and nulls the shared player so the next playSong builds a new one;
        // unlike stopPlayback it leaves the AppUtils flags and the playing icon as they are.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = null;
        if (visualizer != null) {
            visualizer.release();
        }
        // Returning false means onRebind is not called for later clients; they are served through
        // onBind again.
        return false;
    }

    /**
     * Function to play a song
     */
    public void playSong() {
        // Without a bound activity there is no dialog or view to update, so nothing is played.
        if (mainActivityRef != null) {
            if (mediaPlayer == null) {
                // playNext, playPrevious and onCompletion all call stopPlayback first, which nulls
                // the player, so it is rebuilt here and the equalizer moves to its new session.
                initPlayer();
                setupEqualizer();
            }
            // Marks the playlist as the active source before preparing, so the music and radio
            // players read as stopped.
            AppUtils.setMusicPlaying(false);
            AppUtils.setPlaylistPlaying(true);
            AppUtils.setRadioPlaying(false);
            ((MainActivity) mainActivityRef).showProgressDialog();

            try {
                if (debug) {
                    Log.v(logTag, "Current Positioin : " + currentSongIndex);
                }
                // Saving Current Song Position
                AppUtils.putCache("playlist_song_position", ""
                    + currentSongIndex);
                // A null playlist or an index at or past its end prepares nothing; the second case
                // also hides the dialog so it does not stay up.
                if (playlist != null) {

                    try {
                        if (currentSongIndex < playlist.size()) {
                            // get current song
                            SongDetail songData = playlist.get(currentSongIndex);

                            if (songData != null) {
                                // The counter text is built from the zero-based index plus one, so
                                // index 0 in a list of 12 shows "1 of 12".
                                String currSongTitle = songData.getTitle();

                                // set the title
                                songNameView.setText(currSongTitle);

                                // set number of song
                                songCountTextView.setText(currentSongIndex + 1
                                    + " of "
                                    + playlist.size());

                                // Saving Current Song Name
                                AppUtils.putCache("playlist_song_name",
                                    currSongTitle);

                                String songUrl = songData.getStreamUrl();

                                // Displaying the duration
                                positionTextView.setText("0:00");

                                // Shows the catalogue duration from SongDetail until the progress
                                // Runnable replaces it with the player's own duration after
                                // preparation.
                                durationTextView.setText(""
                                    + formatTime(songData.getDuration()));

                                // setting seekbar value
                                seekBar.setOnSeekBarChangeListener(this);
                                // setup the seekbar
                                seekBar.setProgress(0);
                                // A scale of 100 matches the percentages produced by
                                // getProgressPercent and read by calculateSeekPosition.
                                seekBar.setMax(100);

                                try {
                                    // reset returns the player to its idle state so a new data
                                    // source can be set; prepareAsync returns at once and
                                    // onPrepared or onError follows later.
                                    mediaPlayer.reset();
                                    mediaPlayer.setDataSource(songUrl);
                                    mediaPlayer.prepareAsync();

                                    // Update Song Name
                                    PlaylistDetailsFragment.updateSongName();

                                }
                                catch (IllegalArgumentException e) {
                                    // Preparation never started, so onPrepared will not run to
                                    // hide the dialog; each of these catch blocks hides it here.
                                    e.printStackTrace();
                                    ((MainActivity) mainActivityRef).hideProgressDialog();
                                }
                                catch (SecurityException e) {
                                    e.printStackTrace();
                                    ((MainActivity) mainActivityRef).hideProgressDialog();
                                }
                                catch (IllegalStateException e) {
                                    e.printStackTrace();
                                    ((MainActivity) mainActivityRef).hideProgressDialog();
                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                    ((MainActivity) mainActivityRef).hideProgressDialog();
                                }
                            }

                        } else {
                            // The queue shrank under the index (AppUtils.setQueue refills the same
                            // list), so there is no song to prepare.
                            ((MainActivity) mainActivityRef).hideProgressDialog();
                        }
                    }
                    catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }

            }
            catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Load the current song position in the list
     */
    public void setSongIndex(int songIndex) {
        // Any value is stored; playSong prepares nothing and hides the dialog when the index is at
        // or past the list's end.
        currentSongIndex = songIndex;
    }

    /*
     * when Songs playing completed
     */
    public void onCompletion(MediaPlayer mp) {
        if (debug) {
            Log.v(logTag, "onCompletion Called");
        }
        // Releases and nulls the finished player, so whichever branch below calls playSong builds
        // a new one.
        stopPlayback();
        // Kept so updateListHighlight can reset the row of the song that just ended.
        int lastPosition = currentSongIndex;
        // check for repeat and shuffle is on or off
        if (shuffle) {
            if (repeatMode == 0) {
                Random rand = new Random();

                int newSong = currentSongIndex;
                // Draws until the index differs from the current one; with one song the loop is
                // skipped and that song replays, so a size of 1 keeps index 0.
                while (newSong == currentSongIndex && playlist.size() > 1) {
                    newSong = rand.nextInt(playlist.size());
                }
                if (debug) {
                    Log.v(logTag, "Shuffle Song Position : " + newSong);
                }
                setSongIndex(newSong);
                playSong();
                updateListHighlight(currentSongIndex, lastPosition);
            } else if (repeatMode == 1) {
                // repeat the current song
                playSong();
                updateListHighlight(currentSongIndex, lastPosition);
            } else if (repeatMode == 2) {
                Random rand = new Random();

                int newSong = currentSongIndex;
                while (newSong == currentSongIndex && playlist.size() > 1) {
                    newSong = rand.nextInt(playlist.size());
                }
                if (debug) {
                    Log.v(logTag, "Shuffle Song Position : " + newSong);
                }
                setSongIndex(newSong);
                playSong();
                updateListHighlight(currentSongIndex, lastPosition);
            }
        } else {
            // Repeat-one replays currentSongIndex unchanged.
            if (repeatMode == 1) {
                playSong();
                updateListHighlight(currentSongIndex, lastPosition);
            } else if (repeatMode == 2) {
                // Repeat-all wraps from the last index to the first, so in a list of 5, index 4
                // goes to 0, while any other index goes up by one.
                if (currentSongIndex == playlist.size() - 1) {
                    currentSongIndex = 0;
                    playSong();
                    updateListHighlight(currentSongIndex, lastPosition);
                } else if (currentSongIndex != playlist.size() - 1) {
                    currentSongIndex++;
                    setSongIndex(currentSongIndex);
                    playSong();
                }
            } else {
                // A completion that arrives after playNext or playPrevious chose a song but before
                // it was prepared replays the chosen index instead of moving past it.
                if (manualTrackChange) {
                    playSong();
                    manualTrackChange = false;
                } else {
                    // check if playback has reached the end of a track
                    if (currentSongIndex != playlist.size() - 1) {
                        currentSongIndex++;
                        setSongIndex(currentSongIndex);
                        playSong();
                    } else {
                        AppUtils.putCache("playlist_song_name", "");

                        // Update Song Name
                        PlaylistDetailsFragment.updateSongName();
                    }
                }
                // Runs after all three repeat-off cases, so the highlight moves, or stays on the
                // last row when the list ended.
                updateListHighlight(currentSongIndex, lastPosition);
            }
        }
    }

    /*
     * When Service gets destroyed. Stop playing song etc
     */
    @Override
    public void onDestroy() {
        if (debug) {
            Log.v(logTag, "PlayListMusicService OnDestroy Called");
        }
        // Stops playback first, then frees the equalizer and gives up the audio focus taken in
        // initPlayer, so focus changes no longer reach this service.
        stopPlayback();
        if (equalizer != null) {
            equalizer.release();
        }
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Static so callers without a service instance can stop playback. It clears all three AppUtils
     * playing flags, cancels pending progress updates and releases the player; afterwards
     * mediaPlayer is null until initPlayer runs again.
     */
    public static void stopPlayback() {

        MainActivity.updatePlayingIcon(false);
        AppUtils.setMusicPlaying(false);
        AppUtils.setPlaylistPlaying(false);
        AppUtils.setRadioPlaying(false);

        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdatePlayerTimeThread);
        }

        // stop, reset and release run in that order, and the field is nulled at the end so no
        // later call reaches the released player.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        }

        if (visualizer != null) {
            visualizer.release();
        }
        mediaPlayer = null;
    }

    /*
     * Error While Playback
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (debug) {
            Log.v(logTag, "onError Called");
        }

        // A failed prepare never reaches onPrepared, so the dialog from playSong is hidden here.
        if (mainActivityRef != null) {
            ((MainActivity) mainActivityRef).hideProgressDialog();
        }

        if (debug) {
            Log.v(logTag, "Error what : " + what);
            Log.v(logTag, "Error extra : " + extra);
            Log.v(logTag, String.format("Error(%s%s)", what, extra));
        }
        stopPlayback();

        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // afterwards and no next song is chosen.
        return true;
    }

    /*
     * Playback on Prepared
     */
    public void onPrepared(MediaPlayer mp) {

        ((MainActivity) mainActivityRef).hideProgressDialog();
        // start playback
        mp.start();
        // Playback is started by the player itself, so playing is set back to true and
        // setPlaybackPaused may pause or resume it again on focus changes.
        playing = true;
        // The song chosen by playNext or playPrevious is now playing, so a later completion
        // advances normally.
        manualTrackChange = false;
        // Starts the 100 ms Runnable that updates the seek bar and time labels.
        startProgressUpdates();
        MainActivity.updatePlayingIcon(true);
        AppUtils.setMusicPlaying(false);
        AppUtils.setPlaylistPlaying(true);
        AppUtils.setRadioPlaying(false);
    }


    /*
     * bind views and functions to pause and play songs and manage activities
     */
    public void bindViews(TextView songView, ImageView albumArt,
                          SeekBar seekBar, ImageButton songPlayButton,
                          TextView startTextView, TextView endTextView,
                          ImageView repeatButton, ImageView shuffleButton,
                          VisualizerView visualizerView,
                          ImageView visualizerButton, FragmentActivity mainActivity,
                          ImageView equalizerButton,
                          LinearLayout equalizerContainer, TextView songCount) {

        // Stores view references; the seek bar, play button, position, duration and song-count
        // views go into static fields shared with the static methods and the Runnable.
        songNameView = songView;
        albumArtView = albumArt;
        // The parameter hides the static field of the same name, so the field is qualified with
        // the class name.
        PlayListMusicService.seekBar = seekBar;
        playButton = songPlayButton;
        positionTextView = startTextView;
        durationTextView = endTextView;
        this.repeatButton = repeatButton;
        this.shuffleButton = shuffleButton;
        this.visualizerView = visualizerView;
        this.visualizerButton = visualizerButton;
        this.mainActivityRef = mainActivity;
        this.equalizerButton = equalizerButton;
        this.equalizerContainer = equalizerContainer;
        // Must come after the equalizerContainer assignment, because setupEqualizer fills that
        // container. With no player yet it adds nothing, and playSong builds the controls once it
        // makes one.
        setupEqualizer();
        PlayListMusicService.songCountTextView = songCount;

    }

    /*
     * Song Play Pause Function
     */
    public void togglePlayPause() {
        // check for already playing
        if (mediaPlayer != null) {
            // Pausing needs a playing player with a positive duration; any other state tries a
            // resume, which also requires a positive duration, so a player that reports no
            // duration is left untouched.
            if (mediaPlayer.isPlaying()
                && mediaPlayer.getDuration() > 0) {
                mediaPlayer.pause();
                // Clearing playing makes setPlaybackPaused ignore focus changes until the user
                // resumes or a new song starts.
                playing = false;
                if (playButton != null) {
                    playButton.setImageResource(R.drawable.btn_play);
                    MainActivity.updatePlayingIcon(false);
                    AppUtils.setMusicPlaying(false);
                    AppUtils.setPlaylistPlaying(false);
                    AppUtils.setPlaylistPlaying(false);
                }
            } else {
                // resume
                if (mediaPlayer.getDuration() > 0) {

                    mediaPlayer.start();
                    // Resuming by the user sets playing again, so focus changes can pause and
                    // resume this track once more.
                    playing = true;
                    playButton.setImageResource(R.drawable.btn_pause);
                    MainActivity.updatePlayingIcon(true);
                    AppUtils.setMusicPlaying(false);
                    AppUtils.setRadioPlaying(false);
                    AppUtils.setPlaylistPlaying(true);
                }

            }
        }
    }

    /*
     * Pauses or resumes playback, e.g. on audio focus changes
     */
    public static void setPlaybackPaused(boolean paused) {
        // Does nothing without a player or after a user pause. Unlike togglePlayPause it leaves
        // playing unchanged, so a transient focus loss followed by a gain resumes the same track.
        if ((mediaPlayer == null) || !playing) {

            return;
        }
        if (paused) {
            mediaPlayer.pause();
            if (playButton != null) {
                playButton.setImageResource(R.drawable.btn_play);
                MainActivity.updatePlayingIcon(false);
                AppUtils.setMusicPlaying(false);
                AppUtils.setRadioPlaying(false);
                AppUtils.setPlaylistPlaying(false);
            }
        }
        else {
            mediaPlayer.start();

            if (playButton != null) {
                playButton.setImageResource(R.drawable.btn_pause);
                MainActivity.updatePlayingIcon(true);
                AppUtils.setMusicPlaying(false);
                AppUtils.setRadioPlaying(false);
                AppUtils.setPlaylistPlaying(true);
            }
        }
    }


    /*
     * Play Previous Song from List
     */
    public void playPrevious() {

        // At index 0 nothing happens; there is no wrap to the end of the list, even with
        // repeat-all.
        if (currentSongIndex != 0) {

            // Index, flag, stop and play run in this order: the old player is released before
            // playSong builds a new one for the lower index.
            currentSongIndex = currentSongIndex - 1;
            setSongIndex(currentSongIndex);
            // Set before stopPlayback and playSong so that onCompletion, if it runs before this
            // song is prepared, replays this index instead of advancing.
            manualTrackChange = true;
            stopPlayback();

            // play the previous song
            playSong();
        }
    }

    /*
     * Play Next Song from list.
     */
    public void playNext() {
        // At the last index nothing happens. The list's size is read here, so setPlaylist has to
        // have been called before this.
        if (currentSongIndex != playlist.size() - 1) {
            currentSongIndex = currentSongIndex + 1;
            setSongIndex(currentSongIndex);
            manualTrackChange = true;
            stopPlayback();

            // play the next song
            playSong();
        }
    }

    /*
     * Shuffle Function to select a random song from Songlist
     * Click on the button turn it ON and OFF
     */
    public void toggleShuffle() {
        // Off shows the icon in the theme color on a white shape; on shows a white icon on a shape
        // tinted with the theme color.
        int colorCode = AppUtils.getColor();
        if (shuffle) {
            shuffle = false;
            Toast.makeText(getApplicationContext(), "Shuffle is OFF",
                Toast.LENGTH_SHORT).show();
            shuffleButton.setColorFilter(colorCode);
            Drawable imageViewShape = getResources().getDrawable(
                R.drawable.imageview_shape);
            imageViewShape.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            shuffleButton.setBackgroundDrawable(imageViewShape);
        } else {
            shuffle = true;
            Toast.makeText(getApplicationContext(), "Shuffle is ON",
                Toast.LENGTH_SHORT).show();
            shuffleButton.setColorFilter(Color.WHITE);
            Drawable imageViewShape = getResources().getDrawable(
                R.drawable.imageview_shape);
            imageViewShape.setColorFilter(colorCode, PorterDuff.Mode.SRC_ATOP);
            shuffleButton.setBackgroundDrawable(imageViewShape);
        }
    }

    /*
     * Repeat Function, cycles through off, current song and all songs
     */
    public void toggleRepeatMode() {
        // repeat modes : 0 off, 1 current song, 2 all
        int colorCode = AppUtils.getColor();
        // Cycles 0 to 1 to 2 and back to 0. Modes 1 and 2 show a white icon on a theme-colored
        // shape, with repeat_one for 1 and repeat for 2, while mode 0 shows the repeat icon in the
        // theme color on a white shape.
        if (repeatMode == 0) {
            if (debug) {
                Log.v(logTag, "Repeat of Current Song");
            }
            repeatMode = 1;
            Drawable repeatOne = getResources()
                .getDrawable(R.drawable.repeat_one);
            repeatButton.setImageDrawable(repeatOne);
            repeatButton.setColorFilter(Color.WHITE);
            Drawable imageViewShape = getResources().getDrawable(
                R.drawable.imageview_shape);
            imageViewShape.setColorFilter(colorCode, PorterDuff.Mode.SRC_ATOP);
            repeatButton.setBackgroundDrawable(imageViewShape);
        } else if (repeatMode == 1) {
            if (debug) {
                Log.v(logTag, "Repeat of All Song");
            }
            repeatMode = 2;
            Drawable repeatAll = getResources().getDrawable(R.drawable.repeat);
            repeatButton.setImageDrawable(repeatAll);
            repeatButton.setColorFilter(Color.WHITE);
            Drawable imageViewShape = getResources().getDrawable(
                R.drawable.imageview_shape);
            imageViewShape.setColorFilter(colorCode, PorterDuff.Mode.SRC_ATOP);
            repeatButton.setBackgroundDrawable(imageViewShape);
        } else if (repeatMode == 2) {
            if (debug) {
                Log.v(logTag, "Repeat off");
            }
            repeatMode = 0;
            Drawable repeatAll = getResources().getDrawable(R.drawable.repeat);
            repeatButton.setColorFilter(colorCode);
            Drawable imageViewShape = getResources().getDrawable(
                R.drawable.imageview_shape);
            imageViewShape.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            repeatButton.setBackgroundDrawable(imageViewShape);
            repeatButton.setImageDrawable(repeatAll);
        }
    }

    /*
     * Visualizer View Togle Function
     * Click on the button turn it ON and OFF
     */
    public void toggleVisualizer() {
        int visualizerColor = AppUtils.getColor();

        // Turning the visualizer off shows the equalizer panel or the album art, whichever
        // equalizerShown selects. Turning it on shows it over the album art and hides the
        // equalizer panel but leaves equalizerShown set.
        if (visualizerShown) {
            visualizerShown = false;
            visualizerView.setVisibility(View.GONE);
            visualizerButton.setColorFilter(visualizerColor);
            if (equalizerShown) {
                albumArtView.setVisibility(View.GONE);
                equalizerContainer.setVisibility(View.VISIBLE);
            } else {
                albumArtView.setVisibility(View.VISIBLE);
                equalizerContainer.setVisibility(View.GONE);
            }

            Drawable imageViewShape = getResources().getDrawable(
                R.drawable.imageview_shape);
            imageViewShape.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            visualizerButton.setBackgroundDrawable(imageViewShape);

        } else {
            visualizerShown = true;
            visualizerView.setVisibility(View.VISIBLE);
            albumArtView.setVisibility(View.VISIBLE);
            visualizerButton.setColorFilter(Color.WHITE);
            equalizerContainer.setVisibility(View.GONE);
            Drawable imageViewShape = getResources().getDrawable(
                R.drawable.imageview_shape);
            imageViewShape.setColorFilter(visualizerColor,
                PorterDuff.Mode.SRC_ATOP);
            visualizerButton.setBackgroundDrawable(imageViewShape);
        }
    }

    /*
     * Equalizer Function
     * Click on the button turn it ON and OFF
     */
    public void toggleEqualizer() {
        int zeroBandColor = AppUtils.getColor();

        // Turning the equalizer off brings back the album art, plus the visualizer when its flag
        // is set. Turning it on hides both without clearing visualizerShown, so the visualizer
        // returns when the equalizer is closed.
        if (equalizerShown) {
            equalizerShown = false;
            equalizerButton.setColorFilter(zeroBandColor);
            equalizerContainer.setVisibility(View.GONE);
            albumArtView.setVisibility(View.VISIBLE);
            if (visualizerShown) {
                visualizerView.setVisibility(View.VISIBLE);
            } else {
                visualizerView.setVisibility(View.GONE);
            }

            Drawable imageViewShape = getResources().getDrawable(
                R.drawable.imageview_shape);
            imageViewShape.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            equalizerButton.setBackgroundDrawable(imageViewShape);
        } else {
            // Controls are built here if no earlier setup filled the container. setupEqualizer
            // clears the container first, so the controls never stack.
            equalizerShown = true;
            // to check if already composed in layout or not
            if (equalizerContainer != null
                && equalizerContainer.getChildCount() == 0) {
                setupEqualizer();
            }
            equalizerButton.setColorFilter(Color.WHITE);
            equalizerContainer.setVisibility(View.VISIBLE);
            albumArtView.setVisibility(View.GONE);
            visualizerView.setVisibility(View.GONE);

            Drawable imageViewShape = getResources().getDrawable(
                R.drawable.imageview_shape);
            imageViewShape.setColorFilter(zeroBandColor,
                PorterDuff.Mode.SRC_ATOP);
            equalizerButton.setBackgroundDrawable(imageViewShape);
        }

    }

    /*
     * Getting progress Percentage on Seek Bar
     */
    private static int getProgressPercent(long currentDuration,
                                          long totalDuration) {
        Double percentage = 0.0d;

        // Both times are cut to whole seconds before dividing, so 59,900 ms of 240,500 ms gives
        // 59/240 = 24.58 percent, returned as 24.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage = (((double) currentSeconds) / totalSeconds) * 100;

        // return percentage
        return percentage.intValue();
    }

    /*
     * Starting Progress update Thread
     */
    public void startProgressUpdates() {
        // Each call starts a chain that keeps reposting itself, so two calls with no
        // removeCallbacks in between leave two chains running.
        mHandler.postDelayed(mUpdatePlayerTimeThread, 100);
    }

    /*
     * When onStartTracking are done
     */
    public void onStartTrackingTouch(SeekBar arg0) {
        // Remove mUpdatePlayerTimeThread progress update until it is stopped by the user
        mHandler.removeCallbacks(mUpdatePlayerTimeThread);
    }

    /*
     * Updating the progress on Tracking
     */
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Writes the progress back to the bound seek bar; the player itself only seeks when the
        // touch ends in onStopTrackingTouch.
        PlayListMusicService.seekBar.setProgress(progress);
    }

    /*
     * When OnStopTracking are done
     */
    public void onStopTrackingTouch(SeekBar arg0) {
        // Remove mUpdatePlayerTimeThread progress update until it is stopped by the user
        if (mHandler != null) {
            // Updates stay off while the seek runs and are started again afterwards, so the
            // Runnable does not move the bar back during the change.
            mHandler.removeCallbacks(mUpdatePlayerTimeThread);
        }
        if (mediaPlayer != null) {
            // Update seekBar
            int totalDuration = mediaPlayer.getDuration();
            // The bar's 0 to 100 value becomes milliseconds; 25 on a 183,400 ms track gives 183 s
            // × 0.25 = 45.75, cut to 45, so the seek goes to 45,000 ms.
            int currentPosition = calculateSeekPosition(arg0.getProgress(), totalDuration);

            // Forword or backward to certain seconds
            mediaPlayer.seekTo(currentPosition);

            // Update Playing Thread
            startProgressUpdates();
        }
    }

    /**
     * Function to convert milliseconds time to Timer Format
     * Hours:Minutes:Seconds
     */
    private static String formatTime(long milliseconds) {
        // convert total duration into time

        int hours = (int) (milliseconds / (1000 * 60 * 60));


        // Minutes and seconds are taken from the remainder left after whole hours; 185,000 ms
        // gives 0 hours, 3 minutes and 5 seconds, shown as "3:05".
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        // Adding hours if any
        String timeString = "";

        // The hours part appears only when it is above zero.
        if (hours > 0) {
            timeString = hours + ":";
        }

        timeString += minutes + ":";
        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            timeString += "0" + seconds;
        } else {
            timeString += "" + seconds;
        }

        // return timer string
        return timeString;
    }

    /**
     * Converts a progress percentage to a position in milliseconds
     */
    private int calculateSeekPosition(int currentProgress, int totalDuration) {
        // Truncates to whole seconds both before and after scaling, so the result is always a
        // multiple of 1000 ms.
        int currentPosition = 0;

        // total duration in seconds
        int totalDurationInSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        double percentage = currentProgress / 100.0;

        // converting percentage to actual value
        currentPosition = (int) (totalDurationInSeconds * percentage);

        // return current duration in milliseconds
        return currentPosition * 1000;
    }

    /*
     * Setting up Visualizer for Song Player
     */
    private void setupVisualizer() {

        // Attaches only when a player exists. Any exception leaves visualizer null, and playback
        // goes on without waveform data.
        if (mediaPlayer != null) {
            try {
                visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
                // Uses the largest capture size the device supports, the upper end of
                // getCaptureSizeRange.
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
                    public void onWaveFormDataCapture(Visualizer visualizer,
                                                      byte[] bytes, int samplingRate) {
                        if (visualizerView != null) {
                            visualizerView.updateWaveform(bytes);
                        }
                    }

                    public void onFftDataCapture(Visualizer visualizer,
                                                 byte[] bytes, int samplingRate) {
                    }
                };
                // Requests waveform data only, at half the maximum capture rate; FFT capture is
                // off, which is why onFftDataCapture is empty.
                visualizer.setDataCaptureListener(captureListener,
                    Visualizer.getMaxCaptureRate() / 2, true, false);
                visualizer.setEnabled(true);
            }
            catch (Exception ex) {
                visualizer = null;
            }
        }
    }

    /**
     * Setup the Equalizer
     */
    private void setupEqualizer() {
        int zeroBandColor = AppUtils.getColor();

        // Needs a player for its audio session; with none, nothing is built and the container
        // keeps whatever children it already has.
        if (mediaPlayer != null) {
            if (equalizerContainer != null) {
                // Old controls are cleared and the previous equalizer released first, so
                // rebuilding for a new session never stacks two sets of controls.
                equalizerContainer.removeAllViews();
            }
            if (equalizer != null) {
                equalizer.release();
            }
            try {
                // Priority 0 on the current player's audio session; it is enabled at once, so band
                // levels take effect while playing.
                equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                equalizer.setEnabled(true);

                TextView equalizerLabel = new TextView(this);
                equalizerLabel.setText("Equalizer:");
                equalizerLabel.setTextColor(zeroBandColor);
                equalizerLabel.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                equalizerLabel.setGravity(Gravity.CENTER);
                if (AppUtils.isLargeScreen(getApplicationContext())) {
                    equalizerLabel.setTextSize(25);
                } else {
                    equalizerLabel.setTextSize(20);
                }
                equalizerContainer.addView(equalizerLabel);

                // get the number of bands
                short bands = equalizer.getNumberOfBands();

                // Band levels are in millibels, and the labels divide by 100 to show dB, so a
                // minimum of -1500 reads "-15 dB".
                final short minEQLevel = equalizer.getBandLevelRange()[0];
                short maxEQLevel = equalizer.getBandLevelRange()[1];

                for (short i = 0; i < bands; i++) {
                    final short band = i;

                    TextView freqTextView = new TextView(this);
                    freqTextView.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
                    freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                    // getCenterFreq reports milliHertz, so dividing by 1000 gives the Hz label.
                    freqTextView.setText(equalizer.getCenterFreq(band) / 1000
                        + " Hz");
                    freqTextView.setTextColor(zeroBandColor);
                    if (AppUtils.isLargeScreen(getApplicationContext())) {
                        freqTextView.setTextSize(20);
                    } else {
                        freqTextView.setTextSize(16);
                    }
                    equalizerContainer.addView(freqTextView);

                    // Create a new layout for BAND
                    LinearLayout tmpLayout = new LinearLayout(this);
                    tmpLayout.setOrientation(LinearLayout.HORIZONTAL);

                    // Create a new TextView to LEFT
                    TextView minDbTextView = new TextView(this);
                    minDbTextView.setLayoutParams(new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
                    minDbTextView.setTextColor(zeroBandColor);
                    minDbTextView.setText((minEQLevel / 100) + " dB");

                    // Create a new TextView to RIGHT
                    TextView maxDbTextView = new TextView(this);
                    maxDbTextView.setLayoutParams(new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
                    maxDbTextView.setTextColor(zeroBandColor);
                    maxDbTextView.setText((maxEQLevel / 100) + " dB");

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                    layoutParams.weight = 1;
                    SeekBar equalizerSeekBar = new SeekBar(this);
                    equalizerSeekBar.setLayoutParams(layoutParams);
                    // The seek bar runs from 0 to max minus min, and progress p maps to level min
                    // plus p; a range of -1500 to 1500 gives a maximum of 3000, and progress 1500
                    // sets 0.
                    equalizerSeekBar.setMax(maxEQLevel - minEQLevel);
                    // Set before the listener is attached, so showing the current level does not
                    // write it back to the equalizer.
                    equalizerSeekBar.setProgress(equalizer.getBandLevel(band) - minEQLevel);

                    equalizerSeekBar
                        .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Applied on every change while dragging, whether or not it comes
                                // from the user.
                                equalizer
                                    .setBandLevel(
                                        band,
                                        (short) (minEQLevel + progress));
                            }
                        });

                    if (AppUtils.isLargeScreen(getApplicationContext())) {
                        minDbTextView.setTextSize(20);
                        maxDbTextView.setTextSize(20);
                    } else {
                        minDbTextView.setTextSize(16);
                        maxDbTextView.setTextSize(16);
                    }

                    tmpLayout.addView(minDbTextView);
                    tmpLayout.addView(equalizerSeekBar);
                    tmpLayout.addView(maxDbTextView);

                    equalizerContainer.addView(tmpLayout);
                }
            }
            catch (Exception ex) {
                // Any failure leaves equalizer null; controls already added before the failure
                // stay in the container.
                equalizer = null;
            }
        }
    }

    /**
     * Update Song Playing Position Icon
     *
     * @param currentPosition : New Position
     * @param lastPosition    : Last Position
     */
    private void updateListHighlight(int currentPosition, int lastPosition) {

        if (debug) {
            Log.v(logTag, "Last Position : " + lastPosition);
            Log.v(logTag, "Current Position : " + currentPosition);
        }

        // Rows are the children of the "SearchMusic" fragment's song list layout, in playlist
        // order, so song indexes are used directly as child positions.
        Fragment songFragment = mainActivityRef.getSupportFragmentManager().findFragmentByTag(
            "SearchMusic");
        if (songFragment != null) {
            if (songFragment.isVisible()) {
                LinearLayout songListHolder = (LinearLayout) songFragment
                    .getView().findViewById(
                        R.id.song_list_linearlayout);
                // Check if Linear Layout is Getting Initialized or not
                if (songListHolder != null) {
                    if (songListHolder.getChildCount() > 0) {

                        // Reset the last played song row
                        RelativeLayout oldPositionHolder = (RelativeLayout) songListHolder
                            .getChildAt(lastPosition);
                        if (oldPositionHolder != null) {
                            // Update the ImageViews on Song Holder
                            ImageView playingIcon = (ImageView) oldPositionHolder
                                .findViewById(R.id.play_music_imageview);
                            TextView songHolderDesc = (TextView) oldPositionHolder
                                .findViewById(R.id.song_user_textview);
                            ImageView songStatusIcon = (ImageView) oldPositionHolder
                                .findViewById(R.id.song_like_imageview);
                            ImageView songPlayViaIcon = (ImageView) oldPositionHolder
                                .findViewById(R.id.song_play_imageview);

                            int iconColor = AppUtils.getColor();

                            oldPositionHolder.setBackgroundColor(Color.WHITE);
                            songStatusIcon.setColorFilter(iconColor);

                            songPlayViaIcon.setColorFilter(iconColor);

                            songHolderDesc.setTextColor(Color.BLACK);

                            // Hide the last song's playing icon
                            Animation imageScaleAnim = playingIcon
                                .getAnimation();
                            // The playing icon is hidden only when an animation is attached to it.
                            if (imageScaleAnim != null) {
                                imageScaleAnim.cancel();
                                playingIcon.setVisibility(View.GONE);
                            }
                            songListHolder.invalidate();
                        }

                        // Highlight the new position and animate its playing icon
                        RelativeLayout newPositionHolder = (RelativeLayout) songListHolder
                            .getChildAt(currentPosition);

                        if (newPositionHolder != null) {
                            // Update the ImageViews on Song Holder
                            ImageView playingIcon = (ImageView) newPositionHolder
                                .findViewById(R.id.play_music_imageview);
                            TextView songHolderDesc = (TextView) newPositionHolder
                                .findViewById(R.id.song_user_textview);
                            ImageView songStatusIcon = (ImageView) newPositionHolder
                                .findViewById(R.id.song_like_imageview);
                            ImageView songPlayViaIcon = (ImageView) newPositionHolder
                                .findViewById(R.id.song_play_imageview);

                            newPositionHolder.setBackgroundColor(AppUtils.getColor());
                            songStatusIcon.setColorFilter(Color.WHITE);

                            songPlayViaIcon.setColorFilter(Color.WHITE);

                            songHolderDesc.setTextColor(Color.WHITE);

                            // Show Current Song Position Icon
                            playingIcon.setVisibility(View.VISIBLE);
                            // The frame animation is tinted white and started from a Runnable
                            // posted to the icon, so it starts after this method has returned.
                            playingIcon.setImageResource(R.drawable.animation);
                            final AnimationDrawable frameAnimation = (AnimationDrawable) playingIcon
                                .getDrawable();
                            final Mode blendModeType = Mode.SRC_ATOP;
                            playingIcon.post(new Runnable() {
                                public void run() {
                                    int frameAnimationColor = Color.WHITE;
                                    frameAnimation.setColorFilter(
                                        frameAnimationColor, blendModeType);
                                    frameAnimation.start();
                                }
                            });

                            songListHolder.invalidate();

                        }
                    }
                }
            }
        }
    }

    /**
     * Binder giving clients access to this service.
     **/
    public class PlayListServiceBinder extends Binder {
        /**
         * Returns the running service itself, so clients call its methods directly.
         */
        public PlayListMusicService getService() {
            return PlayListMusicService.this;
        }

    }
}
