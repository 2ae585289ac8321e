/*
 * List adapter that renders SongSummary entries as rows with a name, an icon resource and a check
 * mark shown only for selected entries. The list is held by reference, so changes made by the
 * caller appear once the list view refreshes.
 */
package media.audio.mp3.music.player.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.model.SongSummary;

public class CountryAdapter extends BaseAdapter {

	private Context					context;
	private List<SongSummary>		countries = null;

	public CountryAdapter(Context context,	List<SongSummary> countries) {
		super();
		this.context = context;
		this.countries = countries;
	}

	@Override
	public int getCount() {
		return this.countries.size();
	}

	@Override
	public Object getItem(int position) {
		return this.countries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View						view;
		
		// A fresh row is inflated on every call and convertView is not used, so no state from a
		// recycled row carries into this one.
		view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_country_listview_row, null);
		
		SongSummary					row = this.countries.get(position);
		
		TextView					countryNameTextView;
		ImageView					countryFlagImageView, countryCheckedImageView;
		
		countryNameTextView = (TextView) view.findViewById(R.id.country_name_textview);
		countryFlagImageView = (ImageView) view.findViewById(R.id.country_flag_imageview);
		countryCheckedImageView = (ImageView) view.findViewById(R.id.country_checked_imageview);
		// A null entry still returns the inflated row, with the layout's default text and images.
		if (row != null) {
			countryNameTextView.setText(row.getName());
			countryFlagImageView.setImageResource(row.getIconResource());
			if (row.getSelected()) {
				countryCheckedImageView.setVisibility(View.VISIBLE);
			}
			else {
				countryCheckedImageView.setVisibility(View.GONE);
			}
		}
		
		return view;
	}

}
