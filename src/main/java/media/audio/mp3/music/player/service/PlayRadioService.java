/*
 * Streams internet radio stations in a bound Android service. The activity binds, calls bindUi and
 * setSongs, picks an index with setCurrentIndex, then calls playSong. playSong asks PlaylistTask
 * to download the station's XSPF playlist on a background thread, takes the first track's location
 * from it and hands that to the MediaPlayer for asynchronous preparation. Prepare, completion,
 * error and audio-focus callbacks then drive playback, the activity's progress dialog and the
 * shared AppUtils playing flags. The player and the playing flag are static, so releasePlayer can
 * reach them without an instance.
 */
package media.audio.mp3.music.player.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.model.RadioStation;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PlayRadioService extends Service implements AudioManager.OnAudioFocusChangeListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	private String logTag = "FreeMusic";
	private boolean debug = AppUtils.debugMode;

	private List<RadioStation> songs;
	private int currentIndex;
	private boolean skipping = false;
	/**
	 * Cleared only by a manual pause and set by a manual resume. setFocusPaused checks it so that
	 * regaining focus never restarts a stream the user paused.
	 */
	private static boolean playing = true;
	private TextView songTextView;
	private ImageButton playButton;
	private FragmentActivity activity;
	private final IBinder binder = new RadioServiceBinder();

	/**
	 * Static so that the static releasePlayer can stop it. It is null between releasePlayer and
	 * the next initPlayer, which playSong calls on demand.
	 */
	private static MediaPlayer player;

	@Override
	public void onCreate() {
		// Violations are only logged: the drawer adapter inflates rows with the application context,
		// which StrictMode flags.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
		super.onCreate();
		currentIndex = 0;
		// The player exists before the first bind, so the first playSong does not need to create
		// it.
		initPlayer();
	}

	public void initPlayer() {
		player = new MediaPlayer();
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// request audio focus for playback
		audioManager.requestAudioFocus(this,
				// use music stream
				AudioManager.STREAM_MUSIC,
				// request permanent focus
				AudioManager.AUDIOFOCUS_GAIN);

		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

	}

	@Override
	public void onAudioFocusChange(int change) {
		// Transient and permanent focus loss both pause the stream; other changes, such as a duck
		// request, leave playback as it is.
		if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS) {
			// pause playback
			setFocusPaused(true);
		} else if (change == AudioManager.AUDIOFOCUS_GAIN) {
			// start playing again
			setFocusPaused(false);
		}

	}

	public void setSongs(List<RadioStation> stations) {
		this.songs = stations;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		// Returning false means a later bind goes through onBind again rather than onRebind.
		return false;
	}

	/**
	 * Does nothing until bindUi has supplied an activity. The progress dialog opened here is
	 * closed by onPrepared, onError or the failure path of playStreamUrl.
	 */
	public void playSong() {
		if (activity != null) {
			if (player == null) {
				initPlayer();
			}
			((MainActivity) activity).showProgressDialog();

			if (debug) {
				Log.v(logTag, "Current Positioin : " + currentIndex);
			}

			// The index is cached as a string, for example "3".
			AppUtils.putCache("radio_position", String.valueOf(currentIndex));

			if (songs != null && currentIndex < songs.size()) {
				RadioStation playSong = songs.get(currentIndex);

				if (playSong != null) {
					// get title
					String songTitle = playSong.getName();
					songTextView.setText(songTitle);
					AppUtils.putCache("radio_play_song", songTitle);

					// get id
					String id = playSong.getId();

					Log.v(logTag, "Song Id : " + id);

					String stream_url = "http://yp.shoutcast.com/sbin/tunein-station.xspf?id=" + id;

					// Playback does not start here: the task fetches the playlist, and onPrepared
					// starts the player once the stream is buffered.
					new PlaylistTask().execute(stream_url);

				}
			}
		}
	}

	public static String getElementText(Element element) {

		String text = "";
		Node child = element.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			text = cd.getData();
		}
		return text;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		if (debug) {
			Log.v(logTag, "onCompletion Called");
		}
		releasePlayer();

		// A manual skip has already moved the index, so the current station is played as it is.
		if (skipping) {
			playSong();
			skipping = false;
		} else {
			// Auto-advance stops at the last station: with 5 stations, completion at index 4 plays
			// nothing further.
			if (currentIndex != songs.size() - 1) {
				currentIndex = currentIndex + 1;
				setCurrentIndex(currentIndex);
				playSong();
			}
		}
	}

	@Override
	public void onDestroy() {
		if (debug) {
			Log.v(logTag, "PlayMusicService OnDestroy Called");
		}

		releasePlayer();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
	}

	/**
	 * The playing flags and the activity icon are reset even when no player exists, so the UI
	 * shows "stopped" after every call.
	 */
	public static void releasePlayer() {
		MainActivity.updatePlayingIcon(false);
		AppUtils.setMusicPlaying(false);
		AppUtils.setRadioPlaying(false);
		AppUtils.setPlaylistPlaying(false);
		if (player != null) {
			player.stop();
			player.reset();
			player.release();
		}
		player = null;
	}

	@Override
	public boolean onError(MediaPlayer arg0, int what, int extra) {
		if (debug) {
			Log.v(logTag, "onError Called");
		}

		if (activity != null) {
			((MainActivity) activity).hideProgressDialog();
		}

		if (debug) {
			Log.v(logTag, "Error what : " + what);
			Log.v(logTag, "Error extra : " + extra);
			Log.v(logTag, String.format("Error(%s%s)", what, extra));
		}

		releasePlayer();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion and auto-advance.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		((MainActivity) activity).hideProgressDialog();
		player.start();

		MainActivity.updatePlayingIcon(true);
		AppUtils.setMusicPlaying(false);
		AppUtils.setRadioPlaying(true);
		AppUtils.setPlaylistPlaying(false);
	}

	public void bindUi(TextView textView, ImageButton imgbtn, FragmentActivity activity) {
		songTextView = textView;
		playButton = imgbtn;
		this.activity = activity;
	}

	/**
	 * The static playing flag records which way the user last toggled, for later use by
	 * setFocusPaused.
	 */
	public void togglePlayPause() {
		if (player != null) {
			if (player.isPlaying()) {
				player.pause();
				playing = false;
				if (playButton != null) {
					playButton.setImageResource(R.drawable.btn_play);
					MainActivity.updatePlayingIcon(false);
					AppUtils.setMusicPlaying(false);
					AppUtils.setRadioPlaying(false);
					AppUtils.setPlaylistPlaying(false);
				}
			} else {
				player.start();
				playing = true;
				playButton.setImageResource(R.drawable.btn_pause);
				MainActivity.updatePlayingIcon(true);
				AppUtils.setMusicPlaying(false);
				AppUtils.setRadioPlaying(true);
				AppUtils.setPlaylistPlaying(false);
			}
		}
	}

	/**
	 * Acts only while the user has not paused manually, so focus changes never override a manual
	 * pause.
	 */
	public void setFocusPaused(boolean isPause) {
		if (player != null) {
			if (playing) {
				if (isPause) {
					player.pause();
					if (playButton != null) {
						playButton.setImageResource(R.drawable.btn_play);
						MainActivity.updatePlayingIcon(false);
						AppUtils.setMusicPlaying(false);
						AppUtils.setRadioPlaying(false);
					}
				} else {
					player.start();
					if (playButton != null) {
						playButton.setImageResource(R.drawable.btn_pause);
						MainActivity.updatePlayingIcon(true);
						AppUtils.setMusicPlaying(false);
						AppUtils.setRadioPlaying(true);
						AppUtils.setPlaylistPlaying(true);
					}
				}
			}
		}
	}

	/**
	 * The index is moved before releasePlayer so that playSong caches and plays the new station.
	 * The skipping flag is raised only for the duration of the restart.
	 */
	public void playPrevious() {
		if (currentIndex != 0) {
			currentIndex = currentIndex - 1;
			setCurrentIndex(currentIndex);
			skipping = true;
			releasePlayer();
			playSong();
			skipping = false;
		}
	}

	public void playNext() {
		// At the last index this returns without changing the station.
		if (currentIndex != songs.size() - 1) {
			currentIndex = currentIndex + 1;
			setCurrentIndex(currentIndex);
			skipping = true;
			releasePlayer();
			playSong();
			skipping = false;
		}
	}

	/**
	 * Returned from onBind; getService gives the bound client direct access to this service's
	 * methods.
	 */
	public class RadioServiceBinder extends Binder {
		public PlayRadioService getService() {
			return PlayRadioService.this;
		}
	}

	/**
	 * doInBackground runs the network fetch off the main thread, and onPostExecute runs
	 * playStreamUrl on the main thread, where the player and dialogs may be touched.
	 */
	public class PlaylistTask extends AsyncTask<String, Void, String[]> {

		@Override
		protected String[] doInBackground(String... params) {
			return fetchPlaylistUrls(params);
		}

		@Override
		protected void onPostExecute(String[] urls) {
			playStreamUrl(urls);
		}

		/**
		 * Keeps every non-blank line that does not start with '#', trimmed and URI-decoded. For
		 * example, the lines "<playlist>", "" and "# note" give just "<playlist>". Any exception
		 * yields null, which playStreamUrl reports as a connection error; an empty body yields an
		 * empty array instead.
		 */
		protected String[] fetchPlaylistUrls(String... params) {
			// parse url from file
			String[] urls = null;
			BufferedReader reader = null;
			Vector<String> v = new Vector<String>();
			HttpClient client = new DefaultHttpClient();
			try {

				HttpGet request = new HttpGet();
				request.setURI(new URI(params[0]));
				HttpResponse response = client.execute(request);
				reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					String trim = line.trim();
					if (!trim.equals("") && !(trim.charAt(0) == '#')) {
						v.add(Uri.decode(trim));
					}
				}
				reader.close();
				urls = v.toArray(new String[0]);

			} catch (Exception e) {
				urls = null;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Shutting the connection manager down frees the connection on both the success
				// and the failure path.
				client.getConnectionManager().shutdown();
			}
			return urls;
		}

		/**
		 * Rejoins the kept lines with newlines so the XSPF text can be parsed as a single XML
		 * document. Only the first <location> inside the first <track> is used.
		 */
		protected void playStreamUrl(String[] urls) {

			if (urls != null && urls.length > 0) {
				// the playlist document is made of all its lines
				if (debug) {
					Log.v(logTag, "Line : " + urls[0].toString());
				}

				String line = TextUtils.join("\n", urls);
				String streamUrl = null;

				if (line != null) {

					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// Entity references are left unexpanded while the downloaded playlist is
					// parsed.
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder;
					try {
						builder = factory.newDocumentBuilder();

						InputSource is = new InputSource();
						is.setCharacterStream(new StringReader(line));
						Document document;
						if (is != null) {
							document = builder.parse(is);
							if (document != null) {
								NodeList documentNodeList = document.getElementsByTagName("track");
								if (documentNodeList != null && documentNodeList.getLength() > 0) {
									Element trackElement = (Element) documentNodeList.item(0);
									NodeList trackElementList = trackElement.getElementsByTagName("location");
									if (trackElementList != null && trackElementList.getLength() > 0) {
										Element locationElement = (Element) trackElementList.item(0);
										streamUrl = getElementText(locationElement);
										Log.v(logTag, "Location: " + streamUrl);
									}
								}
							}
						}

					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				try {
					if (streamUrl != null) {
						// The reset returns the player to its idle state, which setDataSource
						// requires.
						player.reset();
						player.setDataSource(streamUrl);
						player.prepareAsync();
						// Returning here skips the error dialog; the progress dialog is then
						// closed by onPrepared or onError.
						return;
					}

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// no stream could be started: close the progress dialog and say why
			((MainActivity) activity).hideProgressDialog();
			// A null result means the download failed. Any other case, such as an empty playlist,
			// no track or location, or a rejected data source, is reported as a server parse
			// error.
			AppUtils.showAlertDialog(activity, activity.getString(urls == null ? R.string.internet_connection_error
					: R.string.server_parse_error), false);
		}
	}
}
