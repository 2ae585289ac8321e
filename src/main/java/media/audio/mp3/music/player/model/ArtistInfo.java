package media.audio.mp3.music.player.model;

/**
 * A genre category's name and id, plus one more string; only the name has a getter.
 */
public class ArtistInfo {

    private String name = null;
    private String id = null;
    private String tertiary = null;

    public ArtistInfo(String name, String id, String tertiary) {
        this.name = name;
        this.id = id;
        this.tertiary = tertiary;
    }

    public String getName() {   return name;    }
}
