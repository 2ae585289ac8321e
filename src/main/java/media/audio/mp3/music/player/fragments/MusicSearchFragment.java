/*
 * Runs a song search screen. A submitted query is URL-encoded and sent by Volley to the URL that
 * AppUtils.getSearchUrl builds. A JSON array reply becomes Song objects, which are sorted by
 * playback count and shown as one row each. A "success" object reply with a bracketed query leads
 * to up to two shorter follow-up searches. Tapping a row stops the three playback services, saves
 * the list, position and query through AppUtils, and opens MusicPlayerFragment. A separate chain
 * of dialogs (confirm, playlist picker, create playlist) writes the song or a new playlist through
 * MusicDatabase. The callbacks share state through the fields: songs, searchQuery, loadingDialog,
 * folderListLayout and addToPlaylistDialog.
 */
package media.audio.mp3.music.player.fragments;

import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.database.LoadingDialog;
import media.audio.mp3.music.player.database.MusicDatabase;
import media.audio.mp3.music.player.model.Playlist;
import media.audio.mp3.music.player.model.Song;
import media.audio.mp3.music.player.service.PlayListMusicService;
import media.audio.mp3.music.player.service.PlayMusicService;
import media.audio.mp3.music.player.service.PlayRadioService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose fields are shared between the search callbacks, the row click handlers and the
 * playlist dialogs. Volley delivers responses on the main thread by default, so all of them run on
 * the UI thread.
 */
public class MusicSearchFragment extends Fragment {

