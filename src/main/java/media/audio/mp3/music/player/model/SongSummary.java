package media.audio.mp3.music.player.model;

/**
 * A list row with a name, a code and an icon: a country or a Billboard chart. Only the selected
 * flag can change after construction, so selection toggles without rebuilding the object.
 */
public class SongSummary {

    private String name = null;
    private String code = null;
    private int iconResource = 0;
    private boolean selected = false;

    /**
     * The three-argument form starts unselected.
     */
    public SongSummary(String name, String code, int iconResource) {
        this.name = name;
        this.code = code;
        this.iconResource = iconResource;
    }

    public SongSummary(String name, String code, int iconResource, boolean selected) {
        this.name = name;
        this.code = code;
        this.iconResource = iconResource;
        this.selected = selected;
    }

    public String getName() {  return name;   }
    public String getCode() { return  code; }
    public int getIconResource() {  return iconResource;    }
    public boolean getSelected() {  return selected;    }

    public void setSelected(boolean selected) { this.selected = selected; }
}
