/*
 * Bound service that streams a list of songs through one MediaPlayer, keeps a seek bar and time
 * labels in step with playback, and drives waveform and equalizer panels. A client binds, takes
 * the service from PlayMusicBinder, calls setSongs and bindViews, then setPosition and
 * playCurrentSong. playCurrentSong resets the player and calls prepareAsync; onPrepared starts the
 * track and the 100 ms progress loop, and onCompletion picks the next position from the shuffle
 * flag and repeat mode. The player, visualizer, seek bar, play button and time labels are static
 * fields, so the static releasePlayer, pauseOrResume and progressUpdater can reach them.
 * releasePlayer nulls the player, and playCurrentSong then builds a new one.
 */
package media.audio.mp3.music.player.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import media.audio.mp3.music.player.MainActivity;
import media.audio.mp3.music.player.MainApplication;
import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.VisualizerView;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.model.Song;

/**
 * Serves as its own listener for audio focus changes, for the player's prepared, completion and
 * error events, and for the main seek bar, so all playback state changes pass through the methods
 * below.
 */
public class PlayMusicService extends Service implements
		AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Updates the time labels and the seek bar every 100 milliseconds
	 * */
	public static Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop ends when mediaPlayer is null, because the post below is skipped;
			// releasePlayer also removes any post that is still pending.
			if (mediaPlayer != null){
				long totalDuration = mediaPlayer.getDuration();
				long currentDuration = mediaPlayer.getCurrentPosition();
				currentTimeView.setText(""+formatTime(currentDuration));
				durationView.setText(""+formatTime(totalDuration));
				// Updating progress bar
				int progress = calculateProgress(currentDuration, totalDuration);
				seekBar.setProgress(progress);
				// Running this again after 100 milliseconds
				progressHandler.postDelayed(this, 100);
			}
		}
	};
	/**
	 * One handler shared by progressUpdater, startProgressUpdates, the seek bar callbacks and
	 * releasePlayer, which remove its pending posts before seeking or releasing.
	 */
	public static final Handler progressHandler = new Handler();
	private String logTag = "FreeMusic";
	private static MediaPlayer mediaPlayer;
	private List<Song> songs;
	private int position;
	private TextView titleView;
	private ImageView artView;
	private boolean debugEnabled = AppUtils.debugMode;
	/**
	 * Set by playNext and playPrevious, and cleared by onPrepared or by the no-repeat branch of
	 * onCompletion.
	 */
	private boolean skipRequested = false;
	private static SeekBar seekBar;
	private static ImageButton playButton;
	private static TextView currentTimeView = null;
	private static TextView durationView = null;
	private static TextView countView = null;
	private Context appContext;
	private boolean shuffleEnabled = false;
	private boolean equalizerShown = false;
	private boolean visualizerShown = false;
	/**
	 * 0 means repeat off, 1 repeats the current song and 2 repeats the whole list; toggleRepeat
	 * moves through 0, 1, 2 and back to 0.
	 */
	private int repeatMode = 0;
	/**
	 * Only togglePlayPause clears this flag, and onPrepared sets it for each track that starts, so
	 * pauseOrResume never resumes a track the user paused.
	 */
	private static boolean playing = true;
	private ImageView shuffleButton;
	private ImageView repeatButton;
	private ImageView visualizerButton;
	private ImageView equalizerButton;
	private VisualizerView visualizerView;
	private static Visualizer visualizer;
	private Equalizer equalizer;
	private FragmentActivity mainActivity;
	private LinearLayout equalizerLayout;
	/**
	 * Handed out by onBind; the client calls getService on it to reach this instance.
	 */
	private final IBinder binder = new PlayMusicBinder();


	@Override
	public void onCreate() {
		super.onCreate();
		// Playback starts at the first song until a client calls setPosition.
		position = 0;
		appContext = getApplicationContext();
		initPlayer();
	}

	/**
	 * Called again from playCurrentSong after releasePlayer has nulled mediaPlayer, so each track
	 * gets a fresh player and a visualizer bound to its new audio session; playCurrentSong then
	 * builds the equalizer on that session too.
	 */
	public void initPlayer() {
		mediaPlayer = new MediaPlayer();
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Focus is requested again for each new player; onAudioFocusChange reacts to the result,
		// and onDestroy abandons it.
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		// Must run after the player exists, because the visualizer is attached to the player's
		// audio session id.
		setupVisualizer();
	}

	public void setSongs(List<Song> songs) {
		this.songs = songs;
	}


	@Override
	public void onAudioFocusChange(int focus) {
		// Only a transient loss and a regain are handled; permanent loss, ducking and all other
		// focus values are ignored.
		if (focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
			pauseOrResume(true);
		else if (focus == AudioManager.AUDIOFOCUS_GAIN)
			pauseOrResume(false);
	}


	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Binding ends playback completely; returning false means onRebind is not called for later
		// bindings.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(visualizer != null) visualizer.release();
		return false;
	}
	
	/**
	 * Does nothing until bindViews has supplied mainActivity, which is cast to MainActivity
	 * here and in onPrepared. Playback starts later in onPrepared, once prepareAsync completes.
	 */
	public void playCurrentSong() {
		if (mainActivity != null) {
			// releasePlayer leaves the player null after a skip, completion or error, so a new
			// player, visualizer and equalizer are built for the new audio session.
			if (mediaPlayer == null) {
				initPlayer();
				setupEqualizer();
			}
			final MainActivity activity = (MainActivity) mainActivity;
			activity.showProgressDialog();
			try {
				if(debugEnabled) Log.v(logTag, "Current Positioin : " + position);
				// The index is cached before the range check below, so an out-of-range position is
				// still stored.
				AppUtils.putCache("position",""+position);
				Song currentSong;
				if (songs != null) {
					try {
						// A position past the end of the list changes nothing: no title, no data
						// source and no prepare.
						if(position < songs.size()){
							currentSong = songs.get(position);
							if (currentSong != null) {
								MainApplication.currentSongId = currentSong.getId();
								String title = currentSong.getTitle();
								titleView.setText(title);
								// Positions count from 0, so position 2 in a list of 10 songs
								// shows "3 of 10".
								countView.setText((position + 1) + " of " + songs.size());
								AppUtils.putCache("play_song", title);
								String songStreamUrl = currentSong.getStreamUrl();
								Log.v("FreeMusic", "Stream Url : " + songStreamUrl);
								currentTimeView.setText("0:00");
								// Until the player is prepared, the label shows the duration from
								// the song's metadata; progressUpdater later replaces it with the
								// player's own value.
								durationView.setText("" + formatTime(currentSong.getDuration()));
								seekBar.setOnSeekBarChangeListener(this);
								seekBar.setProgress(0);
								seekBar.setMax(100);

								try {
									// setDataSource is only valid on an idle player, so reset
									// comes first, even for a player that was just created.
									mediaPlayer.reset();
									mediaPlayer.setDataSource(songStreamUrl);
									// Returns at once; onPrepared starts playback once the stream
									// is ready, and onError runs if it cannot be opened.
									mediaPlayer.prepareAsync();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch(SecurityException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}

		}
	}


	public void setPosition(int song) {
		position = song;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		if(debugEnabled) Log.v(logTag, "onCompletion Called");
		// The finished player is released and nulled here, so every branch below gets a fresh
		// player from playCurrentSong.
		releasePlayer();

		// Kept so updateSongHighlight can clear the old row after position has changed.
		int lastPosition = position;
		try {
			if (shuffleEnabled) {
				// With shuffle on, repeat modes 0 and 2 both jump to a random song; only mode 1
				// replays the same position.
				if (repeatMode==0) {
					Random r = new Random();
					int randomPosition = position;
					// a single song cannot be shuffled to another one
					while (randomPosition == position && songs.size() > 1) {
						randomPosition = r.nextInt(songs.size());
					}
					if(debugEnabled) Log.v(logTag, "Shuffle Song Position : " + randomPosition);
					setPosition(randomPosition);
					playCurrentSong();
					updateSongHighlight(position, lastPosition);
			
				} else if (repeatMode==1) {				
					playCurrentSong();
					updateSongHighlight(position, lastPosition);

				} else if (repeatMode==2) {				
					Random r = new Random();
					int randomPosition = position;
					while (randomPosition == position && songs.size() > 1) {
						randomPosition = r.nextInt(songs.size());
					}
					if(debugEnabled) Log.v(logTag, "Shuffle Song Position : " + randomPosition);
					setPosition(randomPosition);
					playCurrentSong();
					updateSongHighlight(position, lastPosition);
				}

			} else {
				if(repeatMode==1) {				
					playCurrentSong();
					updateSongHighlight(position, lastPosition);
					
				} else if (repeatMode==2) {
					try {
						// Repeat-all wraps around: after the last index, playback goes back to
						// index 0.
						if (position == songs.size()-1){
							position = 0;
							playCurrentSong();
							updateSongHighlight(position, lastPosition);
						} else if (position != songs.size()-1){
							position++;
							setPosition(position);
							playCurrentSong();
							updateSongHighlight(position, lastPosition);
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				} else {
					// After playNext or playPrevious, a completion before the chosen song is prepared
					// replays the current position instead of advancing, then the flag is cleared.
					if (skipRequested) {
						playCurrentSong();
						skipRequested = false;
					} else if (position != songs.size()-1) {
						position++;
						setPosition(position);
						playCurrentSong();
					}
					updateSongHighlight(position, lastPosition);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		if(debugEnabled) Log.v(logTag, "PlayMusicService OnDestroy Called");
		// Also clears the playing flags and stops the progress loop through releasePlayer before
		// the equalizer and audio focus are let go.
		releasePlayer();
		if(equalizer != null) equalizer.release();
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
	}
	
	public static void releasePlayer() {
		// The playing icon and playback flags are cleared first, so the UI shows a stopped state
		// even when there is no player.
		MainActivity.updatePlayingIcon(false);
		AppUtils.setMusicPlaying(false);
		AppUtils.setPlaylistPlaying(false);
		AppUtils.setRadioPlaying(false);
		// Stops the progress loop, which would otherwise keep reading a released player.
		if(progressHandler != null) progressHandler.removeCallbacks(progressUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
		}
		if(visualizer !=null) visualizer.release();
		// Callers check for null to know that initPlayer must run before the next track.
		mediaPlayer = null;
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		if(debugEnabled) Log.v(logTag, "onError Called");
		if (mainActivity != null) {
			final MainActivity activity = (MainActivity) mainActivity;
			activity.hideProgressDialog();
		}
		if(debugEnabled) Log.v(logTag, "Error what : "+ what);
		if(debugEnabled) Log.v(logTag, "Error extra : " + extra);
		if(debugEnabled) {
			Log.v(logTag, String.format("Error(%s%s)", what, extra));
		}
		releasePlayer();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion for this failure.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Assumes bindViews has supplied the MainActivity; playCurrentSong only starts a prepare
		// when mainActivity is set.
		final MainActivity activity = (MainActivity) mainActivity;
		activity.hideProgressDialog();
		player.start();
		playing = true;
		skipRequested = false;
		startProgressUpdates();
		MainActivity.updatePlayingIcon(true);
		AppUtils.setMusicPlaying(true);
		AppUtils.setPlaylistPlaying(false);
		AppUtils.setRadioPlaying(false);
	}

	/**
	 * The seek bar, play button and time labels go into static fields for the static updater.
	 * mainActivity must be the MainActivity, because it is cast to that type elsewhere.
	 * The equalizer is built here and needs mediaPlayer to exist, otherwise the layout stays
	 * empty until playCurrentSong builds it on the new player.
	 */
	public void bindViews(TextView titleView, ImageView artView, SeekBar seekBar, ImageButton playButton,
			TextView currentTime, TextView songDuration, ImageView repeatButton, ImageView shuffleButton,
			VisualizerView visualizerView, ImageView visualizerButton, FragmentActivity mainActivity,
			ImageView equalizerButton, LinearLayout equalizerLayout, TextView textView) {

		this.titleView = titleView;
		this.artView = artView;
		PlayMusicService.seekBar = seekBar;
		PlayMusicService.playButton = playButton;
		PlayMusicService.currentTimeView = currentTime;
		PlayMusicService.durationView = songDuration;
		this.repeatButton = repeatButton;
		this.shuffleButton = shuffleButton;
		this.visualizerView = visualizerView;
		this.visualizerButton = visualizerButton;
		this.mainActivity = mainActivity;
		this.equalizerButton = equalizerButton;
		this.equalizerLayout = equalizerLayout;
		// Releases any earlier equalizer and rebuilds its controls in the new layout, which needs
		// a player to exist.
		setupEqualizer();
		PlayMusicService.countView = textView;
	}

	public void togglePlayPause() {
		if (mediaPlayer != null) {
			// Both branches require a positive duration, so a tap before the track reports its
			// length does nothing.
			if (mediaPlayer.isPlaying() && mediaPlayer.getDuration()>0) {
				mediaPlayer.pause();
				playing = false;
				if (playButton != null) {
					playButton.setImageResource(R.drawable.btn_play);
					MainActivity.updatePlayingIcon(false);
					AppUtils.setMusicPlaying(false);
					AppUtils.setPlaylistPlaying(false);
				}
			} else if(mediaPlayer.getDuration()>0) {
				mediaPlayer.start();
				playing = true;
				playButton.setImageResource(R.drawable.btn_pause);
				MainActivity.updatePlayingIcon(true);
				AppUtils.setMusicPlaying(true);
				AppUtils.setRadioPlaying(false);
				AppUtils.setPlaylistPlaying(false);

			}
		}
	}

	/**
	 * Static so it can work on the shared player; when playing is false (a user pause), neither a
	 * focus loss nor a regain changes anything.
	 */
	public static void pauseOrResume(boolean pause) {
		if (mediaPlayer != null) {
			if (playing) {
				if (pause) {
					mediaPlayer.pause();
					if (playButton != null) {
						playButton.setImageResource(R.drawable.btn_play);
						MainActivity.updatePlayingIcon(false);
						AppUtils.setMusicPlaying(false);
						AppUtils.setRadioPlaying(false);
						AppUtils.setPlaylistPlaying(false);
					}
				} else {
					mediaPlayer.start();
					if (playButton != null) {
						playButton.setImageResource(R.drawable.btn_pause);
						MainActivity.updatePlayingIcon(true);
						AppUtils.setMusicPlaying(true);
						AppUtils.setRadioPlaying(false);
						AppUtils.setPlaylistPlaying(false);
					}
				}
			}
		}
	}

	public void playPrevious() {
		// At index 0 nothing happens; there is no wrap to the end of the list.
		if (position != 0) {
			position--;
			setPosition(position);
			// Set so that a completion arriving before the new track is prepared replays this
			// position instead of moving on again.
			skipRequested = true;
			releasePlayer();
			playCurrentSong();
		}
	}

	public void playNext() {
		// At the last index nothing happens, even in repeat-all mode; only onCompletion wraps
		// around.
		if (position != songs.size()-1) {
			position++;
			setPosition(position);
			skipRequested = true;
			releasePlayer();
			playCurrentSong();
		}
	}

	public void toggleShuffle() {
		int current_color = AppUtils.getColor();
		// The ON state draws a white icon on a background tinted with the app color; the OFF state
		// swaps them to a colored icon on white.
		if (shuffleEnabled) {
			shuffleEnabled = false;
			Toast.makeText(getApplicationContext(), "Shuffle is OFF", Toast.LENGTH_SHORT).show();
			shuffleButton.setColorFilter(current_color);
			Drawable drawable = getResources().getDrawable(R.drawable.imageview_shape);
			drawable.setColorFilter(0xFFffffff, PorterDuff.Mode.SRC_ATOP);
			shuffleButton.setBackgroundDrawable(drawable);

		} else {
			shuffleEnabled = true;
			Toast.makeText(getApplicationContext(), "Shuffle is ON", Toast.LENGTH_SHORT).show();
			shuffleButton.setColorFilter(0xFFffffff);
			Drawable drawable = getResources().getDrawable(R.drawable.imageview_shape);
			drawable.setColorFilter(current_color, PorterDuff.Mode.SRC_ATOP);
			shuffleButton.setBackgroundDrawable(drawable);
		}
	}

	public void toggleRepeat() {
		int current_color = AppUtils.getColor();
		// Each branch moves to the next mode and swaps the icon: repeat_one for mode 1, and the
		// plain repeat icon for modes 2 and 0, which differ only in their colors.
		if (repeatMode==0) {
			if(debugEnabled) Log.v(logTag, "Repeat of Current Song");
			repeatMode=1;
			Drawable repeat_one = getResources().getDrawable(R.drawable.repeat_one);
			repeatButton.setImageDrawable(repeat_one);
			repeatButton.setColorFilter(0xFFffffff);
			Drawable drawable = getResources().getDrawable(R.drawable.imageview_shape);
			drawable.setColorFilter(current_color, PorterDuff.Mode.SRC_ATOP);
			repeatButton.setBackgroundDrawable(drawable);

		} else if (repeatMode==1) {
			if(debugEnabled) Log.v(logTag, "Repeat of All Song");
			repeatMode=2;
			Drawable repeat_all = getResources().getDrawable(R.drawable.repeat);
			repeatButton.setImageDrawable(repeat_all);
			repeatButton.setColorFilter(0xFFffffff);
			Drawable drawable = getResources().getDrawable(R.drawable.imageview_shape);
			drawable.setColorFilter(current_color, PorterDuff.Mode.SRC_ATOP);
			repeatButton.setBackgroundDrawable(drawable);

		} else if (repeatMode==2) {
			if(debugEnabled) Log.v(logTag, "Repeat off");
			repeatMode=0;
			Drawable repeat_all = getResources().getDrawable(R.drawable.repeat);
			repeatButton.setColorFilter(current_color);
			Drawable drawable = getResources().getDrawable(R.drawable.imageview_shape);
			drawable.setColorFilter(0xFFffffff, PorterDuff.Mode.SRC_ATOP);
			repeatButton.setBackgroundDrawable(drawable);
			repeatButton.setImageDrawable(repeat_all);
		}
	}

	public void toggleVisualizer() {
		int current_color = AppUtils.getColor();
		// On hide, the panel shown in its place follows equalizerShown: the equalizer if it is
		// set, otherwise the album art.
		if(visualizerShown) {
			visualizerShown = false;
			visualizerView.setVisibility(View.GONE);
			visualizerButton.setColorFilter(current_color);
			if(equalizerShown){
				artView.setVisibility(View.GONE);
				equalizerLayout.setVisibility(View.VISIBLE);
			} else {
				artView.setVisibility(View.VISIBLE);
				equalizerLayout.setVisibility(View.GONE);
			}
			Drawable drawable = getResources().getDrawable(R.drawable.imageview_shape);
			drawable.setColorFilter(0xFFffffff, PorterDuff.Mode.SRC_ATOP);
			visualizerButton.setBackgroundDrawable(drawable);
		} else {
			visualizerShown = true;
			visualizerView.setVisibility(View.VISIBLE);
			artView.setVisibility(View.VISIBLE);
			visualizerButton.setColorFilter(0xFFffffff);
			// Showing the waveform hides the equalizer panel but leaves equalizerShown as it is,
			// so hiding the waveform later brings the equalizer back.
			equalizerLayout.setVisibility(View.GONE);
			Drawable drawable = getResources().getDrawable(R.drawable.imageview_shape);
			drawable.setColorFilter(current_color, PorterDuff.Mode.SRC_ATOP);
			visualizerButton.setBackgroundDrawable(drawable);
		}
	}

	public void toggleEqualizer() {
		int current_color = AppUtils.getColor();
		if(equalizerShown) {	
			equalizerShown = false;
			equalizerButton.setColorFilter(current_color);
			equalizerLayout.setVisibility(View.GONE);
			artView.setVisibility(View.VISIBLE);
			if(visualizerShown) {
				visualizerView.setVisibility(View.VISIBLE);
			} else {
				visualizerView.setVisibility(View.GONE);
			}
			Drawable drawable = getResources().getDrawable(R.drawable.imageview_shape);
			drawable.setColorFilter(0xFFffffff, PorterDuff.Mode.SRC_ATOP);
			equalizerButton.setBackgroundDrawable(drawable);
		} else {
			equalizerShown = true;
			if(equalizerLayout != null) {
				// An empty layout means the equalizer could not be built in bindViews because no
				// player existed yet, so it is built now.
				if(equalizerLayout.getChildCount() == 0) setupEqualizer();
			}
			equalizerButton.setColorFilter(0xFFffffff);
			equalizerLayout.setVisibility(View.VISIBLE);
			artView.setVisibility(View.GONE);
			visualizerView.setVisibility(View.GONE);
			Drawable drawable = getResources().getDrawable(R.drawable.imageview_shape);
			drawable.setColorFilter(current_color, PorterDuff.Mode.SRC_ATOP);
			equalizerButton.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Function to get Progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 * */
	private static int calculateProgress(long currentDuration, long totalDuration){
		Double percentage = 0.0;
		// Example: 65,500 ms of 200,900 ms gives 65 of 200 seconds, 32.5 percent, shown as 32. A
		// total under one second gives 0/0, NaN, which intValue turns into 0.
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);
		percentage =(((double)currentSeconds/totalSeconds)*100);
		return percentage.intValue();
	}
	
	public void startProgressUpdates() {
		progressHandler.postDelayed(progressUpdater, 100);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the updater while the user drags, so it does not overwrite the thumb position.
		progressHandler.removeCallbacks(progressUpdater);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		PlayMusicService.seekBar.setProgress(progress);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(progressHandler != null) progressHandler.removeCallbacks(progressUpdater);
		if (mediaPlayer != null){
			int totalDuration = mediaPlayer.getDuration();
			// Seeking happens only when the drag ends; the updater is restarted after the seek so
			// labels continue from the new point.
			int currentPosition = computeSeekPosition(seekBar.getProgress(), totalDuration);
			// forward or backward to certain seconds
			mediaPlayer.seekTo(currentPosition);
			// update timer progress again
			startProgressUpdates();
		}
	}
	/**
	 * 
	 * @param progress -
	 * @param totalDuration
	 * return current duration in milliseconds
	 * */

	private int computeSeekPosition(int progress, int totalDuration) {
		int currentDuration = 0;
		// Works in whole seconds: progress 50 of a 200,900 ms track gives 50% of 200 s, 100 s,
		// returned as 100,000 ms.
		currentDuration = (int) (((double)progress / 100.0 * (int) (totalDuration / 1000))) * 1000;
		// return current duration in milliseconds
		return currentDuration;
	}


	private static String formatTime(long millis) {
		// Example: 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, shown as "1:2:05"; minutes
		// are not zero-padded, while seconds are, so 65,000 ms shows "1:05".
		int hours = (int) (millis / 3600000L);
		int minutes = (int) (millis % 3600000L) / 60000;
		int seconds = (int) (millis % 3600000L % 60000L / 1000L);
		
		return (hours > 0 ? hours + ":" : "") + minutes + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);
	}
	
	private void setupVisualizer() {
		if(mediaPlayer != null) {
			try {
				// Bound to the current player's session, which is why initPlayer builds a new
				// visualizer for each new player.
				visualizer = new Visualizer(mediaPlayer.getAudioSessionId());

				visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

				// Only waveform data is requested (waveform true, FFT false), at half the maximum
				// capture rate, and each capture is passed to the view if one is bound.
				visualizer.setDataCaptureListener(
						new Visualizer.OnDataCaptureListener() {

							public void onWaveFormDataCapture(Visualizer visualizer,
									byte[] bytes, int samplingRate) {
								if(visualizerView != null) {
									visualizerView.updateWaveform(bytes);
								}
							}

							public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
									int samplingRate) {

							}
						}, Visualizer.getMaxCaptureRate() / 2, true, false);

				visualizer.setEnabled(true);

			} catch (Exception e) {
				// On any failure the visualizer is left null and playback goes on without a
				// waveform.
				visualizer = null;
			}
		}
	}

	private void setupEqualizer() {
		int current_color = AppUtils.getColor();
		if(mediaPlayer != null) {
			// Old controls are cleared so each rebuild shows exactly one set of bands.
			if(equalizerLayout != null) equalizerLayout.removeAllViews();

			try {
				// An earlier equalizer is released so only one stays attached.
				if(equalizer != null) equalizer.release();
				// Create the Equalizer object (an AudioEffect subclass) and attach it to our media player,
				// with a default priority (0).
				equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
				equalizer.setEnabled(true);

				TextView eqHeader = new TextView(this);
				eqHeader.setText("Equalizer:");
				ViewGroup.LayoutParams eqHeader_layont = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				eqHeader.setLayoutParams(eqHeader_layont);
				eqHeader.setGravity(Gravity.CENTER);
				if(AppUtils.isLargeScreen(getApplicationContext()))
					eqHeader.setTextSize(25);
				else
				eqHeader.setTextSize(20);
				eqHeader.setTextColor(current_color);
				equalizerLayout.addView(eqHeader);

				short bands = equalizer.getNumberOfBands();

				// The range is in millibels; dividing by 100 below shows dB, so -1500 appears as
				// "-15 dB".
				final short minEQLevel = equalizer.getBandLevelRange()[0];
				final short maxEQLevel = equalizer.getBandLevelRange()[1];

				for (short i = 0; i < bands; i++) {
					final short band = i;

					TextView freqTextView = new TextView(this);
					freqTextView.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
					// Center frequencies are given in milliHertz, so dividing by 1000 gives Hz.
					freqTextView.setText((equalizer.getCenterFreq(band) / 1000) + " Hz");   
					freqTextView.setTextColor(current_color);
					if(AppUtils.isLargeScreen(getApplicationContext()))
						freqTextView.setTextSize(20);
					else
					freqTextView.setTextSize(16);
					equalizerLayout.addView(freqTextView);

					LinearLayout row = new LinearLayout(this);
					row.setOrientation(LinearLayout.HORIZONTAL);

					TextView minDbTextView = new TextView(this);
					minDbTextView.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					minDbTextView.setTextColor(current_color);
					minDbTextView.setText((minEQLevel / 100) + " dB");

					TextView maxDbTextView = new TextView(this);
					maxDbTextView.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					maxDbTextView.setTextColor(current_color);
					maxDbTextView.setText((maxEQLevel / 100) + " dB");

					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.weight = 1;

					SeekBar bar = new SeekBar(this);
					bar.setLayoutParams(layoutParams);
					// The bar runs from 0 to the width of the range; with a range of -1500 to 1500
					// its max is 3000, and a level of 0 sits at progress 1500.
					bar.setMax(maxEQLevel - minEQLevel);
					bar.setProgress(equalizer.getBandLevel(band) - minEQLevel);
					bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
							// Moves progress back into the level range: progress 0 maps to the
							// minimum level and progress max to the maximum.
							equalizer.setBandLevel(band, (short) (progress + minEQLevel));
						}

						public void onStartTrackingTouch(SeekBar seekBar) {}

						public void onStopTrackingTouch(SeekBar seekBar) {}
					});
					if(AppUtils.isLargeScreen(getApplicationContext())) {
						minDbTextView.setTextSize(20);
						maxDbTextView.setTextSize(20);
					}
					else {
						minDbTextView.setTextSize(16);
						maxDbTextView.setTextSize(16);
					}

					row.addView(minDbTextView);
					row.addView(bar);
					row.addView(maxDbTextView);

					equalizerLayout.addView(row);

				}		

			} catch (Exception e) {
				// Any failure, including a missing equalizerLayout, leaves the equalizer null, and
				// the layout keeps whatever controls were added before the failure.
				equalizer = null;
			}
		}
	}

	
	/**
	 * Assumes child index N in the song list layout is the song at position N. The new row is
	 * matched against MainApplication.currentSongId, which playCurrentSong set from the current song.
	 */
	private void updateSongHighlight(int position, int lastPosition) {
		if(debugEnabled) Log.v(logTag, "Last Position : " + lastPosition);
		if(debugEnabled) Log.v(logTag, "Current Position : " + position);
		
		// Rows are only restyled while the "SearchMusic" fragment is visible; otherwise nothing
		// changes.
		Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag(
				"SearchMusic");
		
		if (fragment != null) {
			if (fragment.isVisible()) {

				LinearLayout song_list_layout = (LinearLayout) fragment.getView()
						.findViewById(R.id.song_list_linearlayout);
				if(song_list_layout != null) {
					if(song_list_layout.getChildCount() > 0) {
						// getChildAt returns null for an index outside the list, so that row is
						// skipped.
						RelativeLayout lastView = (RelativeLayout) song_list_layout.getChildAt(lastPosition);
						if(lastView != null) {
							ImageView last_playView = (ImageView) lastView.findViewById(R.id.play_music_imageview);
							TextView last_user = (TextView) lastView.findViewById(R.id.song_user_textview);
							ImageView last_like = (ImageView) lastView.findViewById(R.id.song_like_imageview);
							ImageView last_play = (ImageView) lastView.findViewById(R.id.song_play_imageview);
							TextView last_title = (TextView) lastView.findViewById(R.id.song_title_textview);
							String last_song_id = (String) last_user.getTag();
							int current_color = AppUtils.getColor();
							lastView.setBackgroundColor(Color.WHITE);
							last_like.setColorFilter(current_color);
							last_play.setColorFilter(current_color);
							last_user.setTextColor(Color.BLACK);
							// The playing animation on the old row is cancelled and its view
							// hidden.
							final Animation animation = last_playView.getAnimation();
							if(animation!=null) {
								animation.cancel();
								last_playView.setVisibility(View.GONE);	
							}
							
							song_list_layout.invalidate();
						}

						RelativeLayout view = (RelativeLayout) song_list_layout.getChildAt(position);
						if(view != null) {
							final ImageView playView = (ImageView) view.findViewById(R.id.play_music_imageview);
							TextView user = (TextView) view.findViewById(R.id.song_user_textview);
							ImageView like = (ImageView) view.findViewById(R.id.song_like_imageview);
							ImageView play = (ImageView) view.findViewById(R.id.song_play_imageview);
							String song_id = (String) user.getTag();

							if(MainApplication.currentSongId != null) {
								// The new row is only highlighted when its tag matches the song
								// that playCurrentSong just set as current.
								if (song_id.equalsIgnoreCase(MainApplication.currentSongId)) {
									int current_color = AppUtils.getColor();
									view.setBackgroundColor(current_color);
									like.setColorFilter(Color.WHITE);
									play.setColorFilter(Color.WHITE);
									user.setTextColor(Color.WHITE);
									playView.setVisibility(View.VISIBLE);
									playView.setImageResource(R.drawable.animation);
									final AnimationDrawable animationDrawable = 
											(AnimationDrawable) playView.getDrawable();
									final  PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
									// Posted to the view's queue so the frame animation is tinted
									// and started after the new drawable is in place.
									playView.post(new Runnable() {

										public void run() {
											animationDrawable.setColorFilter(Color.WHITE, mode);
											animationDrawable.start();
										}
									});
									song_list_layout.invalidate();
								}
							}
						}
					}
				}
		    }
		}

	}
	
	 /**
	  * Local binder: clients in the same process get the service instance itself and call its
	  * public methods directly.
	  */
	 public class PlayMusicBinder extends Binder {
		 public PlayMusicService getService() {
	            // Return this instance so clients can call public methods
	            return PlayMusicService.this;
	        }
	 }
}
