package media.audio.mp3.music.player.model;

/**
 * A song row for lists. Only the selected flag can change after construction, so selection toggles
 * without rebuilding the object.
 */
public class SongSummary {

    private String title = null;
    private String artist = null;
    private int duration = 0;
    private boolean selected = false;

    /**
     * The three-argument form starts unselected.
     */
    public SongSummary(String title, String artist, int duration) {
        this.title = title;
        this.artist = artist;
        this.duration = duration;
    }

    public SongSummary(String title, String artist, int duration, boolean selected) {
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.selected = selected;
    }

    public String getTitle() {  return title;   }
    public String getArtist() { return  artist; }
    public int getDuration() {  return duration;    }
    public boolean getSelected() {  return selected;    }

    public void setSelected(boolean selected) { this.selected = selected; }
}
