/*
 * Every field the connection callback reads (songs, songPosition and the views) is filled in
 * setupViews before bindService is called, because onServiceConnected hands them to the service in
 * one go. The volume controls work without the service. The plus and minus buttons only move
 * volumeSeekBar, and that bar's listener is the single place that writes the music stream volume.
 * musicService stays null until the binding completes, so any click that needs it is ignored until
 * then.
 */
package media.audio.mp3.music.player.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.VisualizerView;
import media.audio.mp3.music.player.model.Song;
import media.audio.mp3.music.player.service.PlayMusicService;
import media.audio.mp3.music.player.database.AppUtils;

/**
 * Player screen for the song list from AppUtils.getSearchSongs(). It restores the saved index, shows
 * that song's title, then hands the list, the views and the index to PlayMusicService, which
 * drives playback from then on. Buttons forward to the service, except the volume buttons, which
 * this fragment handles itself.
 */
public class MusicPlayerFragment extends Fragment implements View.OnClickListener {

    /**
     * Application context, set in setupViews; it is used for the audio system service and for both
     * bindService and unbindService, so the binding does not depend on the hosting activity.
     */
    private Context context;

    /**
     * Set only by onServiceConnected and never cleared, since onServiceDisconnected is empty.
     */
    private PlayMusicService musicService;
    /**
     * Read once in setupViews and passed to the service as is, including when AppUtils returns
     * null or an empty list.
     */
    private List<Song> songs = null;

    private String LOG_TAG = "FreeMusic";
    /**
     * Copied when the fragment is constructed, so a later change to AppUtils.debugMode does not
     * affect an existing instance.
     */
    private boolean debugEnabled = AppUtils.debugMode;

    private TextView songNameTextView = null;
    private TextView startTimeTextView = null;
    private TextView endTimeTextView = null;
    private TextView songPositionTextView = null;

    private ImageButton previousButton = null;
    private ImageButton playButton = null;
    private ImageButton nextButton = null;

    private ImageView songImageView = null;
    private ImageView repeatImageView = null;
    private ImageView shuffleImageView = null;
    private VisualizerView visualizerView;
    private ImageView visualizerImageView = null;
    private LinearLayout equalizerLayout;
    private ImageView equalizerImageView = null;

    private SeekBar songSeekBar = null;

    /**
     * Stays 0 when the cache is null or holds no usable "position" entry.
     */
    private int songPosition = 0;

