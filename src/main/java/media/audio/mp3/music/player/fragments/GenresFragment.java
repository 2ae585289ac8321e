/*
 * Builds the Genres page. The shared country and genre lists are loaded from AppUtils once each if
 * absent. In the activity's header, the music icon is hidden and the saved country's flag is
 * shown; one row per genre is added below. Tapping the flag opens a full-screen country picker:
 * choosing a country marks it selected, updates the flag and saves its code. Tapping a genre row
 * opens TopSongsFragment or MusicSearchFragment, passing data through the AppUtils cache. A row's
 * view id is its index in the genre list.
 */
package media.audio.mp3.music.player.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.adapter.CountryAdapter;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.model.ArtistInfo;
import media.audio.mp3.music.player.model.SongSummary;

/**
 * The Genres page: genre rows and the country picker.
 */
public class GenresFragment extends Fragment implements View.OnClickListener{

    /**
     * The same list is handed to the picker's adapter. The picker's click sets the selection flags
     * on these entries.
     */
    private List<SongSummary> countries=null;
    /**
     * Genre rows. The entry at index 0 opens TopSongsFragment, and every other entry starts a
     * search with its name.
     */
    private List<ArtistInfo> genres=null;
    private String TAG="FreeMusic";
    private boolean debugEnabled=AppUtils.debugMode;
    private Context context;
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
        this.context=getActivity().getApplicationContext();
        AppUtils.recordPageView(true);

        MainActivity activity = ((MainActivity) getActivity());
        activity.setAdVisibility(false);
        this.countries=AppUtils.getCountries();
        if(this.countries==null) {
            // The icon array from resources goes to loadCountries. It is used only when the
            // country list is not loaded yet.
            TypedArray drawable= getResources().obtainTypedArray(R.array.country_icon_array);
            AppUtils.loadCountries(this.context, drawable);
            this.countries=AppUtils.getCountries();
        }

        this.genres=AppUtils.getCategories();
        if(this.genres==null) {
            AppUtils.loadCategories(this.context);
            this.genres=AppUtils.getCategories();
        }

        // These views belong to the activity's header, not to this fragment's layout, so they are
        // looked up through getActivity().
        ImageView musicImage = (ImageView)getActivity().findViewById(R.id.music_imageview);
        ImageView countryImage = (ImageView)getActivity().findViewById(R.id.country_imageview);
        if(musicImage!=null)
            musicImage.setVisibility(View.GONE);

        // Stored country code, as saved by the picker under the key "country".
        String country=AppUtils.getSavedCountry(this.context);
        if(debugEnabled)
            Log.v(TAG, "Selected Country : "+ country);
        if(countryImage!=null) {
            countryImage.setVisibility(View.VISIBLE);
            // The code is lower-cased and looked up as a drawable name, so code "AB" looks for
            // drawable "ab". getIdentifier returns 0 when no such drawable exists.
            int cid = context.getResources().getIdentifier(country.toLowerCase(), "drawable",  context.getPackageName());
            // When no drawable matches, R.drawable.in is shown instead.
            if(cid==0)
                countryImage.setImageDrawable(getResources().getDrawable(R.drawable.in));
            else
                countryImage.setImageResource(cid);
        }

        // The fragment itself handles the flag's clicks, in onClick below.
        countryImage.setOnClickListener(this);

        this.listLayout=(LinearLayout) rootView.findViewById(R.id.geners_list_linearlayout);
        addGenres();

