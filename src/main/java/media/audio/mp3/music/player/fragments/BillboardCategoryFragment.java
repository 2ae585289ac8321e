/*
 * Lists the Billboard chart countries as tappable rows. The shared country list comes from
 * AppUtils and is loaded once if it is not there yet, then each entry is inflated as a row in a
 * LinearLayout. Tapping a row stores the entry's code and name in the AppUtils cache under "id"
 * and "name", then adds a BillboardDetailFragment, which reads those two keys. Each row's view id
 * is its index in the list, and the click handler uses it to look the entry up again.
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

import java.util.List;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.model.SongSummary;

/**
 * This file represents the Billboard Category Fragment
 */
public class BillboardCategoryFragment extends Fragment {

    /**
     * Entries shown as rows, in list order. A row's view id is its index here, so the list must
     * not change between drawing the rows and a click.
     */
    private List<SongSummary> countries = null;
    private String TAG = "FreeMusic";
    private boolean debugEnabled = AppUtils.debugMode;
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
        this.context = getActivity().getApplicationContext();
        MainActivity activity = ((MainActivity) getActivity());
        activity.setAdVisibility(false);
        AppUtils.recordPageView(true);

        // The list is loaded on first use and then read again. If it is still null after loading,
        // the page keeps its header but gets no rows.
        this.countries = AppUtils.getBillboards();
        if (this.countries == null) {
            AppUtils.loadBillboards(this.context);
            this.countries = AppUtils.getBillboards();
        }

        TextView header=(TextView) getActivity().findViewById(R.id.page_name_textview);
        header.setText(getResources().getString(R.string.billboard));

        this.listLayout=(LinearLayout) rootView.findViewById(R.id.geners_list_linearlayout);
        if(this.countries!=null)
            addCountries();
    }

    /*
     * Add Country list to View
     */
    private void addCountries(){
        for (int i = 0; i < this.countries.size(); i++) {
            SongSummary country = this.countries.get(i);
            addCountryRow(country, i);
        }
    }

    /*
     * Add Country row to View
     */
    private void addCountryRow(final SongSummary country, int i){

        final RelativeLayout row;
        row = (RelativeLayout) View.inflate(getActivity(), R.layout.custom_category_listview_row, null);
        // The click handler reads this id back with countries.get(view.getId()), so row 0 maps to
        // entry 0, row 1 to entry 1, and so on.
        row.setId(i);

        TextView nameTxt = (TextView) row.findViewById(R.id.category_name_textview);
        ImageView icon = (ImageView) row.findViewById(R.id.category_imageview);

        // A null entry still gets a row, left with the layout's default text and icon. Its click
        // does nothing, because the lookup at the click finds null.
        if(country!=null){
            nameTxt.setText(country.getName());
            icon.setImageResource(country.getIconResource());
        }
        //action to perform on row click
        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The row is highlighted as soon as it is tapped, before the page changes.
                row.setBackgroundColor(getResources().getColor(R.color.sky_blue));
                SongSummary country=countries.get(view.getId());
                if(country!=null){

                    FragmentManager manager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();

                    // This runs after the transaction is begun but before the detail fragment is
                    // added and committed.
                    MainActivity.clearFragments(manager);

                    String code = country.getCode(), name = country.getName();
                    if (debugEnabled)
                        Log.v(TAG, "Selected Country : " + name + " - " + code);

                    // These keys are what BillboardDetailFragment reads. The code becomes the last
                    // part of the chart URL and the name goes into the page header.
                    AppUtils.putCache("id", code);
                    AppUtils.putCache("name", name);
                    BillboardDetailFragment fragment = new BillboardDetailFragment();
                    if (fragment != null) {
                        transaction.add(R.id.frame_container, fragment, "BillboardDetail");
                        transaction.show(fragment);
                        transaction.commit();
                    }
                }
            }
        });
        this.listLayout.addView(row);
    }
}
