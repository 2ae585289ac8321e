package media.audio.mp3.music.player.fragments;

import android.os.Bundle;
import android.support.v4.a.r;
import android.support.v4.a.w;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a.a.s;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.database.LoadingDialog;
import media.audio.mp3.music.player.model.RadioStation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the sub-genres of the genre cached under "id". Tapping one caches its id under "genre_id"
 * and opens RadioStationFragment.
 */
public class SecondaryGenreFragment extends android.support.v4.a.m {
	/**
	 * Global Variables
	 */
	private String logTag = "FreeMusic";
	private boolean debug = AppUtils.debugMode;
	private LinearLayout genresList;

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_genres, container, false);
		initViews(rootView);
		return rootView;
	}

	private void initViews(final View rootView) {
		AppUtils.recordAttempt(true);
		((MainActivity) g()).setAdVisibility(false);

		ImageView music_icon = (ImageView) g().findViewById(R.id.music_imageview);
		ImageView country_icon = (ImageView) g().findViewById(R.id.country_imageview);

		if (music_icon != null) {
			music_icon.setVisibility(View.VISIBLE);
		}
		if (country_icon != null) {
			country_icon.setVisibility(View.GONE);
		}

		genresList = (LinearLayout) rootView.findViewById(R.id.geners_list_linearlayout);

		TextView page_name = (TextView) g().findViewById(R.id.page_name_textview);
		page_name.setText(h().getString(R.string.radio));

		Map<String, String> cache = AppUtils.getCache();

		// The "0" default is used only when no cache map exists. Otherwise the id is whatever
		// PrimaryGenreFragment stored under "id".
		String id = "0";
		if (cache != null) {
			id = cache.get("id");
		}
		// parentid limits the result to the children of the genre chosen on the previous screen.
		String url = "http://api.shoutcast.com/genre/secondary?f=json&k=YOUR_SHOUTCAST_API_KEY&parentid=" + id;
		fetchGenres(url);
	}

	private void fetchGenres(String url) {
		final List<RadioStation> genres = new ArrayList<RadioStation>();

		String message = h().getString(R.string.loadig_radio);
		final LoadingDialog loadingDialog = new LoadingDialog(g(), message);
		loadingDialog.show();

		com.a.a.m jsArrayRequest;
		jsArrayRequest = com.a.a.a.j.a(g());
		com.a.a.a.i jsonArrayRequest = new com.a.a.a.i(0, url, new com.a.a.n.b<String>() {
			@Override
			public void a(String response) {
				if (g() == null) {
					return;
				}
				try {
					if (debug) {
						Log.v(logTag, "Response :" + response.toString());
					}
					// Closed before parsing so the dialog does not stay up on a bad response.
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					JSONObject object = new JSONObject(response);
					if (object != null) {
						Log.v(logTag, "Object :" + object.toString());

						JSONObject root = object.getJSONObject("response");

						String statusCode = root.getString("statusCode");
						Log.v(logTag, "Status Code : " + statusCode);

						// Any status other than the text "200" skips parsing, so the list stays
						// empty.
						if (statusCode.equals("200")) {
							JSONObject data = root.getJSONObject("data");
							if (data != null) {

								JSONObject stationlist = data.getJSONObject("genrelist");
								if (stationlist != null) {
									JSONArray stationArray = stationlist.getJSONArray("genre");
									if (stationArray != null) {
										for (int i = 0; i < stationArray.length(); i++) {
											JSONObject station = stationArray.getJSONObject(i);
											if (station != null) {
												String name = station.getString("name");
												String id = station.getString("id");

												// Only "&amp;" is unescaped, so "R&amp;B" becomes
												// "R&B".
												name = name.replace("&amp;", "&");
												RadioStation stationModel = new RadioStation(name, id);
												genres.add(stationModel);
											}
										}
									}
								}
							}
						}
						// Also reached for a non-200 status. An empty list adds no rows.
						showGenres(genres);
					}
				} catch (Exception e) {
					// A missing key or a wrong type aborts the whole list. Sub-genres parsed
					// before the failure are not shown.
					e.printStackTrace();
					Log.v(logTag, "Exception Message : " + e.getMessage());
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					AppUtils.showAlertDialog(g(), h().getString(R.string.server_parse_error), false);
				}
			}
		}, new com.a.a.n.a() {
			@Override
			public void a(s error) {
				if (g() == null) {
					return;
				}
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				String message = AppUtils.getErrorMessage(error, g());
				AppUtils.showAlertDialog(g(), message, false);
			}
		});

		// retry policy for the request
		jsonArrayRequest.a(new com.a.a.d(50000, 1, 1.0f));
		// Adding request to the request queue
		jsArrayRequest.a(jsonArrayRequest);
	}

	private void showGenres(final List<RadioStation> genres) {
		if (genres != null) {
			/**
			 * Set data to list
			 */
			if (genres != null && genres != null && genres.size() > 0) {
				for (RadioStation station : genres) {
					String genreType = station.getName();

					/**
					 * Custom list row layout
					 */
					View view = View.inflate(g(), R.layout.custom_billboard_detail_listview_row, null);
					final LinearLayout row = (LinearLayout) view;
					// The tag carries the sub-genre id as a String. onClick casts it back, so it
					// must stay a String.
					row.setTag(station.getId());
					TextView name = (TextView) row.findViewById(R.id.name_textview);
					name.setText(genreType);
					name.setTextSize(15F);

					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							row.setBackgroundColor(h().getColor(R.color.sky_blue));
							String id = (String) v.getTag();

							r fragmentManager = g().e();
							w fragmentTransaction = fragmentManager.a();

							MainActivity.clearFragments(fragmentManager);

							// RadioStationFragment reads "genre_id" to build its station search
							// URL.
							AppUtils.putCache("genre_id", id);

							RadioStationFragment frag = new RadioStationFragment();
							if (frag != null) {
								fragmentTransaction.a(R.id.frame_container, frag, "RadioDetails");
								fragmentTransaction.c(frag);
								fragmentTransaction.a();
							}
						}
					});
					genresList.addView(row);
				}
			}
		}
	}
}
