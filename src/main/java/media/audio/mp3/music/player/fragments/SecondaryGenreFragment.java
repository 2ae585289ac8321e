/*
 * Shows the sub-genres under the primary genre picked in PrimaryGenreFragment and leads to the
 * station list. initViews reads the parent id from AppUtils cache key "id", builds the
 * secondary-genre URL and passes it to fetchGenres. Its Volley callback parses the reply into
 * RadioStation objects, and showGenres turns them into rows. Tapping a row stores that sub-genre's
 * id under "genre_id", the key RadioStationFragment reads, and adds that fragment.
 */
package media.audio.mp3.music.player.fragments;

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
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.database.LoadingDialog;
import media.audio.mp3.music.player.model.RadioStation;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecondaryGenreFragment extends Fragment {
	/**
	 * Global Variables
	 */
	private String logTag = "FreeMusic";
	/**
	 * Copied from AppUtils.debugMode at creation. Here it gates only part of the logging.
	 */
	private boolean debug = AppUtils.debugMode;
	/**
	 * Row container filled by showGenres. It must be assigned in initViews before the request is
	 * sent.
	 */
	private LinearLayout genresList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_genres, container, false);
		initViews(rootView);
		return rootView;
	}

	private void initViews(final View rootView) {
		// The header views belong to the host activity, which must be a MainActivity for the cast.
		// page_name is used without a null check.
		AppUtils.recordPageView(true);
		((MainActivity) getActivity()).setAdVisibility(false);

		ImageView music_icon = (ImageView) getActivity().findViewById(R.id.music_imageview);
		ImageView country_icon = (ImageView) getActivity().findViewById(R.id.country_imageview);

		if (music_icon != null) {
			music_icon.setVisibility(View.VISIBLE);
		}
		if (country_icon != null) {
			country_icon.setVisibility(View.GONE);
		}

		genresList = (LinearLayout) rootView.findViewById(R.id.geners_list_linearlayout);

		TextView page_name = (TextView) getActivity().findViewById(R.id.page_name_textview);
		page_name.setText(getResources().getString(R.string.radio));

		Map<String, String> cache = AppUtils.getCache();

		// "0" survives only when the cache map is null. A missing "id" key returns null, which the
		// URL shows as parentid=null.
		String id = "0";
		if (cache != null) {
			id = cache.get("id");
		}
		// For example, a cached "id" of "1" ends the URL in &parentid=1.
		String url = "http://api.shoutcast.com/genre/secondary?f=json&k=YOUR_SHOUTCAST_API_KEY&parentid=" + id;
		fetchGenres(url);
	}

	/**
	 * Shows a loading dialog, sends one GET on a new request queue, and passes the parsed
	 * sub-genres to showGenres. Every callback path that still has an activity dismisses the
	 * dialog.
	 */
	private void fetchGenres(String url) {
		final List<RadioStation> genres = new ArrayList<RadioStation>();

		String message = getResources().getString(R.string.loadig_radio);
		final LoadingDialog loadingDialog = new LoadingDialog(getActivity(), message);
		loadingDialog.show();

		RequestQueue requestQueue;
		requestQueue = Volley.newRequestQueue(getActivity());
		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Drops replies that arrive after the fragment has lost its activity, before any
				// resource or dialog call.
				if (getActivity() == null) {
					return;
				}
				try {
					if (debug) {
						Log.v(logTag, "Response :" + response.toString());
					}
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					JSONObject object = new JSONObject(response);
					if (object != null) {
						// Unlike the response log above, this line and the status-code line are
						// not gated by debug, so they always write to the log.
						Log.v(logTag, "Object :" + object.toString());

						JSONObject root = object.getJSONObject("response");

						String statusCode = root.getString("statusCode");
						Log.v(logTag, "Status Code : " + statusCode);

						// Any status other than "200" leaves the list empty, and showGenres then
						// adds nothing.
						if (statusCode.equals("200")) {
							JSONObject data = root.getJSONObject("data");
							if (data != null) {

								// Expected shape: response.data.genrelist.genre holds an array of
								// objects with name and id. A missing key throws and reaches the
								// catch.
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
						showGenres(genres);
					}
				} catch (Exception e) {
					// Exceptions from parsing and from showGenres end here. The exception message
					// is logged whatever the debug setting, then a parse-error alert is shown.
					e.printStackTrace();
					Log.v(logTag, "Exception Message : " + e.getMessage());
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					AppUtils.showAlertDialog(getActivity(), getResources().getString(R.string.server_parse_error), false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (getActivity() == null) {
					return;
				}
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// AppUtils.getErrorMessage chooses the alert text from the Volley error.
				String message = AppUtils.getErrorMessage(error, (FragmentActivity) getActivity());
				AppUtils.showAlertDialog(getActivity(), message, false);
			}
		});

		// retry policy for the request
		request.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0f));
		// Adding request to the request queue
		requestQueue.add(request);
	}

	/**
	 * Adds rows in list order. A null or empty list adds nothing, and repeated calls append
	 * duplicates.
	 */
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
					View view = View.inflate(getActivity(), R.layout.custom_billboard_detail_listview_row, null);
					final LinearLayout row = (LinearLayout) view;
					// The sub-genre id is kept as the row tag, so the click handler reads it back
					// from the clicked view.
					row.setTag(station.getId());
					TextView name = (TextView) row.findViewById(R.id.name_textview);
					name.setText(genreType);
					name.setTextSize(15F);

					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// The highlight marks the tapped row and is never cleared here.
							row.setBackgroundColor(getResources().getColor(R.color.sky_blue));
							String id = (String) v.getTag();

							FragmentManager fragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

							// MainActivity.clearFragments runs after the transaction has begun and
							// before the new fragment is added.
							MainActivity.clearFragments(fragmentManager);

							// This must be written before the commit, because RadioStationFragment
							// reads "genre_id" in its initViews. For example, id "7" leads to a
							// search with genre_id=7.
							AppUtils.putCache("genre_id", id);

							RadioStationFragment frag = new RadioStationFragment();
							if (frag != null) {
								// The fragment is added under the tag "RadioDetails" in the shared
								// frame_container.
								fragmentTransaction.add(R.id.frame_container, frag, "RadioDetails");
								fragmentTransaction.show(frag);
								fragmentTransaction.commit();
							}
						}
					});
					// Rows are appended to whatever genresList already holds.
					genresList.addView(row);
				}
			}
		}
	}
}
