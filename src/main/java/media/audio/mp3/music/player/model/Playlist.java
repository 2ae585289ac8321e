/*
 * Fixed id and name pair for one playlist row; MusicDatabase.insertPlaylist creates one for each
 * new playlist.
 */
package media.audio.mp3.music.player.model;

public class Playlist {

    private long id = 0;
    private String name = null;

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {   return id;  }
    public String getName() {   return  name;   }
}
