/*
 * In-memory copy of one SongDetail table row, of the kind MusicDatabase.insertSong adds to
 * AppUtils.getSongs(). rowId holds the SongIndex returned by the insert, and songId holds the Id
 * column. A track in two playlists therefore gives two objects with the same songId but different
 * rowId and playlistId. Title, artist, genre, track type, album and year have setters, matching
 * the columns updateSong changes; the rest are fixed at construction. rowId, favouriteCount,
 * playbackCount, rating and playCount have no getter. The no-argument constructor leaves strings
 * null and numbers at 0.
 */
package media.audio.mp3.music.player.model;

public class SongDetail {
    private long rowId = 0;
    private String songId;
    private String title;
    private String artist;
    private String genre;
    private String trackType;
    private String album;
    private int duration = 0;
    private int favouriteCount = 0;
    private int playbackCount = 0;
    private int rating = 0;
    private int playCount = 0;
    private String streamUrl;
    private String playlistId;
    private String year;

    public SongDetail() {
    }

    /**
     * The parameter order puts playlistId before rating and playCount, which differs from the
     * table's column order.
     */
    public SongDetail(long rowId, String id, String title, String artist, String genre, String trackType, String streamUrl, int duration, int favouriteCount, int playbackCount, String playlistId, int rating, int playCount, String album, String year) {
        this.rowId = rowId;
        this.songId = id;
        this.title = title;
        this.artist = artist;
        this.genre = genre;
        this.trackType = trackType;
        this.streamUrl = streamUrl;
        this.duration = duration;
        this.favouriteCount = favouriteCount;
        this.playbackCount = playbackCount;
        this.rating = rating;
        this.playCount = playCount;
        this.playlistId = playlistId;
        this.album = album;
        this.year = year;
    }

    public String getSongId() {  return songId;    }

    public void setTitle(String title) {this.title = title;}

    public String getTitle() {  return title;   }

    public void setArtist(String artist) {    this.artist = artist;   }

    public String getArtist() { return  artist; }

    public void setGenre(String genre) {    this.genre = genre; }

    public String getGenre() {  return genre;   }

    public void setTrackType(String trackType) {    this.trackType = trackType; }

    public String getTrackType() { return trackType; }

    public void setAlbum(String album) {    this.album = album; }

    public String getStreamUrl() {   return streamUrl;  }

    public void setYear(String year) {  this.year = year;   }

    public int getDuration() {  return duration;    }

    public String getPlaylistId() { return playlistId; }

    public String getAlbum() {  return  album;  }

    public String getYear() {   return  year;   }
}
