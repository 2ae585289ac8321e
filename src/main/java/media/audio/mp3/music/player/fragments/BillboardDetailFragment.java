/*
 * Shows one Billboard chart. The country code and name are read from the AppUtils cache, the
 * chart's RSS URL is built from the code, and a BillboardLoadTask is started. The task shows a
 * loading dialog, fetches and parses the feed on a background thread into strings like "title
 * (artist)", and then adds one row per string on the main thread. Tapping a row drops the text up
 * to the first ". ", stores the rest as "search_song" with source "BillBoardSearch", and opens
 * MusicSearchFragment. As on the country page, a row's view id is its index in the song list.
 */
package media.audio.mp3.music.player.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.database.LoadingDialog;
import media.audio.mp3.music.player.service.RssClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This file represents the Billboard Fragment
 */
public class BillboardDetailFragment extends Fragment {

    /**
     * Container for the song rows. It is set in initViews before the task starts, so it is ready
     * when showSongs runs.
     */
    private LinearLayout listLayout;

    // creates the fragment's view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_genres, parent, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Initialize view elements
     */
    private void initViews(View rootView) {
        MainActivity activity = ((MainActivity) getActivity());
        activity.setAdVisibility(false);
        // These defaults stay only when there is no cache. A cache without a key returns null, and
        // string concatenation then writes the text "null" into the header and the URL.
        String id="", name="";
        Map<String,String> cache=AppUtils.getCache();
        if(cache!=null){
            id=cache.get("id");
            name=cache.get("name");
        }
        String url;
        listLayout = (LinearLayout) rootView.findViewById(R.id.geners_list_linearlayout);
        TextView header=(TextView) getActivity().findViewById(R.id.page_name_textview);
        header.setText(name+" "+getResources().getString(R.string.billboard));
        url ="http://www.billboard.com/rss/charts/"+id;
        Log.v("FreeMusic", "BillBoard Url : "+url);
        BillboardLoadTask task=new BillboardLoadTask();
        // execute returns at once. The rows appear later, when finishLoading runs on the main
        // thread.
        task.execute(url);
    }

    /**
     * A null list adds no rows. Each row gets its index as view id, which the click handler uses
     * to read the same list.
     */
    private void showSongs(final List<String> songs){
        if(songs!=null){
            for(int i=0;i<songs.size();i++) {
                final String song = songs.get(i).toString();
                final LinearLayout row = (LinearLayout) View.inflate(getActivity(), R.layout.custom_billboard_detail_listview_row, null);
                row.setId(i);

                TextView title = (TextView) row.findViewById(R.id.name_textview);
                title.setText(song);

                //action to perform on row click
                row.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        row.setBackgroundColor(getResources().getColor(R.color.sky_blue));
                        String title = songs.get(view.getId()).toString();
                        if (title != null) {
                            FragmentManager manager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
                            FragmentTransaction transaction = manager.beginTransaction();

                            MainActivity.clearFragments(manager);

                            // Example: feed title "1: Song" becomes "1. Song" when parsed, and
                            // then "1. Song (Artist)". indexOf(". ") is 1, so the substring starts
                            // at index 2, and trim leaves "Song (Artist)" as the search text.
                            if(title.contains(". ")) {
                                title = title.substring(title.indexOf(". ") + 1, title.length());
                                title = title.trim();
                            }
                            // MusicSearchFragment is opened with the search text and a source tag,
                            // both passed through the cache.
                            AppUtils.putCache("search_song", title);
                            AppUtils.putCache("from_search", "BillBoardSearch");

                            MusicSearchFragment fragment = new MusicSearchFragment();
                            if (fragment != null) {
                                transaction.add(R.id.frame_container, fragment, "SearchMusic");
                                transaction.show(fragment);
                                transaction.commit();
                            }
                        }
                    }
                });
                listLayout.addView(row);
            }
        }
    }

    /**
     * Sync Billboard data using Background Thread
     */
    private class BillboardLoadTask extends AsyncTask<String, Void, String> {

        /**
         * Created in onPreExecute on the main thread and dismissed in finishLoading.
         */
        LoadingDialog loadingDialog;
        /**
         * Each task has its own list. It is filled in doInBackground and read in onPostExecute,
         * which AsyncTask runs after the background work ends.
         */
        List<String> songs=new ArrayList<>();
        @Override
        protected String doInBackground(String... urls) {
            return fetchSongs(urls);
        }

        @Override
        protected void onPostExecute(String result) {
            finishLoading(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog(getActivity(),getString(R.string.loadig_billboard));
            loadingDialog.show();
        }

        /**
         * Only the first URL is used. Any exception ends parsing early and gives null; songs added
         * before it stay in the list and are still shown. An empty list gives an empty page.
         */
        protected String fetchSongs(String... urls) {

            try {
                URL url = new URL(urls[0]);
                if(url!=null) {
                    RssClient http = new RssClient();
                    // A null response skips parsing and still returns "", so the page is left
                    // empty with no alert.
                    String rss = http.fetchText(url.toString());
                    if (rss != null) {
                        Log.v("FreeMusic", "BillBoard Data : " + rss);
                        Document doc = http.parseXml(rss);
                        if (doc != null) {
                            // Each RSS item element becomes at most one entry. Items without a
                            // title are skipped.
                            NodeList items = doc.getElementsByTagName("item");
                            if(items!=null){
                                for(int i=0;i<items.getLength();i++) {
                                    Element element = (Element) items.item(i);
                                    if (element != null) {
                                        String title = http.getElementValue(element, "title");
                                        String artist=http.getElementValue(element, "artist");
                                        String titleAndArtist;
                                        if(title!=null) {
                                            // Every colon becomes a dot, so a chart prefix "1: "
                                            // turns into "1. ", the marker the row click strips. A
                                            // colon inside the song name is changed too.
                                            if (title.contains(":"))
                                                title = title.replace(":", ".");
                                            if(artist!=null){
                                                // The artist is appended in parentheses, giving e.g.
                                                // "1. Song (Artist)". Without an artist, only the
                                                // title is added.
                                                artist=" ("+artist+")";
                                                titleAndArtist=title+artist;
                                                this.songs.add(titleAndArtist);
                                            }
                                            else
                                                this.songs.add(title);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            // "" marks success and null marks failure. finishLoading only checks for null.
            return "";
        }

        /**
         * Runs on the main thread. The dialog is dismissed after the rows are added, and only if
         * it is still showing. Once the fragment has left its activity nothing is done, as its
         * rows and dialog went with it. A failed load shows an alert after its rows.
         */
        protected void finishLoading(String result){
            if (getActivity() == null)
                return;
            showSongs(this.songs);
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
            if (result == null)
                AppUtils.showAlertDialog(getActivity(), getString(R.string.server_parse_error), false);
        }
    }
}