    // Initialize Variables
    private LinearLayout songListLayout;
    /**
     * Each row stores its index in this list as a tag and as a view id, so the list order must
     * match the rows on screen. A search replaces it only when its reply lists songs, just before
     * the rows are rebuilt.
     */
    private List<Song> songs = null;
    /**
     * Application context, set in setupViews before any search can start. Stopping services,
     * database calls and toasts use it instead of the activity.
     */
    private Context appContext;
    private String logTag = "FreeMusic";
    /**
     * Read once when the fragment object is created, so changing AppUtils.debugMode later has no
     * effect on this instance.
     */
    private boolean debugEnabled = AppUtils.debugMode;
    /**
     * Shared by a search and its follow-up searches: searchSongs creates it only while it is null,
     * so a retry reuses the dialog that is already showing. Each path that ends a search dismisses
     * it and sets it back to null so the next query opens a fresh one.
     */
    private LoadingDialog loadingDialog;
    /**
     * The query as the user submitted it, not the shortened retry text. Every follow-up search is
     * cut from this value, and row taps save it under "search_song".
     */
    private String searchQuery = null;
    /**
     * Row index restored from the "position" cache entry; -1 means no row is highlighted.
     */
    private int playingIndex = -1;
    /**
     * Title restored from the "play_song" cache entry. A row is highlighted only when its title
     * equals this, as well as its index matching playingIndex.
     */
    private String playingSongTitle = null;
    /**
     * The current playlist picker. Folder rows read it when clicked so the result dialog can close
     * it after a successful insert.
     */
    private Dialog addToPlaylistDialog = null;
    /**
     * Row container inside the current picker dialog. It is reassigned each time the picker opens,
     * and both addFolderRow and clearFolderHighlight work on whichever picker is newest.
     */
    private LinearLayout folderListLayout = null;
    /**
     * These flags limit the follow-up searches to one before-bracket search and then one more.
     * Each submitted query sets them back to false.
     */
    private boolean bracketSearchDone = false;
    private boolean quotedSearchDone = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_music_search, container, false);
        setupViews(rootView);
        return rootView;
    }

    /**
     * Wires the search view and the cancel link, then restores the last query from the AppUtils
     * cache. Restoring uses setQuery(..., true), which submits and so runs the listener below, so
     * this screen repeats its previous search when it is shown again.
     */
    private void setupViews(View rootView) {
        AppUtils.recordPageView(true);
        // Must be assigned before setQuery at the end of this method, because submitting there can
        // start searchSongs, which uses appContext.
        appContext = getActivity().getApplicationContext();
        ((MainActivity) getActivity()).setAdVisibility(false);

        // Set Action Bar Visibility
        ImageView musicImageView = (ImageView) getActivity().findViewById(R.id.music_imageview);
        ImageView countryImageView = (ImageView) getActivity().findViewById(R.id.country_imageview);
        // These icons belong to the activity's action bar layout, not this fragment's view, so
        // either may be absent.
        if (musicImageView != null) {
            musicImageView.setVisibility(View.VISIBLE);
        }
        if (countryImageView != null) {
            countryImageView.setVisibility(View.GONE);
        }

        // Get Controls
        songListLayout = (LinearLayout) rootView.findViewById(R.id.song_list_linearlayout);
        TextView actionBarTitleTextView = (TextView) getActivity().findViewById(R.id.page_name_textview);
        actionBarTitleTextView.setText(getResources().getString(R.string.search));
        final SearchView searchView = (SearchView) rootView.findViewById(R.id.item_search_view);
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        // Uses the hosting activity's searchable configuration, so the search view follows
        // whatever that activity declares.
        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
        searchView.setSearchableInfo(info);

        // Set Listeners
        searchView.setFocusable(true);
        // Expands the view at once so the text field is shown without the user first tapping the
        // search icon.
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (debugEnabled) {
                    Log.v(logTag, "on query submit: " + query);
                }
                // Stored before searching because the response handler builds its retry strings
                // from this field, not from its own argument.
                searchQuery = query;
                // A new submission starts the retry sequence over; without this reset a second
                // query would skip its follow-up searches.
                bracketSearchDone = false;
                quotedSearchDone = false;
                searchSongs(query);
                // Removing focus from the field after submitting lets the soft keyboard go away
                // while results load.
                searchView.clearFocus();
                // Returning true marks the submit as handled, so the SearchView does not launch
                // its default search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // No live search while typing; only a submit starts a request.
                return false;
            }
        });
        // The cache may be null. A missing "search_song" key leaves searchString null, which the
        // check below skips.
        Map<String, String> infoMap = AppUtils.getCache();
        String searchString = "";
        if (infoMap != null) {
            searchString = infoMap.get("search_song");
            if (infoMap.get("position") != null) {
                // parseInt throws NumberFormatException if the cached position is not a plain
                // integer.
                playingIndex = Integer.parseInt(infoMap.get("position"));
                playingSongTitle = infoMap.get("play_song");
            }

        }
        if (searchString != null) {
            searchView.setQuery(searchString, true);
        }
        // Clears the text without submitting; the current rows and songs list stay as they are.
        TextView searchTextView = (TextView) rootView.findViewById(R.id.cancel_textview);
        searchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setQuery("", false);
            }
        });

    }

    /**
     * Starts one asynchronous GET for the given text. The response listener may call this method
     * again with a shorter string. Those nested calls reuse the open loading dialog and still read
     * the fields searchQuery, bracketSearchDone and quotedSearchDone, so they stay within the two
     * follow-up searches that the flags allow.
     */
    private void searchSongs(String query) {
        String messageString = getResources().getString(R.string.loadig_data);
        // Only the first call of a search creates the dialog; a retry finds it non-null and adds
        // no second dialog.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity(), messageString);
            loadingDialog.show();
        }
        // A new list for each call, captured by this call's listener, so a reply never mixes with
        // the results of an earlier request.
        final List<Song> foundSongs = new ArrayList<>();
        try {
            // Java guarantees UTF-8 support, so the catch at the end of this method does not run
            // for this encoding.
            String encodedString = URLEncoder.encode(query, "UTF-8");
            String searchUrl = AppUtils.getSearchUrl(encodedString, 1);
            if (debugEnabled) {
                Log.v(logTag, "Search Image Url : " + searchUrl);
            }
            RequestQueue requestQueue;
            if (URLUtil.isValidUrl(searchUrl)) {
                // Each call makes its own request queue with Volley.newRequestQueue.
                requestQueue = Volley.newRequestQueue(getActivity());
                StringRequest searchRequest = new StringRequest(Request.Method.GET, searchUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String responseString) {
                                if (debugEnabled) {
                                    Log.v(logTag, "Top 100 Itunes Response: " + responseString);
                                }
                                JSONArray jsonArray;
                                // An object body containing "success" (the no-results answer) is
                                // not read as a track array. Instead the query is retried in
                                // simpler forms, as long as it has both "(" and ")".
                                if (responseString.trim().startsWith("{") && responseString.contains("success")) {
                                    if (searchQuery.contains("(") && searchQuery.contains(")")) {
                                        // Both indexes are first occurrences. With "Song Name
                                        // (Remix)": bracketIndex 10, closeBracketIndex 16, and
                                        // beforeBracketString is "Song Name " with its trailing
                                        // space.
                                        int bracketIndex = searchQuery.indexOf("(");
                                        int closeBracketIndex = searchQuery.indexOf(")");
                                        String beforeBracketString = searchQuery.substring(0, bracketIndex);
                                        if (debugEnabled) {
                                            Log.v(logTag, "Before Bracket String: " + beforeBracketString);
                                        }
                                        // The flag is set right after the call because searchSongs
                                        // only queues the request; its reply arrives later, by
                                        // which time the flag is already true and the next
                                        // no-result reply goes to the second branch.
                                        if (!bracketSearchDone) {
                                            searchSongs(beforeBracketString);
                                            bracketSearchDone = true;
                                        } else if (!quotedSearchDone) {
                                            // indexOf and lastIndexOf differ only when there are
                                            // at least two quote marks; with none, both are -1.
                                            // E.g. 'A "Hit" (Live)': indexes 2 and 6, giving
                                            // "Hit".
                                            if (searchQuery.indexOf("\"") != searchQuery.lastIndexOf("\"")) {
                                                int quotedStartIndex = searchQuery.indexOf("\"");
                                                int quotedEndIndex = searchQuery.lastIndexOf("\"");
                                                String quatString = searchQuery.substring(quotedStartIndex + 1, quotedEndIndex);
                                                if (debugEnabled) {
                                                    Log.v(logTag, "Quat String: " + quatString);
                                                }
                                                searchSongs(quatString);
                                                quotedSearchDone = true;
                                            } else if (searchQuery.contains("feat.")) {
                                                int featIndex = searchQuery.indexOf("feat.");
                                                // The +5 skips the five characters of "feat.". E.g.
                                                // "Hello (feat. Band)": featIndex 7, start 12, close
                                                // 17, giving " Band" with its leading space. With no
                                                // ")" after "feat." the text runs to the end.
                                                int featEndIndex = searchQuery.indexOf(")", featIndex);
                                                String featString = searchQuery.substring(featIndex + 5, featEndIndex != -1 ? featEndIndex : searchQuery.length());
                                                if (debugEnabled) {
                                                    Log.v(logTag, "Feat String: " + featString);
                                                }
                                                searchSongs(featString);
                                                quotedSearchDone = true;
                                            } else {
                                                // E.g. "Hello (Live)": bracketIndex 6,
                                                // closeBracketIndex 11, substring(7, 11) gives
                                                // "Live".
                                                String insideBracketString = searchQuery.substring(bracketIndex + 1, closeBracketIndex);
                                                if (debugEnabled) {
                                                    Log.v(logTag, "Inside Bracket String: " + insideBracketString);
                                                }
                                                searchSongs(insideBracketString);
                                                quotedSearchDone = true;
                                            }
                                        } else {
                                            // A third no-result reply ends the chain: the dialog
                                            // closes with no message and the previous rows stay.
                                            if (loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                                loadingDialog = null;
                                            }
                                        }
                                    } else {
                                        // A query without both brackets gets no retry; the dialog
                                        // just closes and the screen keeps its earlier results.
                                        if (loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                            loadingDialog = null;
                                        }
                                    }
                                } else {
                                    try {
                                        // Any other body must be a JSON array of track objects. If
                                        // it doesn't parse, the catch below only closes the
                                        // dialog, and the screen keeps its previous rows and songs.
                                        jsonArray = new JSONArray(responseString);
                                        if (jsonArray != null) {
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                // getJSONObject throws if an element is not an
                                                // object, and that sends the whole reply to the
                                                // catch, discarding songs parsed so far.
                                                JSONObject eachObject = jsonArray.getJSONObject(i);
                                                if (eachObject != null) {
                                                    // Each missing field falls back to "" or 0, so a
                                                    // track still becomes a Song with partial data.
                                                    String id = "";
                                                    if (eachObject.has("id")) {
                                                        id = eachObject.getString("id");
                                                    }
                                                    String title = "";
                                                    if (eachObject.has("title")) {
                                                        title = eachObject.getString("title");
                                                    }
                                                    String user = "";
                                                    if (eachObject.has("user")) {
                                                        // A "user" value that is not an object, or one
                                                        // without "username", makes these getters throw,
                                                        // which drops the entire reply rather than only this
                                                        // track.
                                                        JSONObject userObject = eachObject.getJSONObject("user");
                                                        if (userObject != null) {
                                                            user = userObject.getString("username");
                                                        }
                                                    }
                                                    int duration = 0;
                                                    if (eachObject.has("duration")) {
                                                        // org.json's getInt also accepts numeric strings;
                                                        // any other value throws JSONException.
                                                        duration = eachObject.getInt("duration");
                                                    }
                                                    int favoritingsCount = 0;
                                                    if (eachObject.has("favoritings_count")) {
                                                        favoritingsCount = eachObject.getInt("favoritings_count");
                                                    }
                                                    int playbackCount = 0;
                                                    if (eachObject.has("playback_count")) {
                                                        playbackCount = eachObject.getInt("playback_count");
                                                    }
                                                    String streamUrl = "";
                                                    if (eachObject.has("stream_url")) {
                                                        streamUrl = eachObject.getString("stream_url");
                                                    }
                                                    String genre = "";
                                                    if (eachObject.has("genre")) {
                                                        genre = eachObject.getString("genre");
                                                    }
                                                    String trackType = "";
                                                    if (eachObject.has("track_type")) {
                                                        trackType = eachObject.getString("track_type");
                                                    }
                                                    String releaseYear = "";
                                                    if (eachObject.has("release_year")) {
                                                        releaseYear = eachObject.getString("release_year");
                                                    }
                                                    // Argument order must match the Song constructor:
                                                    // id, title, user, duration, favoritings, playbacks,
                                                    // stream URL, genre, track type, release year.
                                                    Song song = new Song(id, title, user, duration, favoritingsCount, playbackCount, streamUrl, genre, trackType, releaseYear);
                                                    foundSongs.add(song);
                                                }
                                            }
                                            if (foundSongs.size() > 0) {
                                                if (debugEnabled) {
                                                    Log.v(logTag, "Song List Size : " + foundSongs.size());
                                                }

                                                // Sort by play count, highest first
                                                Collections.sort(foundSongs, new Comparator() {
                                                    @Override
                                                    public int compare(Object object1, Object object2) {
                                                        return compareSongs((Song) object1, (Song) object2);
                                                    }

                                                    public int compareSongs(Song song1, Song song2) {
                                                        return song2.getPlaybackCount() - song1.getPlaybackCount();
                                                    }
                                                });

                                                // Show Song List
                                                songs = foundSongs;
                                                showSongList();
                                            } else {
                                                // An empty array is reported as a server error. The
                                                // toast is skipped when getActivity() returns null or isAdded() is
                                                // false.
                                                if (getActivity() != null) {
                                                    if (isAdded()) {
                                                        Toast.makeText(appContext, getResources().getString(R.string.server_error_message), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }
                                            // Reached after both a filled and an empty array, so
                                            // the dialog closes either way.
                                            if (loadingDialog != null) {
                                                if (loadingDialog.isShowing()) {
                                                    loadingDialog.dismiss();
                                                    loadingDialog = null;
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        if (loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                            loadingDialog = null;
                                        }
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failure, after the retry policy below runs out: close
                        // the loading dialog and show the message AppUtils derives from the error.
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        String errorMessage = AppUtils.getErrorMessage(error, (FragmentActivity) getActivity());
                        AppUtils.showAlertDialog(getActivity(), errorMessage, false);
                    }
                });
                // Volley's DefaultRetryPolicy takes a timeout of 50000 ms, one retry and a
                // multiplier of 1.0. The retry's timeout grows by timeout × multiplier to 100000
                // ms, so a silent server can hold the dialog for about 150 seconds before the
                // error listener runs.
                searchRequest.setRetryPolicy(new DefaultRetryPolicy(
                        50000,
                        1,
                        1.0f));
                requestQueue.add(searchRequest);
            } else {
                AppUtils.showAlertDialog(getActivity(), getString(R.string.server_error_message), false);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every row from songs. Each row's position is stored on its image (tag) and on its
     * row layout (view id), and the click handlers use them to index back into songs.
     */
    private void showSongList() {
        if (songs != null) {
            // Old rows are removed first so a new result set replaces the previous one instead of
            // being added below it.
            songListLayout.removeAllViews();
            // One tint color for all rows, read once per rebuild.
            int selectedColor = AppUtils.getColor();
            for (int i = 0; i < songs.size(); i++) {
                final Song song = songs.get(i);
                RelativeLayout songDetailRelativeLayout = (RelativeLayout) View.inflate(getActivity(), R.layout.custom_music_search_listview_row, null);
                ImageView singerImageView = (ImageView) songDetailRelativeLayout.findViewById(R.id.song_imageview);
                TextView durationTextView = (TextView) songDetailRelativeLayout.findViewById(R.id.song_duration_textview);
                final ImageView addPlaylistImageView = (ImageView) songDetailRelativeLayout.findViewById(R.id.add_playlist_imageview);
                addPlaylistImageView.setVisibility(View.VISIBLE);
                final ImageView playMusicImageView = (ImageView) songDetailRelativeLayout.findViewById(R.id.play_music_imageview);
                TextView songTitleTextView = (TextView) songDetailRelativeLayout.findViewById(R.id.song_title_textview);
                TextView songUserTextView = (TextView) songDetailRelativeLayout.findViewById(R.id.song_user_textview);
                ImageView song_like_imageview = (ImageView) songDetailRelativeLayout.findViewById(R.id.song_like_imageview);
                TextView song_like_count_textview = (TextView) songDetailRelativeLayout.findViewById(R.id.song_like_count_textview);
                ImageView song_play_imageview = (ImageView) songDetailRelativeLayout.findViewById(R.id.song_play_imageview);
                TextView song_play_count_textview = (TextView) songDetailRelativeLayout.findViewById(R.id.song_play_count_textview);
                RelativeLayout songDetailRow = (RelativeLayout) songDetailRelativeLayout.findViewById(R.id.song_detail_relativelayout);
                // The same index i goes into two places: the tag on the image and the add button,
                // and the view id on the row. The three click listeners read it back from there.
                singerImageView.setTag(i);
                songDetailRow.setId(i);
                addPlaylistImageView.setTag(i);
                // A null entry keeps the layout's default text and tint but still gets click
                // handlers.
                if (song != null) {
                    String playingTime = AppUtils.formatDuration(song.getDuration());
                    durationTextView.setText(playingTime);
                    songTitleTextView.setText(song.getTitle());
                    // The track id is kept as a tag on the user name view; nothing in this file
                    // reads it back.
                    songUserTextView.setTag(song.getId());
                    songUserTextView.setText(song.getUser());
                    song_like_count_textview.setText("" + song.getFavoritingsCount());
                    song_play_count_textview.setText("" + song.getPlaybackCount());

                    // Three conditions must all hold for the highlight: a cached position exists,
                    // it equals this row, and the cached title equals this song's title. E.g.
                    // cached position 3 with title "X" marks only row 3, and only if that row is
                    // "X", so a different result list does not mark an unrelated song.
                    if (playingIndex != -1) {
                        if (i == playingIndex) {
                            if (playingSongTitle != null) {
                                if (playingSongTitle.equals(song.getTitle())) {
                                    // The highlighted row turns the icons white on the theme
                                    // color; every other branch instead tints them with the theme
                                    // color on the default background.
                                    songDetailRelativeLayout.setBackgroundColor(selectedColor);
                                    song_like_imageview.setColorFilter(Color.WHITE);
                                    song_play_imageview.setColorFilter(Color.WHITE);
                                    songUserTextView.setTextColor(Color.WHITE);
                                    addPlaylistImageView.setColorFilter(Color.WHITE);
                                    // The animated "playing" icon is shown only while
                                    // AppUtils.isMusicPlaying() is true. The row click handlers set it
                                    // to true before opening the player.
                                    if (AppUtils.isMusicPlaying()) {
                                        playMusicImageView.setVisibility(View.VISIBLE);
                                        playMusicImageView.setImageResource(R.drawable.animation);
                                        final AnimationDrawable animation = (AnimationDrawable) playMusicImageView.getDrawable();
                                        final PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
                                        // post delays the color filter and start to a later pass
                                        // of the UI thread, after this row has been added to
                                        // songListLayout at the end of the loop body.
                                        playMusicImageView.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                animation.setColorFilter(Color.WHITE, mode);
                                                animation.start();
                                            }
                                        });
                                    }
                                } else {
                                    // The three else branches below do the same thing: tint the
                                    // icons and hide the playing indicator for a row that is not
                                    // the saved song.
                                    song_like_imageview.setColorFilter(selectedColor);
                                    song_play_imageview.setColorFilter(selectedColor);
                                    playMusicImageView.setVisibility(View.GONE);
                                    addPlaylistImageView.setColorFilter(selectedColor);
                                }
                            } else {
                                song_like_imageview.setColorFilter(selectedColor);
                                song_play_imageview.setColorFilter(selectedColor);
                                playMusicImageView.setVisibility(View.GONE);
                                addPlaylistImageView.setColorFilter(selectedColor);
                            }
                        } else {
                            song_like_imageview.setColorFilter(selectedColor);
                            song_play_imageview.setColorFilter(selectedColor);
                            playMusicImageView.setVisibility(View.GONE);
                            addPlaylistImageView.setColorFilter(selectedColor);
                        }
                    } else {
                        song_like_imageview.setColorFilter(selectedColor);
                        song_play_imageview.setColorFilter(selectedColor);
                        playMusicImageView.setVisibility(View.GONE);
                        addPlaylistImageView.setColorFilter(selectedColor);
                    }
                }
                addPlaylistImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag was set to the row index in showSongList. songs is replaced only
                        // just before a rebuild, so the index still points at this row's song.
                        int position = (Integer) v.getTag();
                        if (debugEnabled) {
                            Log.v(logTag, "Position : " + position);
                        }
                        Song song = songs.get(position);
                        if (song != null) {
                            showAddSongConfirm(song);
                        }
                    }
                });
                // Tapping the image and tapping the row both do the same thing; they differ only
                // in where the position comes from (tag here, view id below).
                singerImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All three playback services are released and stopped first, so the new
                        // track is not mixed with radio or playlist audio.
                        PlayMusicService.releasePlayer();
                        appContext.stopService(new Intent(appContext, PlayMusicService.class));
                        PlayRadioService.releasePlayer();
                        appContext.stopService(new Intent(appContext, PlayRadioService.class));
                        PlayListMusicService.stopPlayback();
                        appContext.stopService(new Intent(appContext, PlayListMusicService.class));
                        // Get Position
                        int position = (Integer) v.getTag();
                        if (debugEnabled) {
                            Log.v(logTag, "Position : " + position);
                        }
                        // The full sorted list goes to AppUtils, so the position saved below
                        // indexes into the same order as these rows.
                        AppUtils.setSearchSongs(songs);
                        FragmentManager fragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
                        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
                        // "position" and "search_song" are keys that setupViews reads back;
                        // "play_song", which the highlight also needs, is not written here.
                        AppUtils.putCache("position", position + "");
                        AppUtils.putCache("search_song", searchQuery);
                        // Set before the player opens, so when this screen is rebuilt the
                        // highlighted row's animated playing icon can appear.
                        AppUtils.setMusicPlaying(true);
                        AppUtils.setRadioPlaying(false);
                        // Existing fragments are cleared before the player is added under the tag
                        // "PlayMusic" in the main frame container.
                        MainActivity.clearFragments(fragmentManager);
                        MusicPlayerFragment musicPlayerFragment = new MusicPlayerFragment();
                        if (musicPlayerFragment != null) {
                            fragTransaction.add(R.id.frame_container, musicPlayerFragment, "PlayMusic");
                            fragTransaction.show(musicPlayerFragment);
                            fragTransaction.commit();
                        }
                    }
                });
                songDetailRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PlayMusicService.releasePlayer();
                        appContext.stopService(new Intent(appContext, PlayMusicService.class));
                        PlayRadioService.releasePlayer();
                        appContext.stopService(new Intent(appContext, PlayRadioService.class));
                        PlayListMusicService.stopPlayback();
                        appContext.stopService(new Intent(appContext, PlayListMusicService.class));
                        // Get Position
                        int position = v.getId();
                        if (debugEnabled) {
                            Log.v(logTag, "Position : " + position);
                        }
                        AppUtils.setSearchSongs(songs);
                        FragmentManager fragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
                        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
                        AppUtils.putCache("position", position + "");
                        AppUtils.putCache("search_song", searchQuery);
                        AppUtils.setMusicPlaying(true);
                        AppUtils.setRadioPlaying(false);
                        MainActivity.clearFragments(fragmentManager);
                        MusicPlayerFragment musicPlayerFragment = new MusicPlayerFragment();
                        if (musicPlayerFragment != null) {
                            fragTransaction.add(R.id.frame_container, musicPlayerFragment, "PlayMusic");
                            fragTransaction.show(musicPlayerFragment);
                            fragTransaction.commit();
                        }
                    }
                });
                songListLayout.addView(songDetailRelativeLayout);
            }
        }
    }

    /**
     * First dialog of the add-to-playlist chain. Confirming closes it and opens the playlist
     * picker for the same song; cancel only closes it.
     */
    private void showAddSongConfirm(final Song song) {
        final Dialog alertDialog = new Dialog(getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close it; only the two buttons do.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setContentView(R.layout.custom_add_to_playlist_alert_dialog);
        // The window width is set after setContentView so the dialog fills the screen width.
        alertDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        Button addToPlaylistButton = (Button) alertDialog.findViewById(R.id.add_to_playlist_button);
        Button cancelButton = (Button) alertDialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed before the picker opens, so only one dialog is on screen.
                alertDialog.dismiss();
                showPlaylistPicker(song);
            }
        });
        alertDialog.show();
    }

    /**
     * Builds a new picker each time and stores it, along with its row container, in fields. This
     * lets addFolderRow, clearFolderHighlight and the folder click handler reach it.
     */
    private void showPlaylistPicker(final Song song) {
        addToPlaylistDialog = new Dialog(getActivity());
        addToPlaylistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addToPlaylistDialog.setCanceledOnTouchOutside(false);
        addToPlaylistDialog.setContentView(R.layout.custom_add_to_playlist_dialog);
        addToPlaylistDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        int selectedColor = AppUtils.getColor();
        ImageView plusImageView = (ImageView) addToPlaylistDialog.findViewById(R.id.add_imageview);
        plusImageView.setColorFilter(selectedColor);
        final TextView errorTextView = (TextView) addToPlaylistDialog.findViewById(R.id.playlist_error_textview);
        Button cancelButton = (Button) addToPlaylistDialog.findViewById(R.id.cancel_button);
        cancelButton.setTextColor(selectedColor);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToPlaylistDialog.dismiss();
            }
        });
        plusImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateFolderDialog(song, errorTextView);
            }
        });
        folderListLayout = (LinearLayout) addToPlaylistDialog.findViewById(R.id.add_song_linearlayout);

        // Show existing playlists
        List<Playlist> playlists = AppUtils.getPlaylists();
        if (playlists != null) {
            if (playlists.size() > 0) {
                errorTextView.setVisibility(View.GONE);
            } else {
                errorTextView.setVisibility(View.VISIBLE);
            }
            for (Playlist playlist : playlists) {
                String name = playlist.getName();
                long id = playlist.getId();
                // Playlists with a null name get no row.
                if (name != null) {
                    addFolderRow(name, song, id);
                }
            }
        } else {
            errorTextView.setVisibility(View.VISIBLE);
        }
        addToPlaylistDialog.show();
    }

    /**
     * Adds one selectable playlist row. The row's tag holds the song to insert, and its name
     * view's tag holds the playlist id. A click highlights the row and inserts the song straight
     * away.
     */
    private void addFolderRow(final String folderName, final Song song, final long id) {
        final LinearLayout songDetailLinearLayout = (LinearLayout) View.inflate(getActivity(), R.layout.custom_billboard_detail_listview_row, null);
        songDetailLinearLayout.setTag(song);
        TextView folderTextView = (TextView) songDetailLinearLayout.findViewById(R.id.name_textview);
        folderTextView.setText(folderName);
        folderTextView.setTextSize(20);
        // The long is boxed to Long here, which is what the (Long) cast in the click handler
        // expects.
        folderTextView.setTag(id);
        songDetailLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resets the other rows first, so the most recent choice is the only highlighted
                // one.
                clearFolderHighlight();
                songDetailLinearLayout.setBackgroundColor(getResources().getColor(R.color.sky_blue));
                TextView textView = (TextView) songDetailLinearLayout.findViewById(R.id.name_textview);
                long id = (Long) textView.getTag();
                if (debugEnabled) {
                    Log.v(logTag, "Selected Folder Id : " + id);
                }
                // The picker dialog is passed along so a successful insert can close it from the
                // result dialog.
                addSongToFolder(songDetailLinearLayout, id, addToPlaylistDialog);

            }
        });
        folderListLayout.addView(songDetailLinearLayout);
    }

    /**
     * Sets every picker row back to white. With a single row nothing is reset, and that row is
     * highlighted again on its own click anyway.
     */
    private void clearFolderHighlight() {
        if (folderListLayout != null) {
            int childCount = folderListLayout.getChildCount();
            if (childCount > 1) {
                for (int i = 0; i < childCount; i++) {
                    LinearLayout layout = (LinearLayout) folderListLayout.getChildAt(i);
                    if (layout != null) {
                        layout.setBackgroundColor(Color.WHITE);
                    }
                }
            }
        }
    }

    private void addSongToFolder(LinearLayout songDetailLinearLayout, long id, Dialog addDialog) {
        // The song comes from the row's tag, which addFolderRow set, rather than from a parameter.
        Song selectedSong = (Song) songDetailLinearLayout.getTag();
        long songId = MusicDatabase.insertSong(selectedSong, id + "", appContext);
        // A return of 0 from insertSong is shown as "song exists", and the picker stays open so
        // another playlist can be chosen. Any other value counts as added and closes the picker.
        if (songId == 0) {
            showResultDialog(getActivity(), getResources().getString(R.string.song_exists_message), addDialog, false);
        } else {
            showResultDialog(getActivity(), getResources().getString(R.string.song_added_message), addDialog, true);
        }
    }

    /**
     * Shows a message with one OK button. OK always closes this dialog, and closes pickerDialog as
     * well only when isDismiss is true.
     */
    private void showResultDialog(Context context, String message, final Dialog pickerDialog, final boolean isDismiss) {
        final Dialog confirmDialog = new Dialog(context);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.custom_alert_dialog);
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.show();
        TextView alertMessageTextView = (TextView) confirmDialog.findViewById(R.id.alert_message_textview);
        Button okButton = (Button) confirmDialog.findViewById(R.id.ok_button);
        alertMessageTextView.setText(message);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                if (isDismiss) {
                    pickerDialog.dismiss();
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * Asks for a playlist name. Save closes this dialog, inserts the playlist with type "Online",
     * and on a positive id adds the new row to the open picker for the same song.
     */
    private void showCreateFolderDialog(final Song song, final TextView errorTextView) {
        final Dialog addDialog = new Dialog(getActivity());
        addDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addDialog.setCanceledOnTouchOutside(false);
        addDialog.setContentView(R.layout.custom_create_playlist_folder_dialog);
        addDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        final EditText folderNameEditText = (EditText) addDialog.findViewById(R.id.folder_name_edittext);
        Button saveButton = (Button) addDialog.findViewById(R.id.save_button);
        Button cancelButton = (Button) addDialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addDialog.dismiss();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addDialog.dismiss();
                // The name is not checked here; whatever the field holds, including an empty
                // string, goes to insertPlaylist as it is.
                String name = folderNameEditText.getText().toString();
                long id = MusicDatabase.insertPlaylist(name, appContext, "Online");
                // Only a positive id counts as created. Zero or a negative value shows the
                // "playlist exists" alert and adds no row.
                if (id > 0) {
                    errorTextView.setVisibility(View.GONE);
                    // The new row goes into folderListLayout, the open picker's list, and the
                    // empty-list message is hidden because a row now exists.
                    addFolderRow(name, song, id);
                } else {
                    AppUtils.showAlertDialog(getActivity(), getResources().getString(R.string.playlist_exists_message), false);
                }
            }
        });
        addDialog.show();
    }

}
