/*
 * Sets up the same player layout as the song screen, but feeds the playlist queue from
 * AppUtils.getQueue() to PlayListMusicService. setupViews gathers the views, restores the playlist
 * index and binds the service. Once the connection is made, the callback passes the queue, the
 * views and the index, then starts playback. The volume bar writes the stream volume directly, and
 * the other controls reach the service only after it has connected.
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
import media.audio.mp3.music.player.model.SongDetail;
import media.audio.mp3.music.player.service.PlayListMusicService;
import media.audio.mp3.music.player.database.AppUtils;

/**
 * Player screen for the playlist songs queued by AppUtils.setQueue(). It mirrors the music player but
 * drives PlayListMusicService and reads its index from "playlist_song_position".
 */
public class PlayListPlayerFragment extends Fragment implements View.OnClickListener {

    /**
     * Application context, used for AudioManager lookup and for binding and unbinding the playlist
     * service.
     */
    private Context context;

    /**
     * Null until onServiceConnected assigns it; onClick checks this before any service call.
     */
    private PlayListMusicService playListMusicService;
    /**
     * The queue read in setupViews; the same reference is passed to setPlaylist once the service
     * connects.
     */
    private List<SongDetail> playList = null;

    private String LOG_TAG = "FreeMusic";
    /**
     * Read once when the instance is created.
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
     * Default 0; replaced only when the cache exists.
     */
    private int playListPosition = 0;

    private AudioManager audioManager = null;
    private SeekBar volumeSeekBar = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses fragment_music_player, so every view id looked up below matches the song player's
        // layout.
        View view = inflater.inflate(R.layout.fragment_music_player, container, false);
        view.setBackgroundColor(Color.WHITE);

        setupViews(view);
        return view;
    }

    private void setupViews(View view) {

        AppUtils.recordPageView(true);

        // get application context
        context = getActivity().getApplicationContext();

        ((MainActivity) this.getActivity()).setAdVisibility(true);

        // get references to views
        songNameTextView = (TextView) view.findViewById(R.id.song_name_textview);
        startTimeTextView = (TextView) view.findViewById(R.id.start_time_textview);
        endTimeTextView = (TextView) view.findViewById(R.id.end_time_textview);
        songImageView = (ImageView) view.findViewById(R.id.song_imageview);
        songPositionTextView = (TextView) view.findViewById(R.id.song_position_textview);

        // visualizer
        visualizerView = (VisualizerView) view.findViewById(R.id.visualizerview);

        // Applied as a colour filter to the repeat, visualizer, equalizer and shuffle icons only.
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

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        songSeekBar = (SeekBar) view.findViewById(R.id.song_seekbar);

        volumeSeekBar = (SeekBar) view.findViewById(R.id.volume_seekbar);
        // The range matches the music stream's volume steps, so progress can be written straight
        // to the stream as a volume index.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // The listener is attached after this call, so showing the current volume does not write
        // it back.
        volumeSeekBar.setProgress(currentVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, whether dragged or set by the plus and minus buttons,
                // becomes the new music stream volume, with no flags.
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
        // When getCache returns null, playListPosition stays at its default of 0.
        if (cache != null) {
            // This key is separate from the song player's "position", so each screen restores its
            // own index.
            String position = cache.get("playlist_song_position");
            // Missing values and the text "null" both fall back to 0; other non-numeric text makes
            // parseInt throw.
            if (position != null && !position.equals("null"))
                playListPosition = Integer.parseInt(position);
            else
                playListPosition = 0;
        }

        if (debugEnabled)
            Log.v(LOG_TAG, "Current Position : " + playListPosition);

        // set song name on TextView
        playList = AppUtils.getQueue();
        // Out-of-range indexes skip only the title. With 2 queued songs and index 2 nothing is
        // shown, and index 2 still reaches setSongIndex.
        if (playList != null && playList.size() > 0 && playListPosition < playList.size()) {

            SongDetail songDetail = playList.get(playListPosition);
            if (songDetail != null) {
                String songName = songDetail.getTitle();
                songNameTextView.setText(songName);
            }
        }

        // The "now playing" label is written into the activity's title view, outside this
        // fragment's layout.
        TextView pageNameTextView = ((TextView) getActivity().findViewById(R.id.page_name_textview));
        String nowPlaying = this.getResources().getString(R.string.now_playing);
        pageNameTextView.setText(nowPlaying);

        // bind service
        Intent binding = new Intent(getActivity(), PlayListMusicService.class);
        // The application context holds the binding, not the fragment, until onDestroy ends it;
        // startService keeps the service alive after unbinding.
        context.bindService(binding, playListServiceConnection, Context.BIND_AUTO_CREATE);
        context.startService(binding);
    }

    /**
     * The only place playListMusicService is set; until this callback has run, the click handlers
     * skip the buttons that need it.
     */
    private ServiceConnection playListServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            PlayListMusicService.PlayListServiceBinder binder = (PlayListMusicService.PlayListServiceBinder) service;
            // Expects onBind to return a PlayListServiceBinder; any other binder makes this cast
            // throw ClassCastException.
            playListMusicService = binder.getService();

            // pass list
            playListMusicService.setPlaylist(playList);

            playListMusicService.bindViews(songNameTextView,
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

            // The index is applied after the playlist and views are in place, and playSong comes
            // last.
            playListMusicService.setSongIndex(playListPosition);
            playListMusicService.playSong();
        }

        // Empty, so playListMusicService keeps its old reference after a disconnect.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onClick(View view) {

        // Only the volume buttons work before the service has connected.
        if (playListMusicService == null && view.getId() != R.id.plus_imageview
                && view.getId() != R.id.minus_imageview)
            return;

        switch (view.getId()) {

            case R.id.previous_image_button:
                playListMusicService.playPrevious();
                break;

            case R.id.play_image_button:
                playListMusicService.togglePlayPause();
                break;

            case R.id.next_image_button:
                playListMusicService.playNext();
                break;

            case R.id.plus_imageview:
                // Reads the current stream level, which may differ from the bar if the volume was
                // changed outside this screen.
                int currentVolumeForPlus = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                if (debugEnabled)
                    Log.v(LOG_TAG, "Current Volume : " + currentVolumeForPlus);

                // Raises by one step up to the stream maximum. At 14 of 15 the bar moves to 15,
                // and at 15 the click does nothing.
                if (currentVolumeForPlus < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                    volumeSeekBar.setProgress(currentVolumeForPlus + 1);
                }
                break;

            case R.id.minus_imageview:
                int currentVolumeForMinus = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                if (debugEnabled)
                    Log.v(LOG_TAG, "Current Volume : " + currentVolumeForMinus);

                // Lowers by one step down to 0, so the bar never goes negative.
                if (currentVolumeForMinus > 0) {
                    volumeSeekBar.setProgress(currentVolumeForMinus - 1);
                }
                break;

            case R.id.shuffle_imageview:
                playListMusicService.toggleShuffle();
                break;

            case R.id.visualizer_imageview:
                playListMusicService.toggleVisualizer();
                break;

            case R.id.equalizer_imageview:
                playListMusicService.toggleEqualizer();
                break;

            case R.id.repeat_imageview:
                // The playlist service names this toggleRepeatMode, where the song service uses
                // toggleRepeat.
                playListMusicService.toggleRepeatMode();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the binding made in setupViews; the service releases its player once no client is
        // bound.
        context.unbindService(playListServiceConnection);
    }
}