    private AudioManager audioManager = null;
    private SeekBar volumeSeekBar = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_music_player, container, false);
        view.setBackgroundColor(Color.WHITE);

        setupViews(view);
        return view;
    }

    private void setupViews(View view) {

        AppUtils.recordPageView(true);

        // get application context
        context = this.getActivity().getApplicationContext();

        ((MainActivity) this.getActivity()).setAdVisibility(true);

        // get references to views
        songNameTextView = (TextView) view.findViewById(R.id.song_name_textview);
        startTimeTextView = (TextView) view.findViewById(R.id.start_time_textview);
        endTimeTextView = (TextView) view.findViewById(R.id.end_time_textview);
        songImageView = (ImageView) view.findViewById(R.id.song_imageview);
        songPositionTextView = (TextView) view.findViewById(R.id.song_position_textview);

        // visualizer
        visualizerView = (VisualizerView) view.findViewById(R.id.visualizerview);

        // The theme tint goes only to the four toggle icons; the transport buttons and the plus
        // and minus icons keep their own colours.
        int color = AppUtils.getColor();

        // add listeners
        repeatImageView = (ImageView) view.findViewById(R.id.repeat_imageview);
        repeatImageView.setOnClickListener(this);
        repeatImageView.setColorFilter(color);

        visualizerImageView = (ImageView) view.findViewById(R.id.visualizer_imageview);
        visualizerImageView.setOnClickListener(this);
        visualizerImageView.setColorFilter(color);

        equalizerImageView = (ImageView) view.findViewById(R.id.equalizer_imageview);
        equalizerImageView.setOnClickListener(this);
        equalizerImageView.setColorFilter(color);

        shuffleImageView = (ImageView) view.findViewById(R.id.shuffle_imageview);
        shuffleImageView.setOnClickListener(this);
        shuffleImageView.setColorFilter(color);

        ImageView plusView = (ImageView) view.findViewById(R.id.plus_imageview);
        plusView.setOnClickListener(this);

        ImageView minusView = (ImageView) view.findViewById(R.id.minus_imageview);
        minusView.setOnClickListener(this);

        previousButton = (ImageButton) view.findViewById(R.id.previous_image_button);
        previousButton.setOnClickListener(this);

        playButton = (ImageButton) view.findViewById(R.id.play_image_button);
        playButton.setOnClickListener(this);

        nextButton = (ImageButton) view.findViewById(R.id.next_image_button);
        nextButton.setOnClickListener(this);

        equalizerLayout = (LinearLayout) view.findViewById(R.id.equalizer_linearlayout);

        // Fetched before the volume bar is set up, because setMax and setProgress below read from
        // it.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        songSeekBar = (SeekBar) view.findViewById(R.id.song_seekbar);

        volumeSeekBar = (SeekBar) view.findViewById(R.id.volume_seekbar);
        // The bar spans 0 to the stream's maximum, so one step of progress is one volume step;
        // with a maximum of 15, progress 7 means stream volume 7.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // The progress is set before the listener is attached, so this initial sync does not
        // trigger setStreamVolume.
        volumeSeekBar.setProgress(currentVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs for user drags and for the setProgress calls from the plus and minus
                // buttons alike, and fromUser is ignored. Flags of 0 change the volume without
                // showing the system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // set song position
        Map<String, String> cache = AppUtils.getCache();
        // When the cache is null, songPosition keeps its current value, which is 0 for a new
        // fragment.
        if (cache != null) {
            String position = cache.get("position");
            // The literal text "null" counts as no saved value. Any other non-numeric text makes
            // parseInt throw NumberFormatException.
            if (position != null && !position.equals("null"))
                songPosition = Integer.parseInt(position);
            else
                songPosition = 0;
        }

        if (debugEnabled)
            Log.v(LOG_TAG, "Current Position : " + songPosition);

        // set song name on TextView
        songs = AppUtils.getSearchSongs();
        // The title is set only for an index inside the list. With 3 songs and a saved index of 5,
        // the title stays as the layout had it, but index 5 is still handed to the service.
        if (songs != null && songs.size() > 0 && songPosition < songs.size()) {

            Song song = songs.get(songPosition);
            if (song != null) {
                String songName = song.getTitle();
                songNameTextView.setText(songName);
            }
        }

        // The page title belongs to the activity layout, so it is looked up on the activity, not
        // on this fragment's view.
        TextView pageNameTextView = ((TextView) this.getActivity().findViewById(R.id.page_name_textview));
        String nowPlaying = this.getResources().getString(R.string.now_playing);
        pageNameTextView.setText(nowPlaying);

        // bind service
        Intent binding = new Intent(this.getActivity(), PlayMusicService.class);
        // Binding through the application context ties the connection to the application rather
        // than to this fragment, so onDestroy unbinds it. BIND_AUTO_CREATE creates the service if
        // needed, and startService keeps it running after every client has unbound.
        context.bindService(binding, musicServiceConnection, Context.BIND_AUTO_CREATE);
        context.startService(binding);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context.unbindService(musicServiceConnection);
    }

    /**
     * Its callback is the only place musicService is assigned; until it has run, the click
     * handlers below that need the service do nothing.
     */
    private ServiceConnection musicServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            PlayMusicService.PlayMusicBinder binder = (PlayMusicService.PlayMusicBinder) service;
            // The cast expects PlayMusicService's onBind to return a PlayMusicBinder.
            musicService = binder.getService();

            // pass list
            musicService.setSongs(songs);

            musicService.bindViews(songNameTextView,
                    songImageView, songSeekBar, playButton,
                    startTimeTextView, endTimeTextView,
                    repeatImageView,
                    shuffleImageView,
                    visualizerView,
                    visualizerImageView,
                    (FragmentActivity) getActivity(),
                    equalizerImageView,
                    equalizerLayout,
                    songPositionTextView);

            // The list and the views have been passed before the index is set and playback starts,
            // so the service already has everything the play call uses.
            musicService.setPosition(songPosition);
            musicService.playCurrentSong();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.previous_image_button:
                if (musicService != null) musicService.playPrevious();
                break;

            case R.id.play_image_button:
                if (musicService != null) musicService.togglePlayPause();
                break;

            case R.id.next_image_button:
                if (musicService != null) musicService.playNext();
                break;

            case R.id.plus_imageview:
                // Reads the live stream volume rather than the bar, so a change made with the
                // hardware keys is counted too.
                int currentVolumeForPlus = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                if (debugEnabled)
                    Log.v(LOG_TAG, "Current Volume : " + currentVolumeForPlus);

                // Stops at the top. With a maximum of 15 and a current volume of 14, progress
                // becomes 15 and the listener sets 15; at 15 nothing happens.
                if (currentVolumeForPlus < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                    volumeSeekBar.setProgress(currentVolumeForPlus + 1);
                }
                break;

            case R.id.minus_imageview:
                int currentVolumeForMinus = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                if (debugEnabled)
                    Log.v(LOG_TAG, "Current Volume : " + currentVolumeForMinus);

                // Stops at 0; from 1 the bar moves to 0 and the listener mutes the stream.
                if (currentVolumeForMinus > 0) {
                    volumeSeekBar.setProgress(currentVolumeForMinus - 1);
                }
                break;

            case R.id.shuffle_imageview:
                if (musicService != null) musicService.toggleShuffle();
                break;

            case R.id.visualizer_imageview:
                if (musicService != null) musicService.toggleVisualizer();
                break;

            case R.id.equalizer_imageview:
                if (musicService != null) musicService.toggleEqualizer();
                break;

            case R.id.repeat_imageview:
                if (musicService != null) musicService.toggleRepeat();
                break;
        }
    }
}
