/*
 * Lists playlist songs with a text filter, a delete mode and a highlight for the song now playing.
 * songs is the caller's list and is what the view shows; allSongs is a copy of the full set taken
 * at construction, which filter draws from and which deletion keeps in step. Deleting a row
 * removes it from the database, from both lists and from the app-wide song list in AppUtils before
 * the view is refreshed. The setters and mode switches all end in notifyDataSetChanged so the rows
 * rebind.
 */
package media.audio.mp3.music.player.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.database.MusicDatabase;
import media.audio.mp3.music.player.model.SongDetail;

public class PlaylistSearchAdapter extends BaseAdapter {

	private FragmentActivity		activity;
	Context							context;
	/**
	 * Same list object the caller passed in; filter and clearSongs clear and refill it in place,
	 * so the caller's list changes too.
	 */
	private List<SongDetail>		songs = null;
	private ArrayList<SongDetail>	allSongs;
	private String					playingTitle = null;
	public boolean						deleteMode = false;
	LayoutInflater					inflater;

	/**
	 * Caches a row's views in its tag so that recycled rows skip findViewById.
	 */
	public class ViewHolder {
		TextView				songTitle;
		ImageView				deleteImage;
		ImageView				songImage;
		ImageView				playImage;
	}

	public PlaylistSearchAdapter(Context context,	List<SongDetail> songs, String playingTitle, FragmentActivity activity) {
		super();
		this.context = context;
		this.songs = songs;
		this.inflater = LayoutInflater.from(this.context);
		this.allSongs = new ArrayList<SongDetail>();
		this.allSongs.addAll(songs);
		this.playingTitle = playingTitle;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return this.songs.size();
	}

	@Override
	public Object getItem(int position) {
		return getSong(position);
	}
	
	public SongDetail getSong(int position) {
		return this.songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.custom_playlist_music_search_row,null);
			
			holder.songTitle = (TextView) convertView.findViewById(R.id.song_title_textview);
			holder.songImage = (ImageView) convertView.findViewById(R.id.song_imageview);
			holder.deleteImage=(ImageView)convertView.findViewById(R.id.delete_imageview);
			holder.playImage=(ImageView)convertView.findViewById(R.id.play_music_imageview);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (deleteMode) {
			holder.deleteImage.setVisibility(View.VISIBLE);
		} else {
			holder.deleteImage.setVisibility(View.GONE);
		}
		String title = this.songs.get(position).getTitle();
		
		// A row is highlighted only when its title equals playingTitle and AppUtils reports the
		// playlist as playing; titles are matched exactly, so two songs with the same title both
		// match.
		if (playingTitle != null) {
			if (title.equals(playingTitle)) {
				holder.songTitle.setText(title);
				if (AppUtils.isPlaylistPlaying()) {
					holder.playImage.setVisibility(View.VISIBLE);
					holder.playImage.setImageResource(R.drawable.animation);
					// Started in a posted runnable so the animation begins once the view is
					// attached and the drawable is set; it is tinted white to stand out on the
					// coloured background.
					holder.playImage.post( new Runnable() {
						@Override
						public void run() {
							AnimationDrawable frameAnimation = (AnimationDrawable) holder.playImage.getDrawable();
							frameAnimation.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
							frameAnimation.start();
						}
					});

					convertView.setBackgroundColor(AppUtils.getColor());
				}
				else
				{
					 holder.playImage.setVisibility(View.GONE);
				}

			}
			else {
				holder.songTitle.setText(title);
				holder.playImage.setVisibility(View.GONE);
				convertView.setBackgroundColor(Color.WHITE);
			}
		}
		else {
			holder.songTitle.setText(title);
			holder.playImage.setVisibility(View.GONE);
			convertView.setBackgroundColor(Color.WHITE);
		}
		
		// The listener is replaced on every bind so that it carries this row's current position.
		holder.deleteImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog(position);
			}
		});
		
		return convertView;
	}

	/**
	 * position refers to songs as they were when the row was bound; the row is removed from the
	 * lists only if MusicDatabase.deleteSong reports at least one affected row.
	 */
	public void showDeleteDialog(final int position) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_option_alert_dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		TextView message = (TextView) dialog.findViewById(R.id.alert_message_textview);
		Button buttonYes = (Button) dialog.findViewById(R.id.yes_button);
		Button buttonNo = (Button) dialog.findViewById(R.id.no_button);

		message.setText(context.getString(R.string.delete_song_alert));
		buttonYes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
				int result = 0;
				if(AppUtils.debugMode) {
					Log.v("FreeMusic", "Delete Button Clicked Postion : " + position);
				}
				SongDetail		song;
				
				song = songs.get(position);
				
				if (song != null) {
					String			songId = song.getSongId();
					String			playlistId = song.getPlaylistId();
					
					result = MusicDatabase.deleteSong(songId, playlistId, context);

					if(result > 0) {
						songs.remove(position);
						// allSongs is matched by object, so the entry removed is the same
						// SongDetail instance.
						allSongs.remove(song);
						
						// removing from playing list
						List<SongDetail>		entireSongs;
						
						entireSongs = AppUtils.getSongs();
						if (entireSongs != null && entireSongs.size() > 0) {
							for (SongDetail s : entireSongs) {
								String			pId, sId;
								
								pId = s.getPlaylistId();
								sId = s.getSongId();
								
								// Matches by playlist id and song id, ignoring case; break is
								// required because removing from the list inside a for-each loop
								// would throw ConcurrentModificationException on the next step.
								if (playlistId.equalsIgnoreCase(pId) && songId.equalsIgnoreCase(sId)) {
									entireSongs.remove(s);
									break;
								}
							}
						}
						
						notifyDataSetChanged();
					}
				}
			}
		});
		buttonNo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	public List<SongDetail> getSongs() {
		return this.songs;
	}
	/**
	 * Method used to filter the arraylist with the specified string
	 */
	public void filter(String charText) {
		// Matching is a case-insensitive substring test in the default locale, so "lo" keeps
		// "Hello"; an empty string restores every song from allSongs.
		charText = charText.toLowerCase(Locale.getDefault());
		this.songs.clear();
		if (charText.length() == 0) {
			this.songs.addAll(this.allSongs);
		} else {
			for (SongDetail s : this.allSongs) {
				if (s.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
					this.songs.add(s);
				}
			}
		}
		notifyDataSetChanged();
	}
	
	public void enableDeleteMode() {
		deleteMode = true;
		notifyDataSetChanged();
	}
	public void disableDeleteMode() {
		deleteMode = false;
		notifyDataSetChanged();
	}
	public void setPlayingTitle(String s) {
		this.playingTitle = s;
		notifyDataSetChanged();
	}

	/**
	 * Empties both the shown list and the full copy, so a later filter has nothing to bring back.
	 */
	public void clearSongs() {
		this.songs.clear();
		this.allSongs.clear();
		notifyDataSetChanged();
	}
}
