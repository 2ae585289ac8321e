/*
 * Holds the music player's process-wide state in static fields, along with the helpers that fill
 * it. Asset JSON files are parsed into country, category and billboard lists, and SQLite tables
 * into playlist and song lists. Callers set the playback flags, queue, search results, radio
 * stations and feed object, then read them back through getters. Preferences go through one
 * private SharedPreferences file, written by savePreference and read by typed getters with
 * defaults. Each loader replaces its list with a new one before reading, so a getter returns null
 * until its loader or setter has run.
 */
package media.audio.mp3.music.player.database;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.model.ArtistInfo;
import media.audio.mp3.music.player.model.Playlist;
import media.audio.mp3.music.player.model.RadioStation;
import media.audio.mp3.music.player.model.Song;
import media.audio.mp3.music.player.model.SongDetail;
import media.audio.mp3.music.player.model.SongSummary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils
{

	public static boolean debugMode = false;
	/**
	 * Grows without limit as putCache adds entries, and getCache returns this same map object, so
	 * callers can read and change it directly.
	 */
	private static Map<String, String> cache = new HashMap<String, String>();
	/**
	 * Holds a packed ARGB int from Color.parseColor and stays 0 until setColor succeeds.
	 */
	private static int color;
	private static boolean musicPlaying = false;
	private static boolean playlistPlaying = false;
	private static boolean radioPlaying = false;
	private static List<SongSummary> countries = null;
	private static List<ArtistInfo> categories = null;
	private static List<SongSummary> billboards = null;
	private static List<Song> searchSongs = null;
	private static List<RadioStation> radioStations = null;
	private static JSONObject topSongsFeed = null;
	private static List<SongDetail> songs = null;
	private static List<Playlist> playlists = null;
	private static List<SongDetail> queue = null;
	public static boolean startupAdPending = false;
	private static ImageView musicIcon = null;
	private static int pageViewCount = 0;
	
	public static int getColor()
	{
		return AppUtils.color;
	}
	
	/**
	 * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
	 * IllegalArgumentException on text it does not know, which leaves the stored color unchanged.
	 */
	public static void setColor(String color)
	{
		AppUtils.color = Color.parseColor(color);
	}
	
	/**
	 * A false argument sets the count to 3 rather than to 0, and true adds one. For example,
	 * recordPageView(false) followed by recordPageView(true) leaves the count at 4.
	 */
	public static void recordPageView(boolean pageOpened)
	{
		if (!pageOpened)
		{
			AppUtils.pageViewCount = 3;
		}
		else
		{
			AppUtils.pageViewCount = AppUtils.pageViewCount + 1;
		}
	}
	
	/**
	 * Copies the items into a list this class owns and reuses that same list object after the
	 * first call, so a list obtained earlier from getQueue sees the new contents. A null argument
	 * throws NullPointerException from addAll after the old contents are cleared.
	 */
	public static void setQueue(List<SongDetail> data)
	{
		if (AppUtils.queue != null)
		{
			AppUtils.queue.clear();
		}
		else
		{
			AppUtils.queue = new ArrayList<SongDetail>();
		}
		AppUtils.queue.addAll(data);
	}
	
	public static boolean isLargeScreen(Context context)
	{
		// Masks out the size bits of screenLayout and compares them with LARGE only, so small,
		// normal and xlarge screens all give false.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Returns the stored list itself, which is null before the first setQueue.
	 */
	public static List<SongDetail> getQueue()
	{
		return AppUtils.queue;
	}
	
	public static int getPageViewCount()
	{
		return AppUtils.pageViewCount;
	}
	
	/**
	 * The three playing flags are independent, and setting one never clears the others.
	 */
	public static void setMusicPlaying(boolean playing)
	{
		AppUtils.musicPlaying = playing;
	}
	
	public static boolean isMusicPlaying()
	{
		return AppUtils.musicPlaying;
	}
	
	public static void setRadioPlaying(boolean playing)
	{
		AppUtils.radioPlaying = playing;
	}
	
	public static boolean isRadioPlaying()
	{
		return AppUtils.radioPlaying;
	}
	
	public static void setPlaylistPlaying(boolean playing)
	{
		AppUtils.playlistPlaying = playing;
	}
	
	public static boolean isPlaylistPlaying()
	{
		return AppUtils.playlistPlaying;
	}
	
	/**
	 * Only six keys are written, and any other key still commits an empty edit. The first four
	 * keys match ignoring case, while the last two need exact case. The value must be a String or
	 * a Boolean as each branch expects, or the cast throws ClassCastException. Because commit
	 * writes synchronously, the calling thread waits for the file to be saved.
	 */
	public static void savePreference(String key, Object value, Context context)
	{
		// Every accessor in this class uses this same file name.
		final SharedPreferences settings = context.getSharedPreferences("FreeMusicPrefsFile", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		if (key.equalsIgnoreCase("color"))
		{
			editor.putString("color", (String) value);
		}
		else if (key.equalsIgnoreCase("country"))
		{
			editor.putString("country", (String) value);
		}
		else if (key.equalsIgnoreCase("password"))
		{
			editor.putBoolean("password", (Boolean) value);
		}
		else if (key.equalsIgnoreCase("password_value"))
		{
			editor.putString("password_value", (String) value);
		}
		else if (key.equals("rate_app_dialog"))
		{
			editor.putBoolean("rate_app_dialog", (Boolean) value);
		}
		else if (key.equals("first_time_installed"))
		{
			editor.putBoolean("first_time_installed", (Boolean) value);
		}
		editor.commit();
	}
	
	public static boolean isRateAppDialog(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences("FreeMusicPrefsFile", Context.MODE_PRIVATE);
		return prefs.getBoolean("rate_app_dialog", false); // Rate app dialog prefence key
	}
	
	/**
	 * Returns true until savePreference stores false under "first_time_installed".
	 */
	public static boolean isFirstTimeInstalled(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences("FreeMusicPrefsFile", Context.MODE_PRIVATE);
		return prefs.getBoolean("first_time_installed", true); // First time installed prefence key
	}
	
	public static String getSavedColor(Context context, String defaultColor)
	{
		final SharedPreferences prefs = context.getSharedPreferences("FreeMusicPrefsFile", Context.MODE_PRIVATE);
		return prefs.getString("color", defaultColor); // Color prefence key
	}
	
	public static String getSavedCountry(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences("FreeMusicPrefsFile", Context.MODE_PRIVATE);
		return prefs.getString("country", Locale.getDefault().getCountry()); // Country prefence key
	}
	
	public static boolean isPasswordEnabled(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences("FreeMusicPrefsFile", Context.MODE_PRIVATE);
		return prefs.getBoolean("password", false);
	}
	
	/**
	 * Pairs each entry of the "countries" array with the flag resource at the same index in flags,
	 * so the asset and the typed array must list countries in the same order; an index with no
	 * resource gives -1. An entry is marked selected when its id equals the saved country ignoring
	 * case, so a saved "us" selects id "US". A JSONException stops the loop and keeps the entries
	 * added so far.
	 */
	public static void loadCountries(Context context, TypedArray flags)
	{
		AppUtils.countries = new ArrayList<SongSummary>();
		String savedCountry = getSavedCountry(context);
		String data = readAsset(context, "countries.json");
		try
		{
			JSONObject jsonObject = new JSONObject(data);
			if (jsonObject != null)
			{
				JSONArray countriesArray = jsonObject.getJSONArray("countries");
				if (countriesArray != null)
				{
					for (int i = 0; i < countriesArray.length(); i++)
					{
						JSONObject jso = countriesArray.getJSONObject(i);
						if (jso != null)
						{
							String name = jso.getString("name");
							String id = jso.getString("id");
							int flagId = flags.getResourceId(i, -1);
							boolean selected = savedCountry.equalsIgnoreCase(id);
							SongSummary country = new SongSummary(name, id, flagId, selected);
							AppUtils.countries.add(country);
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The order of the instanceof tests matters because Volley's NoConnectionError extends
	 * NetworkError, so it has to be tested first to be told apart. Any other VolleyError type
	 * yields the empty string. ParseError and ServerError share one message.
	 */
	public static String getErrorMessage(VolleyError error, FragmentActivity fragment)
	{
		String response = "";
		if (error instanceof TimeoutError)
		{
			response = fragment.getString(R.string.timeout_error);
		}
		else if (error instanceof NoConnectionError)
		{
			response = fragment.getString(R.string.internet_connection_error);
		}
		else if (error instanceof AuthFailureError)
		{
			response = fragment.getString(R.string.authentication_error);
		}
		else if (error instanceof ParseError)
		{
			response = fragment.getString(R.string.server_parse_error);
		}
		else if (error instanceof NetworkError)
		{
			response = fragment.getString(R.string.internet_connection_error);
		}
		else if (error instanceof ServerError)
		{
			response = fragment.getString(R.string.server_parse_error);
		}
		return response;
	}
	
	public static List<SongSummary> getCountries()
	{
		return countries;
	}
	
	/**
	 * Each entry has the shape {"id": ..., "name": {"default": ...}}, and the third ArtistInfo
	 * argument is always the empty string. As in the other loaders, a parse error keeps only the
	 * entries read before it.
	 */
	public static void loadCategories(Context context)
	{
		AppUtils.categories = new ArrayList<ArtistInfo>();
		String data = readAsset(context, "categories.json");
		try
		{
			JSONObject jsonObject = new JSONObject(data);
			if (jsonObject != null)
			{
				JSONArray countriesArray = jsonObject.getJSONArray("categories");
				if (countriesArray != null)
				{
					for (int i = 0; i < countriesArray.length(); i++)
					{
						JSONObject jso = countriesArray.getJSONObject(i);
						if (jso != null)
						{
							String name = jso.getJSONObject("name").getString("default");
							String id = jso.getString("id");
							ArtistInfo category = new ArtistInfo(name, id, "");
							AppUtils.categories.add(category);
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public static List<ArtistInfo> getCategories()
	{
		return categories;
	}
	
	/**
	 * Returns null when the asset cannot be opened or read, and the loaders pass that result
	 * straight to the JSON parser. The bytes are decoded as UTF-8.
	 */
	public static String readAsset(Context context, String filename)
	{
		String response = null;
		InputStream is = null;
		byte[] buffer = null;
		try
		{
			is = context.getAssets().open(filename);
			int size = is.available();
			buffer = new byte[size];
			is.read(buffer);
			is.close();
			response = new String(buffer, "UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Lower-cases the country code into the path of a JSON feed of up to 100 top songs, so "US"
	 * becomes the path segment "/us/".
	 */
	public static String getItunesUrl(final String country)
	{
		return "https://itunes.apple.com/" + country.toLowerCase() + "/rss/topsongs/limit=100/explicit=true/json";
	}
	
	/**
	 * The query is lower-cased and inserted as it is, followed by the page number and a fixed
	 * count of 100. For example, query "Rock" with page 2 ends in "t=rock&page=2&count=100".
	 */
	public static String getSearchUrl(final String query, final int page)
	{
		return "https://api-v2.hearthis.at/search/?t=" + query.toLowerCase() + "&page=" + page + "&count=100";
	}
	
	/**
	 * Stores the reference as given, and no parsing happens here.
	 */
	public static void setTopSongsFeed(final JSONObject data)
	{
		AppUtils.topSongsFeed = data;
	}
	
	public static JSONObject getTopSongsFeed()
	{
		return AppUtils.topSongsFeed;
	}
	
	/**
	 * Reads the "categories" array of billboard.json and turns each "image" name into a drawable
	 * id with getIdentifier, which yields 0 when no drawable has that name.
	 */
	public static void loadBillboards(Context context)
	{
		AppUtils.billboards = new ArrayList<SongSummary>();
		String data = readAsset(context, "billboard.json");
		try
		{
			JSONObject jsonObject = new JSONObject(data);
			if (jsonObject != null)
			{
				JSONArray countriesArray = jsonObject.getJSONArray("categories");
				if (countriesArray != null)
				{
					for (int i = 0; i < countriesArray.length(); i++)
					{
						JSONObject jso = countriesArray.getJSONObject(i);
						if (jso != null)
						{
							String name = jso.getString("name");
							String id = jso.getString("id");
							String data1 = jso.getString("image");
							int image = context.getResources().getIdentifier(data1, "drawable", context.getPackageName());
							SongSummary billboard = new SongSummary(name, id, image);
							AppUtils.billboards.add(billboard);
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public static List<SongSummary> getBillboards()
	{
		return AppUtils.billboards;
	}
	
	/**
	 * Takes a count of seconds and splits it with integer division, showing hours only when they
	 * are nonzero. For example, 3725 gives hours 1, minutes 2 and seconds 5, so "01:02:05", while
	 * 125 gives "02:05". Hours above 99 print with more digits.
	 */
	public static String formatDuration(int duration)
	{
		long hours = duration / 3600;
		long minutes = (duration % 3600) / 60;
		long seconds = duration % 60;
		String END = "%02d:%02d";
		if (hours == 0)
		{
			return String.format(END, minutes, seconds);
		}
		return String.format("%02d:" + END, hours, minutes, seconds);
	}
	
	/**
	 * Empties the list stored earlier and then stores the given list object itself rather than a
	 * copy. A list passed to an earlier call is therefore cleared by the next call.
	 */
	public static void setSearchSongs(final List<Song> data)
	{
		if (AppUtils.searchSongs != null)
		{
			AppUtils.searchSongs.clear();
		}
		else
		{
			AppUtils.searchSongs = new ArrayList<Song>();
		}
		AppUtils.searchSongs = data;
	}
	
	public static List<Song> getSearchSongs()
	{
		return AppUtils.searchSongs;
	}
	
	/**
	 * Behaves like setSearchSongs: the previously stored list is emptied, then the given list
	 * object is kept as it is.
	 */
	public static void setRadioStations(final List<RadioStation> data)
	{
		if (AppUtils.radioStations != null)
		{
			AppUtils.radioStations.clear();
		}
		else
		{
			AppUtils.radioStations = new ArrayList<RadioStation>();
		}
		AppUtils.radioStations = data;
	}
	
	public static List<RadioStation> getRadioStations()
	{
		return AppUtils.radioStations;
	}
	
	/**
	 * Keeps a static reference to one ImageView so other code can reach the same view through
	 * getMusicIcon.
	 */
	public static void setMusicIcon(ImageView data)
	{
		AppUtils.musicIcon = data;
	}
	
	public static ImageView getMusicIcon()
	{
		return AppUtils.musicIcon;
	}
	
	/**
	 * Replaces any value already stored under the same key.
	 */
	public static void putCache(String key, String value)
	{
		AppUtils.cache.put(key, value);
	}
	
	public static Map<String, String> getCache()
	{
		return AppUtils.cache;
	}
	
	/**
	 * This method checks if the device is connected to the Internet
	 */
	public static boolean isOnline(final Context context)
	{
		// A null context or a missing connectivity service gives false.
		if (context != null)
		{
			final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null)
			{
				final NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				final NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if ((wifiInfo != null) && (wifiInfo.isAvailable()) && (wifiInfo.isAvailable()) && (wifiInfo.isConnected()))
				{
					final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					final SupplicantState supl = wifi.getConnectionInfo().getSupplicantState();
					// Compares the enum's name as text. Wi-Fi in any other supplicant state falls
					// through to the mobile network check below.
					if ((String.valueOf(supl).equalsIgnoreCase("COMPLETED"))
							|| (String.valueOf(supl).equalsIgnoreCase("ASSOCIATED")))
					{
						return true;
					}
				}
				if ((networkInfo != null) && (networkInfo.isAvailable()) && (networkInfo.isConnected()))
				{
					return true;
				}
				
			}
		}
		return false;
	}
	
	/**
	 * This method displays alert dialog message
	 */
	public static final void showAlertDialog(final Context context, final String message, final boolean exit)
	{
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_alert_dialog);
		// Touching outside the dialog does not close it, so the OK button is the intended way out.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		final TextView textView = (TextView) dialog.findViewById(R.id.alert_message_textview);
		final Button button = (Button) dialog.findViewById(R.id.ok_button);
		textView.setText(message);
		
		button.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
				if (exit)
				{
					// When exit is true, closing the dialog also ends the whole process with
					// status 0.
					System.exit(0);
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Reads every row of the Playlist table, taking column 0 as the id and column 1 as the text
	 * for Playlist, so those columns must stay first in the schema. If the database is null or the
	 * table has no rows, the list is left empty rather than null.
	 */
	public static void loadPlaylists(Context context)
	{
		AppUtils.playlists = new ArrayList<Playlist>();
		SQLiteDatabase playlistDb = MusicDatabase.getPlaylistDatabase(context);
		if (playlistDb != null)
		{
			Cursor cur = playlistDb.query("Playlist", null, null, null, null, null, null);
			if (cur != null && cur.getCount() > 0)
			{
				cur.moveToFirst();
				while (!cur.isAfterLast())
				{
					long id = cur.getLong(0);
					String data = cur.getString(1);
					Playlist playlist = new Playlist(id, data);
					AppUtils.playlists.add(playlist);
					cur.moveToNext();
				}
			}
			if (cur != null)
			{
				cur.close();
			}
		}
	}
	
	/**
	 * Returns the same list the loader built, so changes made by callers last until the next
	 * loadPlaylists.
	 */
	public static List<Playlist> getPlaylists()
	{
		return AppUtils.playlists;
	}
	
	/**
	 * Maps the fifteen columns of the SongDetail table by position, 0 through 14, so reordering or
	 * inserting columns in the schema shifts every field. The cursor is closed whether or not any
	 * rows were found.
	 */
	public static void loadSongs(Context context)
	{
		AppUtils.songs = new ArrayList<SongDetail>();
		SQLiteDatabase songDb = MusicDatabase.getSongDatabase(context);
		if (songDb != null)
		{
			Cursor cur = songDb.query("SongDetail", null, null, null, null, null, null);
			if (cur != null && cur.getCount() > 0)
			{
				cur.moveToFirst();
				while (!cur.isAfterLast())
				{
					long id = cur.getLong(0);
					String songId = cur.getString(1);
					String name = cur.getString(2);
					String artistName = cur.getString(3);
					String genre = cur.getString(4);
					String trackType = cur.getString(5);
					String streamUrl = cur.getString(6);
					int duration = cur.getInt(7);
					int favouriteCount = cur.getInt(8);
					int playbackCount = cur.getInt(9);
					int rating = cur.getInt(10);
					int playCount = cur.getInt(11);
					String album = cur.getString(12);
					String year = cur.getString(13);
					String playlistId = cur.getString(14);
					cur.moveToNext();
					// Values are read before moveToNext, so advancing here is harmless. The
					// constructor takes playlistId ahead of rating, unlike the column order, so
					// keep the argument order when editing.
					SongDetail songDetail = new SongDetail(id, songId, name, artistName, genre, trackType,
							streamUrl, duration, favouriteCount, playbackCount, playlistId, rating, playCount,
							album, year);
					AppUtils.songs.add(songDetail);
				}
			}
			if (cur != null)
			{
				cur.close();
			}
		}
	}
	
	/**
	 * Returns the list built by the last loadSongs, and it is null before that method has run.
	 */
	public static List<SongDetail> getSongs()
	{
		return AppUtils.songs;
	}
	
}