        TextView header=(TextView) getActivity().findViewById(R.id.page_name_textview);
        header.setText(getResources().getString(R.string.genres));

    }

    @Override
    public void onClick(View view){
        // Only the flag view is handled. Any other id falls through to default and does nothing.
        switch (view.getId()) {
            case R.id.country_imageview:
                showCountryDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a new dialog on every flag tap. The dialog closes only through its cancel text or a
     * country pick.
     */
    private void showCountryDialog(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_country_dialog);
        Window window = dialog.getWindow();
        // The dialog fills the window in both directions.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A touch outside does not close it, so a pick or cancel is needed.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        TextView cancelTxt= (TextView) dialog.findViewById(R.id.cancel_textview);
        cancelTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The adapter gets the same list whose entries the item click below marks and reads by
        // index.
        final CountryAdapter adapter=new CountryAdapter(this.context, this.countries);
        ListView listView=(ListView)dialog.findViewById(R.id.country_name_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index,
                                    long id) {

                // All flags are cleared before one is set, so after a pick exactly one entry is
                // marked selected.
                for(SongSummary country:GenresFragment.this.countries)
                    country.setSelected(false);
                // The ListView position is used directly as the index into countries.
                SongSummary selectedItem=GenresFragment.this.countries.get(index);
                if(debugEnabled)
                    Log.v(TAG, "Selected Item Position : "+index);

                selectedItem.setSelected(true);
                if(debugEnabled)
                    Log.v(TAG, "Selected Country : "+ selectedItem.getName());

                ImageView countryImage=(ImageView)getActivity().findViewById(R.id.country_imageview);
                // The new flag comes from the entry's icon resource, not from the name lookup used
                // when the page opens.
                countryImage.setImageResource(selectedItem.getIconResource());

                dialog.dismiss();
                // The code is saved after the dialog closes. The flag on screen is already updated
                // by then.
                AppUtils.savePreference("country", selectedItem.getCode(), GenresFragment.this. context);
            }
        });
    }

    /*
     * Add Categories list to View
     */
    private void addGenres(){
        // One row per genre, with the list index passed as the row's id.
        for (int i = 0; i < this.genres.size(); i++) {
            ArtistInfo category = this.genres.get(i);
            addGenreRow(category, i);
        }
    }

    /*
     * Add Category row to View
     */
    private void addGenreRow(ArtistInfo category, int i){
        // Final copy, used only to set the row's text. The click looks the genre up again by view
        // id.
        final ArtistInfo CATEGORY=category;
        final RelativeLayout row;
        row = (RelativeLayout) View.inflate(getActivity(), R.layout.custom_category_listview_row, null);
        row.setId(i);

        TextView nameTxt = (TextView) row.findViewById(R.id.category_name_textview);
        ImageView icon = (ImageView) row.findViewById(R.id.category_imageview);
        // Genre rows use the same layout as the Billboard country rows, but their icon is hidden.
        icon.setVisibility(View.GONE);

        if(CATEGORY!=null)
            nameTxt.setText(CATEGORY.getName());
        //action to perform on row click
        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                row.setBackgroundColor(getResources().getColor(R.color.sky_blue));
                // The view id is the list index set in addGenreRow.
                ArtistInfo category =GenresFragment.this.genres.get(view.getId());
                if(category!=null){
                    FragmentManager manager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    MainActivity.clearFragments(manager);

                    // Index 0 passes its name as "title" to TopSongsFragment. Every other row
                    // searches for the genre name, with "ItuneSearch" as the source.
                    if(view.getId()==0) {
                        // TopSongsFragment gets the genre name through the cache key "title".
                        AppUtils.putCache("title", category.getName());
                        TopSongsFragment topSongsFragment = new TopSongsFragment();
                        if (topSongsFragment != null) {
                            transaction.add(R.id.frame_container, topSongsFragment, "ItuneTop");
                            transaction.show(topSongsFragment);
                            transaction.commit();
                        }
                    }
                    else {
                        // The search text and its source are both passed through the cache.
                        AppUtils.putCache("search_song", category.getName());
                        AppUtils.putCache("from_search", "ItuneSearch");
                        MusicSearchFragment fragment = new MusicSearchFragment();
                        if (fragment != null) {
                            transaction.add(R.id.frame_container, fragment, "SearchMusic");// give your fragment container id in first parameter
                            transaction.show(fragment);
                            transaction.commit();
                        }
                    }
                }
            }
        });
        this.listLayout.addView(row);
    }
}
