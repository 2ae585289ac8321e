/*
 * Both fields are set once. TopSongsFragment builds each instance from a feed title, with null as
 * the second string.
 */
package media.audio.mp3.music.player.model;

/**
 * A title from a top-songs feed, with a second string the feed may leave null. Only the name has a
 * getter.
 */
public class TopSong {

    private String name = null;
    private String secondary = null;

    public TopSong(String name, String secondary) {
        this.name = name;
        this.secondary = secondary;
    }

    public String getName() {   return name;    }
}
