/*
 * Shows the songs of one playlist, chosen by the "playlist_name_id" cache entry, in a searchable
 * list. From there the user can play a song, edit its tags, remove songs in delete mode, clear the
 * playlist or delete it. setupViews builds the list by filtering AppUtils.getSongs() on that id
 * and wires the search box, the edit/done toggle and the clear/delete buttons. Tapping a row opens
 * showSongActionDialog, which writes the adapter's songs to the queue and the position to the
 * cache before swapping in the player or the tag editor. showConfirmDialog does the database
 * deletes and reloads AppUtils' shared song and playlist lists.
 */
package media.audio.mp3.music.player.fragments;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.adapter.PlaylistSearchAdapter;
import media.audio.mp3.music.player.model.SongDetail;
import media.audio.mp3.music.player.service.PlayListMusicService;
import media.audio.mp3.music.player.service.PlayMusicService;
import media.audio.mp3.music.player.service.PlayRadioService;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.database.MusicDatabase;

public class PlaylistDetailsFragment extends Fragment {


    /**
     * These three fields are static, so every instance shares them and the most recently built
     * fragment overwrites them; updateSongName reaches the adapter through them without an
     * instance.
     */
    private static SearchView searchView;
    private static ListView playlistListView ;
    /**
     * Stays null until setupViews runs; updateSongName and the query listener check for null
     * before use.
     */
    private static PlaylistSearchAdapter playlistSearchAdapter = null;
    private String tag = "FreeMusic";
    private boolean debug = AppUtils.debugMode;
    /**
     * Application context set in setupViews; the service, database and reload calls in the click
     * handlers all depend on it having been set.
     */
    private Context context = null;
    /**
     * Handed to the adapter when it is built; updateSongName later pushes newer values read from
     * the same cache key.
     */
    private String playlistSongName = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_playlist_music_search,container,false);
        setupViews(view);
        return view;
    }

    private void setupViews(View view) {

        AppUtils.recordPageView(true);
        ((MainActivity) getActivity()).setAdVisibility(false);
        context = getActivity().getApplicationContext();
        // These header views belong to the activity layout, not this fragment's view, hence
        // getActivity().findViewById; either may be absent, so both are null-checked, while the
        // page title view is not.
        ImageView musicImageview = (ImageView) getActivity().findViewById(R.id.music_imageview);
        ImageView countryImageview = (ImageView) getActivity().findViewById(R.id.country_imageview);
        if (musicImageview != null)
            musicImageview.setVisibility(View.VISIBLE);

        if (countryImageview != null)
            countryImageview.setVisibility(View.GONE);

        TextView pageNameTextview = (TextView) getActivity().findViewById(R.id.page_name_textview);
        pageNameTextview.setText(getResources().getString(R.string.playlist));

        Map<String, String> cache = AppUtils.getCache();
        // "0" remains only when the cache itself is null; a cache without the key yields null, and
        // equalsIgnoreCase(null) returns false, so no song matches and the list stays empty.
        String playlistId = "0";
        if (cache != null) {
            playlistId = cache.get("playlist_name_id");
            playlistSongName = cache.get("playlist_song_name");
            if(debug)
                Log.v(tag,"PlayList Id : "+playlistId);
        }

        playlistListView = (ListView) view.findViewById(R.id.playlist_listview);

        List<SongDetail> playlistSongsList = new ArrayList<>();

        List<SongDetail> songList = AppUtils.getSongs();
        // Keeps matching songs in their original order: for songs with playlist ids "3", "5", "3"
        // and playlistId "3", the first and third are kept; the comparison ignores case.
        if (songList != null && songList.size() > 0) {
            for (SongDetail songDetail : songList) {
                String pId = songDetail.getPlaylistId();
                if (pId.equalsIgnoreCase(playlistId)) {
                    playlistSongsList.add(songDetail);
                }
            }
        }

        playlistSearchAdapter = new PlaylistSearchAdapter(context, playlistSongsList, playlistSongName, (FragmentActivity) getActivity());
        playlistListView.setAdapter(playlistSearchAdapter);
        // The clicked position is passed on unchanged and later used as an index into
        // playlistSearchAdapter.getSongs().
        playlistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(debug)
                    Log.v(tag,"Selected Item Position : "+i);
                showSongActionDialog(i);
            }
        });

        // setIconified(false) expands the box, and requestFocusFromTouch followed by clearFocus
        // leaves it expanded but without focus; setSearchableInfo binds it to the hosting
        // activity's searchable configuration.
        searchView = (SearchView) view.findViewById(R.id.item_search_view);
        SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        searchView.clearFocus();

        // Each text change is lowercased with the default locale and handed to the adapter's
        // filter; submit is consumed and does nothing more, so filtering follows typing only.
        SearchView.OnQueryTextListener textListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                if(playlistSearchAdapter!=null)
                    playlistSearchAdapter.filter(newText.toLowerCase(Locale.getDefault()));

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        };
        searchView.setOnQueryTextListener(textListener);

        TextView cancelTextview = (TextView) view.findViewById(R.id.cancel_textview);

        cancelTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the query without submitting; this text change reaches
                // onQueryTextChange, so the filter runs again with an empty string.
                searchView.setQuery("", false);
                searchView.clearFocus();
            }
        });


       // textviewLayout holds the normal buttons: Edit hides it and shows Done, and Done reverses
       // the swap, so only one of the two is visible at a time.
       final LinearLayout textviewLayout = (LinearLayout) view.findViewById(R.id.textview_linearlayout);
        final TextView doneTextview = (TextView) view.findViewById(R.id.done_textview);
        int color = AppUtils.getColor();
        doneTextview.setTextColor(color);


        // After leaving delete mode, AppUtils.loadSongs reloads the shared song list from the
        // context.
        doneTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textviewLayout.setVisibility(View.VISIBLE);
                doneTextview.setVisibility(View.GONE);
                playlistSearchAdapter.disableDeleteMode();
                AppUtils.loadSongs(context);
            }
        });

        TextView editTextview = (TextView) view.findViewById(R.id.edit_textview);
        editTextview.setTextColor(color);

        editTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textviewLayout.setVisibility(View.GONE);
                doneTextview.setVisibility(View.VISIBLE);
                playlistSearchAdapter.enableDeleteMode();

            }
        });

        TextView clearTextview = (TextView) view.findViewById(R.id.clear_textview);
        clearTextview.setTextColor(color);
        clearTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getChildCount counts the row views currently attached to the list, so an empty
                // list, or one filtered down to nothing, opens no dialog.
                if(playlistListView.getChildCount() > 0){
                    String message = getResources().getString(R.string.clear_playlist_alert);
                    // true selects the clear-songs branch of showConfirmDialog; the Delete button
                    // passes false for the delete-playlist branch.
                    showConfirmDialog(message,true);
                }
            }
        });

        TextView deleteTextview = (TextView) view.findViewById(R.id.delete_textview);
        deleteTextview.setTextColor(color);
        deleteTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = getResources().getString(R.string.delete_playlist_alert);
                showConfirmDialog(message,false);
            }
        });

    }

    /**
     * position indexes the adapter's song list; outside touches don't close the dialog, so it ends
     * only through one of its three buttons.
     */
    private void showSongActionDialog(final int position){
        final Dialog songActionDialog = new Dialog(getActivity());
        songActionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        songActionDialog.setContentView(R.layout.custom_song_action_dialog);
        songActionDialog.setCanceledOnTouchOutside(false);
        songActionDialog.show();
        Button playSongButton = (Button) songActionDialog.findViewById(R.id.play_song_button);
        Button editTagButton = (Button) songActionDialog.findViewById(R.id.edit_tag_button);
        Button cancelButton = (Button) songActionDialog.findViewById(R.id.cancel_button);

        // First releases and stops the music, radio and playlist services, so no earlier playback
        // keeps running. Only then does it queue the adapter's songs, record the position, title
        // and source "CustomPlayList", set the playlist-playing flag and show
        // PlayListPlayerFragment.
        playSongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                songActionDialog.dismiss();
                PlayMusicService.releasePlayer();
                context.stopService(new Intent(context, PlayMusicService.class));
                PlayRadioService.releasePlayer();
                context.stopService(new Intent(context, PlayRadioService.class));
                PlayListMusicService.stopPlayback();
                context.stopService(new Intent(context, PlayListMusicService.class));

                // The queue is exactly the adapter's current list, so position 2 selects its third
                // song, whose title is stored under "playlist_song_name".
                List<SongDetail> songDetailList =playlistSearchAdapter.getSongs();

                AppUtils.setQueue(songDetailList);

                FragmentManager supportFragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
                FragmentTransaction ft = supportFragmentManager.beginTransaction();

                AppUtils.putCache("playlist_song_position",position+"");
                AppUtils.putCache("playlist_song_name",songDetailList.get(position).getTitle()+"");
                AppUtils.putCache("from_playlist","CustomPlayList");
                AppUtils.setMusicPlaying(false);
                AppUtils.setPlaylistPlaying(true);
                AppUtils.setRadioPlaying(false);

                // clearFragments runs on the manager before the new fragment is added and
                // committed in the transaction opened above.
                MainActivity.clearFragments(supportFragmentManager);
                PlayListPlayerFragment playPlayListFragment = new PlayListPlayerFragment();

                if(playPlayListFragment!=null){
                    ft.add(R.id.frame_container,playPlayListFragment,"PlayPlayList");
                    ft.show(playPlayListFragment);
                    ft.commit();
                }

            }
        });

        // Queues the songs and stores the position like Play, and marks "from_edittag" as
        // "PlaylistDetails", but leaves playback and the playing flags untouched.
        editTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                songActionDialog.dismiss();
                List<SongDetail> songDetailList =playlistSearchAdapter.getSongs();

                AppUtils.setQueue(songDetailList);

                FragmentManager supportFragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
                FragmentTransaction ft = supportFragmentManager.beginTransaction();

                AppUtils.putCache("playlist_song_position",position+"");
                AppUtils.putCache("from_edittag","PlaylistDetails");

                MainActivity.clearFragments(supportFragmentManager);
                PlaylistTagEditFragment playlistTagEditFragment = new PlaylistTagEditFragment();

                if(playlistTagEditFragment!=null){
                    ft.add(R.id.frame_container,playlistTagEditFragment,"EditTag");
                    ft.show(playlistTagEditFragment);
                    ft.commit();
                }
            }
        });



        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                songActionDialog.dismiss();
            }
        });

        songActionDialog.show();

    }

    /**
     * Static, so it can be called without a fragment instance; it does nothing until an adapter
     * exists or while the cache is null, and otherwise forwards the current "playlist_song_name"
     * entry to the adapter.
     */
    public static void updateSongName(){
        if (playlistSearchAdapter != null) {
            Map<String, String> cache = AppUtils.getCache();
            if (cache != null) {
                String songName = cache.get("playlist_song_name");
                playlistSearchAdapter.setPlayingTitle(songName);
            }
        }

    }

    /**
     * songFlag true clears the current playlist's songs and stays on this page; false deletes the
     * playlist with its songs and returns to PlaylistFragment. No just closes the dialog.
     */
    public void showConfirmDialog(String alertMessage,final boolean songFlag) {

        final Dialog alertDialog = new Dialog(getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.custom_option_alert_dialog);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        TextView messageTextview = (TextView) alertDialog.findViewById(R.id.alert_message_textview);
        Button yesButton = (Button) alertDialog.findViewById(R.id.yes_button);
        Button noButton = (Button) alertDialog.findViewById(R.id.no_button);

        messageTextview.setText(alertMessage);


        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The playlist id is read from the cache again at confirmation time rather than
                // taken from setupViews.
                if(songFlag){
                    Map<String,String> cache = AppUtils.getCache();
                    if(cache!=null){
                        String playlistId = cache.get("playlist_name_id");
                        if(debug)
                            Log.v(tag,"PlayList Id : "+playlistId);

                        MusicDatabase.deleteSongsByPlaylist(playlistId,context);

                        // This scan runs before AppUtils.loadSongs, so it sees the song list as
                        // loaded before the delete. The first song found in this playlist stops
                        // playlist playback and ends the loop, whichever playlist is playing.
                        List<SongDetail> songList = AppUtils.getSongs();
                        if(songList!=null && songList.size()>0){
                            for(SongDetail songDetail : songList){
                                String pId = songDetail.getPlaylistId();
                                if(playlistId.equalsIgnoreCase(pId)){
                                    PlayListMusicService.stopPlayback();
                                    context.stopService(new Intent(context, PlayListMusicService.class));
                                    break;
                                }
                            }
                         }
                    }

                    // Outside the cache check, so the visible list empties even when the cache is
                    // null.
                    playlistSearchAdapter.clearSongs();
                    AppUtils.loadSongs(context);
                } else {

                    Map<String,String> cache = AppUtils.getCache();
                    if(cache!=null){
                        String playlistId = cache.get("playlist_name_id");
                        if(debug)
                            Log.v(tag,"PlayList Id : "+playlistId);
                        MusicDatabase.deleteSongsByPlaylist(playlistId,context);
                        // The playlist's songs are deleted before the playlist row itself.
                        MusicDatabase.deletePlaylist(playlistId,context);

                        List<SongDetail> songList = AppUtils.getSongs();
                        if(songList!=null && songList.size()>0){
                            for(SongDetail songDetail : songList){
                                String pId = songDetail.getPlaylistId();
                                if(playlistId.equalsIgnoreCase(pId)){
                                    PlayListMusicService.stopPlayback();
                                    context.stopService(new Intent(context, PlayListMusicService.class));
                                    break;
                                }
                            }
                        }
                    }
                    // Both lists are reloaded before navigating, because PlaylistFragment builds
                    // its rows from AppUtils.getPlaylists().
                    playlistSearchAdapter.clearSongs();
                    AppUtils.loadSongs(context);
                    AppUtils.loadPlaylists(context);

                    //go to playlist page
                    FragmentManager supportFragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
                    FragmentTransaction ft = supportFragmentManager.beginTransaction();


                    MainActivity.clearFragments(supportFragmentManager);
                    PlaylistFragment playlistFragment = new PlaylistFragment();

                    if (playlistFragment != null) {
                        ft.add(R.id.frame_container,playlistFragment,"MusicPlaylist");
                        ft.show(playlistFragment);
                        ft.commit();
                    }

                }

                // Runs after either branch; in the delete branch the transaction to
                // PlaylistFragment has already been committed.
                alertDialog.dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

}
