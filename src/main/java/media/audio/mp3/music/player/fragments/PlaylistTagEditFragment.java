/*
 * Edits the tags of songs in the AppUtils queue. It starts at the index cached as
 * "playlist_song_position", fills six edit fields and the header title from that song, and lets
 * Next and Prev step through the queue. Save compares the fields with the song's stored values. If
 * any differ, it writes them with MusicDatabase.updateSong, copies them into the queue entry on
 * success, reloads AppUtils' songs and goes back to a list page. The field position is shared by
 * the three click handlers and chooses which queue entry they act on.
 */
package media.audio.mp3.music.player.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.database.MusicDatabase;
import media.audio.mp3.music.player.model.SongDetail;

/**
 * This file represents the Playlist Song Tag edit Class
 */
public class PlaylistTagEditFragment extends Fragment {

    private EditText titleEdit = null, artistEdit = null, albumEdit=null,
            genreEdit=null, trackEdit=null, yearEdit = null;
    private TextView pageTitle=null;
    private ImageView coverImage=null;
    private Context context=null;
    /**
     * Index into the queue. It starts at 0 or at the cached value, and Next and Prev keep it
     * between 0 and the last index.
     */
    private int position = 0;

    // creates the fragment's view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist_edit_tag, parent, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Initialize view elements
     */
    private void initViews(View rootView){
        AppUtils.recordPageView(true);
        MainActivity activity = ((MainActivity) getActivity());
        activity.setAdVisibility(false);
        this.context=getActivity().getApplicationContext();

        ImageView countryImage = (ImageView) getActivity().findViewById(R.id.country_imageview);
        // The music icon is shown and the country flag hidden, the opposite of the Genres page
        // header.
        AppUtils.getMusicIcon().setVisibility(View.VISIBLE);
        if(countryImage!=null)
            countryImage.setVisibility(View.GONE);

        // The activity's header title, which fillFields sets to the song title.
        this.pageTitle=(TextView) getActivity().findViewById(R.id.page_name_textview);

        this.titleEdit=(EditText) rootView.findViewById(R.id.song_title_edittext);
        this.artistEdit=(EditText) rootView.findViewById(R.id.song_artist_edittext);
        this.albumEdit=(EditText) rootView.findViewById(R.id.song_album_edittext);

        this.genreEdit=(EditText) rootView.findViewById(R.id.song_genre_edittext);
        this.trackEdit=(EditText) rootView.findViewById(R.id.song_track_edittext);
        this.yearEdit=(EditText) rootView.findViewById(R.id.song_year_edittext);

        this.coverImage=(ImageView) rootView.findViewById(R.id.song_imageview);

        Map<String, String> cache = AppUtils.getCache();
        if (cache != null) {
            // The index is cached as text. The literal "null" is treated as absent, and position
            // then stays 0.
            String pos=cache.get("playlist_song_position");
            if(pos!=null&&!pos.equals("null"))
                position=Integer.parseInt(pos);
        }

        // Read once here. All three handlers use this same list, so Next, Prev and Save act on the
        // queue as it was when the page opened.
        final List<SongDetail> songs= AppUtils.getQueue();
        if(songs!=null && songs.size()>0){
            SongDetail song=songs.get(position);
            fillFields(song);
        }
        //show the next song
        TextView nextTxt=(TextView)rootView.findViewById(R.id.next_textview);
        nextTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next stops at the last index. With 3 songs at position 2, nothing changes.
                if(songs!=null && position<songs.size()-1) {
                    position++;
                    if(songs!=null && songs.size()>0){
                        SongDetail song=songs.get(position);
                        fillFields(song);
                    }
                }
            }
        });

        //show the previous song
        TextView prevTxt=(TextView)rootView.findViewById(R.id.prev_textview);
        prevTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prev stops at index 0.
                if(position>0) {
                    position--;
                    if(songs!=null && songs.size()>0){
                        SongDetail song=songs.get(position);
                        fillFields(song);
                    }
                }
            }
        });

        TextView saveTxt=(TextView)rootView.findViewById(R.id.save_textview);
        saveTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the fields against the song at the current position.
                if(songs!=null && songs.size()>0){
                    SongDetail song=songs.get(position);
                    saveSong(song);
                }
            }
        });
    }

    /**
     * Null values and the literal "null" empty their field (and the page title), so nothing keeps
     * the text of the song shown before.
     */
    private void fillFields(SongDetail song){
        String title=song.getTitle();
        if(title!=null&&!title.equals("null")) {
            this.pageTitle.setText(title);
            this.titleEdit.setText(title);
        } else {
            this.pageTitle.setText("");
            this.titleEdit.setText("");
        }
        String artist=song.getArtist();
        if(artist!=null&&!artist.equals("null")) {
            this.artistEdit.setText(artist);
        } else {
            this.artistEdit.setText("");
        }
        String album=song.getAlbum();
        if(album!=null&&!album.equals("null")) {
            this.albumEdit.setText(album);
        } else {
            this.albumEdit.setText("");
        }
        String genre=song.getGenre();
        if(genre!=null&&!genre.equals("null")) {
            this.genreEdit.setText(genre);
        } else {
            this.genreEdit.setText("");
        }
        String track=song.getTrackType();
        if(track!=null&&!track.equals("null")) {
            this.trackEdit.setText(track);
        } else {
            this.trackEdit.setText("");
        }
        String year=song.getYear();
        if(year!=null&&!year.equals("null")) {
            this.yearEdit.setText(year);
        } else {
            this.yearEdit.setText("");
        }
    }

    /**
     * Field text is compared with the stored values. A stored null or "null" shows as an empty
     * field, and "" equals neither, so such a song always goes to the database update.
     */
    private void saveSong(SongDetail song){
        String title=this.titleEdit.getText().toString();
        String artist=this.artistEdit.getText().toString();
        String album=this.albumEdit.getText().toString();
        String genre=this.genreEdit.getText().toString();
        String track=this.trackEdit.getText().toString();
        String year=this.yearEdit.getText().toString();

        String TITLE=song.getTitle();
        String ARTIST=song.getArtist();
        String ALBUM=song.getAlbum();
        String GENRE=song.getGenre();
        String TRACK=song.getTrackType();
        String YEAR=song.getYear();
        // The song id selects the row that updateSong changes. It is not shown in any field.
        String ID=song.getSongId();

        if(title.equals(TITLE)&&artist.equals(ARTIST)
                &&album.equals(ALBUM)&&genre.equals(GENRE)
                &&track.equals(TRACK)&&year.equals(YEAR)) {
            Toast.makeText(getActivity(), "Nothing to update", Toast.LENGTH_LONG).show();
        }
        else {
            // Only a result above zero counts as success. Otherwise the page stays as it is, with
            // no message.
            int i = MusicDatabase.updateSong(ID, title, artist,album, genre, track, year, context);
            if (i > 0) {
                // The queue entry gets the saved values, so a later save compares against them.
                song.setTitle(title);
                song.setArtist(artist);
                song.setAlbum(album);
                song.setGenre(genre);
                song.setTrackType(track);
                song.setYear(year);
                // The details page is rebuilt from AppUtils.getSongs(), which after Done (or for
                // the same song in another playlist) holds other copies than the queue: reload it.
                AppUtils.loadSongs(context);

                returnToList();
            }
        }
    }

    /**
     * The cache key "from_edittag" chooses the page: "PlaylistDetails", in any case, opens
     * PlaylistDetailsFragment, and no value opens PlaylistFragment. Any other value, or no cache
     * at all, adds no new fragment after clearFragments.
     */
    private void returnToList(){
        FragmentManager manager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        manager.findFragmentByTag("PlaylistDetails");
        MainActivity.clearFragments(manager);

        Map<String,String> cache=AppUtils.getCache();
        if(cache!=null) {
            String previousFragment = cache.get("from_edittag");
            if (previousFragment != null) {
                if (previousFragment.equalsIgnoreCase("PlaylistDetails")) {
                    PlaylistDetailsFragment fragment = new PlaylistDetailsFragment();
                    if (fragment != null) {
                        transaction.add(R.id.frame_container, fragment, "PlaylistDetails");
                        transaction.show(fragment);
                        transaction.commit();
                    }
                }
            } else {
                PlaylistFragment fragment = new PlaylistFragment();
                if (fragment != null) {
                    transaction.add(R.id.frame_container, fragment, "MusicPlaylist");
                    transaction.show(fragment);
                    transaction.commit();
                }
            }
        }
    }
}
