/*
 * Adapter for the navigation drawer: each DrawerItem becomes a row with its title and icon, tinted
 * with the app colour from AppUtils. Rows are recycled through convertView. The row at position 3
 * also mirrors the playing state by starting or stopping its icon animation.
 */
package media.audio.mp3.music.player.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import media.audio.mp3.music.player.R;
import media.audio.mp3.music.player.database.AppUtils;
import media.audio.mp3.music.player.model.DrawerItem;

public class DrawerListAdapter extends BaseAdapter {

	private ArrayList<DrawerItem> items;
	private Context context;
	
	public DrawerListAdapter(Context context, ArrayList<DrawerItem> mDrawerItemArrayList) {
		this.context = context;
		this.items = mDrawerItemArrayList;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
        
		if(convertView==null){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.drawer_list_item, null);
		}

		ImageView icon = (ImageView)vi.findViewById(R.id.icon); // icon
		TextView title = (TextView)vi.findViewById(R.id.title); // title
		title.setText(items.get(position).getTitle());
		icon.setImageResource(items.get(position).getIcon());
        // Applied on every bind so that recycled rows pick up the current colour.
        icon.setColorFilter(AppUtils.getColor());
		boolean			musicPlaying = AppUtils.isMusicPlaying();
		
		// The fourth entry has an animated icon
		if (position == 3) {
			// Requires the icon resource of the fourth item to be an AnimationDrawable; any other
			// drawable makes this cast throw ClassCastException.
			AnimationDrawable nowPlayingAnimation = (AnimationDrawable) icon.getDrawable();
			
			// The animation state is set only when this row is bound, so it follows playback only
			// after the list is redrawn.
			if (musicPlaying) {
				nowPlayingAnimation.start();
			}
			else {
				nowPlayingAnimation.stop();
			}
		}
		
		return vi;
	}

}
