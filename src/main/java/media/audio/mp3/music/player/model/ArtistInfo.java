package media.audio.mp3.music.player.model;

/**
 * An artist name plus two more strings, and only the name has a getter.
 */
public class ArtistInfo {

    private String name = null;
    private String secondary = null;
    private String tertiary = null;

    public ArtistInfo(String name, String secondary, String tertiary) {
        this.name = name;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    public String getName() {   return name;    }
}
