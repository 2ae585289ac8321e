/*
 * Shows a country's top-songs feed as a list of tappable titles. onCreateView inflates the layout
 * and calls setupViews, which resets the shared header and, when online, starts fetchTop100. The
 * Volley reply is parsed on the main thread and its feed object is parked in AppUtils.
 * loadCategories then reads the feed back, fills categories and adds one row per title. Each row's
 * view id is its index in categories, which the click handler uses to find the title again.
 */
package media.audio.mp3.music.player.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.model.TopSong;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.database.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the titles from the saved country's feed as rows. Tapping a row opens MusicSearchFragment
 * with that title as the search text.
 */
public class TopSongsFragment extends Fragment {

    /**
     * Null until loadCategories first runs. After that, each row's click reads it by the row's id,
     * so it must keep the order in which rows were added.
     */
    private List<TopSong> categories = null;
    private LinearLayout categoriesLayout ;
    /**
     * Set in setupViews to the application context, so the field never holds the activity. It is
     * used only to read the saved country.
     */
    private Context context;

    private String tag = "FreeMusic";
    private boolean debug = AppUtils.debugMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself. Attaching it here as well would give the view a second parent.
        final View view = inflater.inflate(R.layout.fragment_genres,container,false);
        setupViews(view);
        return view;
    }

    /**
     * Resets the shared header: the music icon is shown, the country icon is hidden, and the title
     * comes from cache key "title". The feed is fetched only when online; offline, an alert is
     * shown and the list stays empty.
     */
    private void setupViews(View view){
        // Runs on every view creation, before the online check, so an offline visit is recorded
        // too.
        AppUtils.recordPageView(true);
        ((MainActivity) getActivity()).setAdVisibility(false);
        context = getActivity().getApplicationContext();
        ImageView musicImageview = (ImageView) getActivity().findViewById(R.id.music_imageview);
        ImageView countryImageview = (ImageView) getActivity().findViewById(R.id.country_imageview);
        if(musicImageview!=null)
            musicImageview.setVisibility(View.VISIBLE);

        if(countryImageview!=null)
            countryImageview.setVisibility(View.GONE);

        Map<String,String> cache = AppUtils.getCache();
        // Starts empty so that a missing cache still gives the header a non-null text. A cache
        // without a "title" entry yields null instead.
        String pageTitle = "";

        if(cache!=null){
            pageTitle = cache.get("title");
        }
        categoriesLayout  = (LinearLayout) view.findViewById(R.id.geners_list_linearlayout);
        TextView pageNameTextview = (TextView) getActivity().findViewById(R.id.page_name_textview);
        pageNameTextview.setText(pageTitle);


        String country = AppUtils.getSavedCountry(context);

        if(debug)
            Log.v(tag,"Selected Country : "+country);

        // Only this check decides between fetching and alerting. Rows come solely from the fetch,
        // so offline nothing adds any.
        boolean isOnline = AppUtils.isOnline(getActivity());

        if(isOnline)
            fetchTop100(country);
        else {
            String message = getResources().getString(R.string.internet_message);
            AppUtils.showAlertDialog(getActivity(), message, false);
        }
    }

    /**
     * A loading dialog covers the whole request. Every outcome dismisses it: success, parse
     * failure or network error. An answer that comes after the fragment has left its activity is
     * dropped, as the page and its dialog went with it.
     */
    private void fetchTop100(String country) {
        final String message = getResources().getString(R.string.loadig_genres);
        // Built on the activity rather than the application context, since a dialog window needs
        // an activity token.
        final LoadingDialog progressDialog = new LoadingDialog(getActivity(),message);
        progressDialog.show();

        String url = AppUtils.getItunesUrl(country);

        RequestQueue queue = Volley.newRequestQueue(getActivity());
        // method 0 is GET
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null)
                    return;
                // The isShowing check lets the catch block repeat the dismiss without harm.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                if(debug)
                    Log.v(tag,"Top 100 Itunes Response: "+response);
                try
                {
                    // Text that is not JSON makes this constructor throw, and the catch below
                    // turns that into the parse alert.
                    JSONObject Json = new JSONObject(response);

                    if(Json!=null){
                        // org.json throws when "feed" is missing or is not an object, so that case
                        // also ends in the parse alert rather than an empty list.
                        JSONObject feedObject = Json.getJSONObject("feed");

                        if(feedObject!=null) {
                            // loadCategories reads the feed back from AppUtils rather than taking
                            // it as an argument, so it must be stored first.
                            AppUtils.setTopSongsFeed(feedObject);
                            loadCategories();
                        }
                    }
                }catch (Exception exception){
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                    exception.printStackTrace();
                    AppUtils.showAlertDialog(getActivity(), getResources().getString(R.string.server_parse_error), false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null)
                    return;
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                String errorMessage = AppUtils.getErrorMessage(error,(FragmentActivity) getActivity());
                AppUtils.showAlertDialog(getActivity(),errorMessage,false);
            }
        });
        // Timeout is 50000 ms with one retry. Volley grows the timeout by the multiplier, so the
        // retry waits 100000 ms, and the error callback can come about 150 s after the request.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0f));
        queue.add(request);
    }

    /**
     * Builds one TopSong per "entry" item from its "im:name" then "label" text and adds rows in
     * that order. org.json getters throw on a missing key, so a malformed entry ends the loop
     * there. Entries collected before it are still shown.
     */
    private void loadCategories(){
        int position ;
        // categories is replaced on every call, and row ids are indexes into this list.
        categories = new ArrayList<>();
        // Declared outside the loop, but each pass either assigns it from "label" or throws. One
        // entry therefore never reuses an earlier entry's title.
        String title = null;
        JSONObject feedObject = AppUtils.getTopSongsFeed();
        if(feedObject!=null){
            try {
                // A feed without an "entry" array throws here; categories stays empty and no rows
                // are added.
                JSONArray entryArray = feedObject.getJSONArray("entry");
                if(entryArray!=null){
                    for(position = 0 ; position < entryArray.length() ; position++){
                        // Example: entries A, B, then one lacking "im:name", then D give
                        // categories A and B with rows of ids 0 and 1. D is never read.
                        JSONObject object = entryArray.getJSONObject(position);
                        if(object!=null){
                            JSONObject name = object.getJSONObject("im:name");
                            if(name!=null) {
                                title = name.getString("label");
                            }
                            if(title!=null) {
                                TopSong song = new TopSong(title, null);
                                categories.add(song);
                            }
                         }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Rows are added only after parsing stops, so position is the index into categories: the
        // third title gets view id 2.
        for(position = 0 ; position < categories.size() ; position++){
            addCategoryRow(categories.get(position),position);
        }

    }

    private void addCategoryRow(TopSong topSong,int position){
        // Inflated with a null parent, so the layout params of the XML root are dropped and
        // addView below supplies defaults.
        RelativeLayout genreLayout = (RelativeLayout) View.inflate(getActivity(),R.layout.custom_category_listview_row,null);
        // The row id is its index in categories. The click handler finds the TopSong again with
        // view.getId(), so ids must stay in step with list order.
        genreLayout.setId(position);

        TextView categoryNameTextview= (TextView) genreLayout.findViewById(R.id.category_name_textview);
        ImageView categoryImageview = (ImageView) genreLayout.findViewById(R.id.category_imageview);
        categoryImageview.setVisibility(View.GONE);

        if(topSong!=null){
            String title = topSong.getName();
            categoryNameTextview.setText(title);
        }

        genreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing in this class clears the highlight, so the tapped row stays marked until
                // the page is rebuilt.
                genreLayout.setBackgroundColor(getResources().getColor(R.color.sky_blue));
                // view is the tapped row itself, so getId returns the index given to setId above.
                TopSong selectedTopSong = categories.get(view.getId());
                if(selectedTopSong!=null) {
                    String songName = selectedTopSong.getName();
                    if (debug)
                        Log.v(tag, "Song Name : " + songName);
                    // The transaction is begun before clearFragments runs, but nothing is added to
                    // ft until after it.
                    FragmentManager supportFragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
                    FragmentTransaction ft = supportFragmentManager.beginTransaction();
                    // Existing fragments are cleared before the new one is placed in
                    // frame_container.
                    MainActivity.clearFragments(supportFragmentManager);
                    MusicSearchFragment musicSearchFragment = new MusicSearchFragment();
                    // The search text and its source travel through the shared cache, not fragment
                    // arguments.
                    AppUtils.putCache("search_song", songName);
                    AppUtils.putCache("from_search","Top100Search");

                    if (musicSearchFragment != null) {
                        // Tagged "SearchMusic", the name that findFragmentByTag can use for it
                        // later. commit schedules the change on the main thread rather than
                        // running it at once.
                        ft.add(R.id.frame_container, musicSearchFragment,"SearchMusic");
                        ft.show(musicSearchFragment);
                        ft.commit();
                    }
                }

            }
        });

        categoriesLayout.addView(genreLayout);
    }
}
