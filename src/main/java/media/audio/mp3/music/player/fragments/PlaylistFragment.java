/*
 * Lists the saved playlists as inflated rows inside a LinearLayout and lets the user create new
 * ones. loadPlaylists adds one row for each non-null entry of AppUtils.getPlaylists() and tags the
 * row with the playlist's id. Tapping a row stores that id under "playlist_name_id", the key
 * PlaylistDetailsFragment reads, and swaps that fragment into the frame container. Saving a new
 * name inserts it through MusicDatabase, reloads AppUtils' playlist list and rebuilds the rows.
 */
package media.audio.mp3.music.player.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.model.Playlist;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.database.MusicDatabase;

public class PlaylistFragment extends Fragment {

    private String tag = "FreeMusic";
    private boolean debug = AppUtils.debugMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_playlist,container,false);
        setupViews(view);
        return view;
    }

    private void setupViews(View view){
        ((MainActivity) getActivity()).setAdVisibility(false);

        ImageView musicImageview = (ImageView) getActivity().findViewById(R.id.music_imageview);
        ImageView countryImageview = (ImageView) getActivity().findViewById(R.id.country_imageview);
        if(musicImageview!=null)
            musicImageview.setVisibility(View.VISIBLE);

        if(countryImageview!=null)
            countryImageview.setVisibility(View.GONE);

        TextView pageNameTextview = (TextView) getActivity().findViewById(R.id.page_name_textview);
        pageNameTextview.setText(getResources().getString(R.string.playlist));

        int color = AppUtils.getColor();

        TextView addPlaylistTextview = (TextView) view.findViewById(R.id.add_playlist_textview);
        addPlaylistTextview.setTextColor(color);


        // The same container goes to loadPlaylists and to the create dialog, so the rows can be
        // rebuilt in place after a save.
        final LinearLayout playlistLayout = (LinearLayout) view.findViewById(R.id.playlist_linearlayout);

        loadPlaylists(playlistLayout);

        addPlaylistTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view4) {
                showCreatePlaylistDialog(playlistLayout);
            }
        });

    }

    private void showCreatePlaylistDialog(final LinearLayout playlistLayout){
        final Dialog playlistDialog = new Dialog(getActivity());
        playlistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        playlistDialog.setCanceledOnTouchOutside(false);
        playlistDialog.setContentView(R.layout.custom_create_playlist_folder_dialog);
        // Stretches the dialog window to the screen width while its height follows its content.
        playlistDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final EditText folderNameEditext = (EditText) playlistDialog.findViewById(R.id.folder_name_edittext);

        Button saveButton = (Button) playlistDialog.findViewById(R.id.save_button);
        Button cancelButton = (Button) playlistDialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playlistDialog.dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playlistDialog.dismiss();
                // The name is passed as typed, with no empty check here, together with "Online". A
                // result above 0 counts as success; 0 or a negative id shows the "playlist exists"
                // alert instead.
                long statusId =MusicDatabase.insertPlaylist(folderNameEditext.getText().toString(),getActivity().getApplicationContext(),"Online");
                if(statusId > 0){
                    // Order matters: the shared list is reloaded first, so the rebuild sees the
                    // new playlist, and the old rows are removed because loadPlaylists only
                    // appends.
                    AppUtils.loadPlaylists(getActivity().getApplicationContext());
                    if (playlistLayout != null && playlistLayout.getChildCount() > 0) {
                        playlistLayout.removeAllViews();
                    }
                    loadPlaylists(playlistLayout);
                } else {
                    String exitMessage = getResources().getString(R.string.playlist_exists_message);
                    AppUtils.showAlertDialog(getActivity(),exitMessage,false);
                }

            }
        });
        playlistDialog.show();
    }

    /**
     * Appends rows without clearing the container; a null or empty list adds nothing, and null
     * entries are skipped.
     */
    private void loadPlaylists(LinearLayout playlistLayout){
        List<Playlist> playlists = AppUtils.getPlaylists();

        if (playlists != null && playlists.size() > 0) {
            for (int i = 0; i < playlists.size(); i++) {

                Playlist playlist =playlists.get(i);

                if (playlist != null) {

                    RelativeLayout playlistLayout1 = (RelativeLayout) View.inflate(getActivity(),
                            R.layout.custom_playlist_item_layout, null);
                    // The id is stored as a boxed Long so the click handler can unbox it with a
                    // (Long) cast. For example, id 7 becomes the cache string "7", which the
                    // details page compares, ignoring case, against each song's playlist id.
                    playlistLayout1.setTag(Long.valueOf(playlist.getId()));

                    TextView playlistNameTextview = (TextView) playlistLayout1.findViewById(R.id.playlist_textview);
                    ImageView playlistImageview = (ImageView) playlistLayout1.findViewById(R.id.playlist_imageview);
                    playlistNameTextview.setText(playlist.getName());
                    // The playlist icon is tinted with the same app color used for the header
                    // text.
                    playlistImageview.setColorFilter(AppUtils.getColor());

                    playlistLayout.addView(playlistLayout1);
                    playlistLayout1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The id comes from the clicked view's tag rather than the loop
                            // variable, so each row opens its own playlist.
                            long playlistId = (Long) v.getTag();
                            if(debug)
                                Log.v(tag,"Tag : "+playlistId);
                            AppUtils.putCache("playlist_name_id", playlistId + "");
                            FragmentManager supportFragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
                            FragmentTransaction ft = supportFragmentManager.beginTransaction();
                            // clearFragments runs on the manager before PlaylistDetailsFragment is
                            // added and committed in the transaction opened above.
                            MainActivity.clearFragments(supportFragmentManager);
                            PlaylistDetailsFragment playlistDetailsFragment = new PlaylistDetailsFragment();

                            if (playlistDetailsFragment != null) {
                                ft.add(R.id.frame_container,playlistDetailsFragment,"PlaylistDetails");
                                ft.show(playlistDetailsFragment);
                                ft.commit();
                            }
                        }
                    });
                }
            }
        }
    }

}
