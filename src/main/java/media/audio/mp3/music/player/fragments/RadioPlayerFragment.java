/*
 * Binds PlayRadioService and, once connected, gives it the station list, the name view, the play
 * button and the host activity, then the restored index and a play call. Before that callback,
 * radioService is null and onClick returns at once. Unlike the song screens, an index past the end
 * of the list is reset to 0 before it is shown or sent to the service.
 */
package media.audio.mp3.music.player.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.model.RadioStation;
import media.audio.mp3.music.player.service.PlayRadioService;
import media.audio.mp3.music.player.database.AppUtils;

/**
 * Radio player screen. It restores the saved station index, shows that station's name and starts
 * PlayRadioService with the list from AppUtils.getRadioStations(). Only previous, play and next are
 * handled; this screen has no volume control.
 */
public class RadioPlayerFragment extends Fragment implements View.OnClickListener {

    /**
     * Application context; it holds the service binding until onDestroy releases it.
     */
    private Context context;

    /**
     * Assigned only in onServiceConnected; onClick returns early while it is null.
     */
    private PlayRadioService radioService;
    /**
     * Filled from AppUtils.getRadioStations() in setupViews and passed to setSongs when the
     * service connects.
     */
    private List<RadioStation> stations = null;

    private String LOG_TAG = "FreeMusic";
    private boolean debugEnabled = AppUtils.debugMode;

    private TextView songNameTextView = null;

    private ImageButton previousButton = null;
    private ImageButton playButton = null;
    private ImageButton nextButton = null;

    /**
     * Index into stations, restored from the "radio_position" cache entry and possibly reset to 0
     * in setupViews.
     */
    private int stationPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_radio_player, container, false);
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

        previousButton = (ImageButton) view.findViewById(R.id.previous_image_button);
        previousButton.setOnClickListener(this);

        playButton = (ImageButton) view.findViewById(R.id.play_image_button);
        playButton.setOnClickListener(this);

        nextButton = (ImageButton) view.findViewById(R.id.next_image_button);
        nextButton.setOnClickListener(this);

        // set station position
        Map<String, String> cache = AppUtils.getCache();
        if (cache != null) {
            String position = cache.get("radio_position");
            // Treats a missing value or the text "null" as 0; other non-numeric text makes
            // parseInt throw.
            if (position != null && !position.equals("null"))
                stationPosition = Integer.parseInt(position);
            else
                stationPosition = 0;
        }

        if (debugEnabled)
            Log.v(LOG_TAG, "Current Position : " + stationPosition);

        // set station name on TextView
        stations = AppUtils.getRadioStations();
        // With a null or empty list, no title is shown and stationPosition is passed to the
        // service unchanged.
        if (stations != null && stations.size() > 0) {
            // With 4 stations and a saved index of 6, the index becomes 0, and both the title and
            // the service use station 0.
            if (stationPosition >= stations.size()) {
                stationPosition = 0;
            }

            RadioStation station = stations.get(stationPosition);
            if (station != null) {
                String songName = station.getName();
                songNameTextView.setText(songName);
            }
        }

        TextView pageNameTextView = ((TextView) this.getActivity().findViewById(R.id.page_name_textview));
        String nowPlaying = this.getResources().getString(R.string.now_playing);
        pageNameTextView.setText(nowPlaying);

        // bind service
        Intent binding = new Intent(this.getActivity(), PlayRadioService.class);
        // Bound through the application context and unbound in onDestroy. startService keeps the
        // service running after unbinding.
        context.bindService(binding, radioServiceConnection, Context.BIND_AUTO_CREATE);
        context.startService(binding);
    }

    private ServiceConnection radioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            PlayRadioService.RadioServiceBinder binder = (PlayRadioService.RadioServiceBinder) service;
            radioService = binder.getService();

            // pass list
            radioService.setSongs(stations);
            // The radio service gets only the name view, the play button and the activity, far
            // fewer views than the music services receive.
            radioService.bindUi(songNameTextView, playButton, (FragmentActivity) getActivity());
            // The index is set after the list and the UI, and playSong comes last.
            radioService.setCurrentIndex(stationPosition);
            radioService.playSong();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        context.unbindService(radioServiceConnection);
    }

    @Override
    public void onClick(View view) {
        // Clicks before the service connects are dropped; the radio screen has no control that
        // works without the service.
        if (radioService == null) {
            return;
        }

        switch (view.getId()) {

            case R.id.previous_image_button:
                radioService.playPrevious();
                break;

            case R.id.play_image_button:
                radioService.togglePlayPause();
                break;

            case R.id.next_image_button:
                radioService.playNext();
                break;
        }
    }
}
