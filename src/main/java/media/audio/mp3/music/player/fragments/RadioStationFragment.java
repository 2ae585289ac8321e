/*
 * Lists the radio stations of the genre chosen in SecondaryGenreFragment and starts playback of a
 * tapped station. initViews reads "genre_id" and the last played station name from the AppUtils
 * cache, builds the station search URL and calls fetchStations. Its Volley callback parses the
 * JSON reply into RadioStation objects and passes them to showStations. showStations adds one row
 * per station and highlights the row matching the cached position and name. On a tap it stops the
 * radio, music and playlist services, hands the whole list to AppUtils, records the new position
 * and name in the cache, and adds RadioPlayerFragment.
 */
package media.audio.mp3.music.player.fragments;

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
import media.audio.mp3.music.player.service.PlayListMusicService;
import media.audio.mp3.music.player.service.PlayMusicService;
import media.audio.mp3.music.player.service.PlayRadioService;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioStationFragment extends Fragment {
	/**
	 * Global Variables
	 */
	private Context context;
	private String logTag = "FreeMusic";
	private boolean debug = AppUtils.debugMode;
	private LinearLayout genresListLayout;
	/**
	 * Holds the name of the station last started, from cache key "radio_play_song". initViews sets
	 * it before the request, so it is ready when showStations compares row names against it.
	 */
	private String selectedSong = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_genres, container, false);
		initViews(rootView);
		return rootView;
	}

	private void initViews(final View rootView) {
		context = getActivity().getApplicationContext();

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

		genresListLayout = (LinearLayout) rootView.findViewById(R.id.geners_list_linearlayout);

		TextView page_name = (TextView) getActivity().findViewById(R.id.page_name_textview);
		page_name.setText(getResources().getString(R.string.radio));

		// "0" survives only when the cache map itself is null. A map without "genre_id" returns
		// null from get, and the concatenation below then writes the text "null" into the URL.
		String id = "0";
		final Map<String, String> cache = AppUtils.getCache();
		if (cache != null) {
			id = cache.get("genre_id");
			selectedSong = cache.get("radio_play_song");
		}
		// For example, a cached genre id "5" produces ...advancedsearch?f=json&genre_id=5&k=....
		String url = "http://api.shoutcast.com/station/advancedsearch?f=json&genre_id=" + id + "&k=YOUR_SHOUTCAST_API_KEY";
		fetchStations(url);
	}

	/**
	 * Shows a loading dialog, sends one GET on a new request queue, and turns the reply into the
	 * station list for showStations. Both callbacks dismiss the dialog and return early when the
	 * fragment has lost its activity.
	 */
	private void fetchStations(String url) {
		final List<RadioStation> stations = new ArrayList<RadioStation>();

		String message = getResources().getString(R.string.loadig_radio);
		final LoadingDialog loadingDialog = new LoadingDialog(getActivity(), message);
		loadingDialog.show();

		RequestQueue requestQueue;
		requestQueue = Volley.newRequestQueue(getActivity());
		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (getActivity() == null) {
					return;
				}
				if (debug) {
					// With debug on, the reply is logged twice: once here and once inside the try.
					Log.v(logTag, "Top 100 Itunes Response: " + response);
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
						if (debug) {
							Log.v(logTag, "Object :" + object.toString());
						}

						// Expected shape: response.statusCode, and on "200"
						// response.data.stationlist.station holds an array of objects with name
						// and id. A missing key throws and reaches the catch.
						JSONObject root = object.getJSONObject("response");

						String statusCode = root.getString("statusCode");
						if (debug) {
							Log.v(logTag, "Status Code : " + statusCode);
						}

						// A status other than "200" leaves the list empty, and showStations then
						// adds no rows.
						if (statusCode.equals("200")) {
							JSONObject data = root.getJSONObject("data");
							if (data != null) {

								JSONObject stationlist = data.getJSONObject("stationlist");
								if (stationlist != null) {
									JSONArray stationArray = stationlist.getJSONArray("station");
									if (stationArray != null) {
										for (int i = 0; i < stationArray.length(); i++) {
											JSONObject station = stationArray.getJSONObject(i);
											if (station != null) {
												String name = station.getString("name");
												String id = station.getString("id");

												// Only "&amp;" is unescaped, so "Rock &amp; Roll" is
												// shown as "Rock & Roll". Other entities are left as
												// they are.
												name = name.replace("&amp;", "&");
												// The list keeps reply order, and that order is what
												// the row ids and the cached "radio_position" index
												// into.
												RadioStation stationModel = new RadioStation(name, id);
												stations.add(stationModel);
											}
										}
									}
								}
							}
						}
						showStations(stations);
					}
				} catch (Exception e) {
					// This also catches exceptions thrown inside showStations, such as a bad
					// cached position. It shows the parse-error alert after any rows already
					// added.
					e.printStackTrace();
					if (debug) {
						Log.v(logTag, "Exception Message : " + e.getMessage());
					}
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
	 * position starts at -1, which matches no index, so no row is highlighted unless the cache
	 * holds a usable "radio_position".
	 */
	private void showStations(final List<RadioStation> stations) {
		if (stations != null) {
			int position = -1;
			/**
			 * Set data to list
			 */
			final Map<String, String> cache = AppUtils.getCache();
			if (cache != null) {
				String recentplayPosition = cache.get("radio_position");
				// Both null and the literal text "null" count as unset. Any other non-numeric text
				// makes parseInt throw NumberFormatException, which propagates to the catch in
				// onResponse.
				if (recentplayPosition != null && !recentplayPosition.equals("null")) {
					position = Integer.parseInt(recentplayPosition);
				}
			}

			if (stations != null && stations.size() > 0) {
				for (int index = 0; index < stations.size(); index++) {
					String songName = stations.get(index).getName();

					/**
					 * Custom list row layout
					 */
					View view = View.inflate(getActivity(), R.layout.custom_billboard_detail_listview_row, null);
					final LinearLayout row = (LinearLayout) view;
					// The row id is its index in the list, so the click handler recovers the
					// position from v.getId(). For example, the third row gets id 2.
					row.setId(index);
					TextView name = (TextView) row.findViewById(R.id.name_textview);
					name.setText(songName);
					name.setTextSize(15F);

					// Both the index and the name must match, because the cached position may come
					// from a different genre's list. For example, cached "2" and "Station A"
					// highlight row 2 only if that row reads "Station A".
					if (index == position) {
						if (selectedSong != null && selectedSong.equals(songName)) {
							row.setBackgroundColor(AppUtils.getColor());
						}
					}

					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// stop radio player service
							PlayRadioService.releasePlayer();
							// All three player services are released and stopped before
							// navigating, whichever of them was running.
							context.stopService(new Intent(context, PlayRadioService.class));

							// stop music player service
							PlayMusicService.releasePlayer();
							context.stopService(new Intent(context, PlayMusicService.class));
							// stop playlist player service
							PlayListMusicService.stopPlayback();
							context.stopService(new Intent(context, PlayListMusicService.class));

							// This local shadows the outer position. It is the tapped row's index,
							// taken from the id set when the row was built.
							int position = v.getId();
							if (debug) {
								Log.v(logTag, "Position : " + position);
							}

							// The whole list is stored, not only the tapped station. The tapped
							// index is cached alongside it under "radio_position".
							AppUtils.setRadioStations(stations);

							FragmentManager fragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

							String name = "";
							// The name comes from the row's text view, which holds the unescaped
							// name. If the view is missing, an empty string is cached.
							TextView text = (TextView) row.findViewById(R.id.name_textview);
							if (text != null) {
								name = text.getText().toString();
							}
							// The position is stored as text, for example 2 becomes "2".
							// showStations parses it back the next time this fragment is shown.
							AppUtils.putCache("radio_position", "" + position);
							AppUtils.putCache("radio_play_song", name);

							// Both playing flags are set before the player fragment is added.
							AppUtils.setMusicPlaying(true);
							AppUtils.setRadioPlaying(true);
							MainActivity.clearFragments(fragmentManager);
							RadioPlayerFragment frag = new RadioPlayerFragment();
							if (frag != null) {
								// The fragment is added under the tag "PlayRadio" in the shared
								// frame_container.
								fragmentTransaction.add(R.id.frame_container, frag, "PlayRadio");
								fragmentTransaction.show(frag);
								fragmentTransaction.commit();
							}
						}
					});
					genresListLayout.addView(row);
				}
			}
		}
	}
}
