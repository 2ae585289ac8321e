/*
 * Values are fixed at construction, so an adapter can read the title and icon knowing neither will
 * change.
 */
package media.audio.mp3.music.player.model;

/**
 * A drawer row: its title and the drawable id of its icon.
 */
public class DrawerItem {

    private String title = null;
    private int icon = 0;

    public DrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {  return title;   }
    public int getIcon() {  return icon;    }
}
