/*
 * The constructor copies its ten arguments into fields and the getters return them. No value is
 * checked, converted or changed after construction.
 */
package media.audio.mp3.music.player.model;

/**
 * One track of a search reply. The id, user and counts come from the service as they are.
 */
public class Song {

    private String id = null;
    private String title = null;
    private String user = null;
    /**
     * duration is stored in whatever unit the caller passes; NavigationTest passes 295 for a
     * track.
     */
    private int duration = 0;
    private int favoritingsCount = 0;
    private int playbackCount = 0;
    private String streamUrl = null;
    private String genre = null;
    private String trackType = null;
    /**
     * year is kept as text, such as "2015", not as a number.
     */
    private String year = null;

    /**
     * Several Strings and ints sit side by side, so swapping two of the same type, such as genre
     * and trackType, still compiles. Callers must keep this exact order.
     */
    public Song(String id, String title, String user, int duration, int favoritingsCount, int playbackCount, String streamUrl, String genre, String trackType, String year) {
        this.id = id;
        this.title = title;
        this.user = user;
        this.duration = duration;
        this.favoritingsCount = favoritingsCount;
        this.playbackCount = playbackCount;
        this.streamUrl = streamUrl;
        this.genre = genre;
        this.trackType = trackType;
        this.year = year;
    }

    public String getId() {   return id;  }
    public String getTitle() {  return title;   }
    public String getUser() {   return user;    }
    public int getDuration() {  return duration;    }
    public int getFavoritingsCount() {  return favoritingsCount;    }
    public int getPlaybackCount() { return playbackCount;   }
    public String getStreamUrl() {  return streamUrl;   }
    public String getGenre() {  return genre;   }
    public String getTrackType() {  return trackType;   }
    public String getYear() {   return year;    }
}
