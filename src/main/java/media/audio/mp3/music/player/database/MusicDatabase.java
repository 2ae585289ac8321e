/*
 * Stores songs and playlists in two tables of one private SQLite file in the app's files
 * directory. It also keeps the in-memory lists in AppUtils in step when rows are inserted. Each
 * public method gets its handle through getSongDatabase or getPlaylistDatabase. Those open the
 * file through createTable on first use, or after the cached handle was closed, so callers need no
 * setup call first. The insert, delete and update methods first query for matching rows and return
 * 0 when that check leads to no write. Both handles are static and shared by every caller.
 */
package media.audio.mp3.music.player.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import media.audio.mp3.music.player.model.Playlist;
import media.audio.mp3.music.player.model.SongDetail;
import media.audio.mp3.music.player.model.Song;

public class MusicDatabase {

    private static String TAG = "FreeMusic";
    private static boolean debug = AppUtils.debugMode;

    /**
     * Cached handles for the SongDetail and Playlist tables. Both point at the same file, but each
     * is opened through its own createTable call and reopened on its own when found closed.
     */
    private static SQLiteDatabase songDatabase = null;
    private static SQLiteDatabase playlistDatabase = null;

    /**
     * Opens the database file, creating it if needed, and creates the table named by databaseType
     * when sqlite_master does not list it. Only "Playlist" and "SongDetail" map to a CREATE
     * statement. On SQLiteException the error is logged and whatever handle was obtained is
     * returned: null if opening failed, or the open handle if only the CREATE failed.
     */
    public static SQLiteDatabase createTable(Context context, String databaseType) {
        SQLiteDatabase database = null;

        String dbPath = getDatabasePath(context) + "/MusicWithRadio.Sqlite";
        if(debug) { Log.v(TAG, "Application Path : " + dbPath); }

        // SongIndex is INTEGER PRIMARY KEY, so it aliases SQLite's rowid, and the id returned by
        // insert is the new row's SongIndex. A query with null columns returns the columns in this
        // order.
        String songTable = "CREATE TABLE SongDetail(SongIndex INTEGER PRIMARY KEY, Id TEXT, Title TEXT, Artist TEXT, Genre TEXT," +
                " TrackType TEXT, StreamUrl TEXT, Duration INTEGER, FavouriteCount INTEGER, PlaybackCount INTEGER," +
                " Rating INTEGER, PlayCount INTEGER, Album TEXT,Year TEXT, PlaylistId TEXT)";

        // PlaylistId is assigned by SQLite on insert in the same way. SongDetail.PlaylistId is a
        // TEXT column, so the two tables are linked by matching that value as a string.
        String playlistTable = "CREATE TABLE Playlist(PlaylistId INTEGER PRIMARY KEY,PlaylistName TEXT, PlayListType TEXT)";

        String sqlStatement = null;
        if(databaseType.equals("Playlist"))  {  sqlStatement = playlistTable;  }
        else if(databaseType.equals("SongDetail")) {  sqlStatement = songTable;    }

        try {
            database = context.openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
            // The existence check keeps repeated calls from failing on an existing table, and lets
            // the second table be added later to the same file.
            if(!tableExists(database, databaseType)) {
                database.execSQL(sqlStatement);

                if(debug) {
                    if(debug) { Log.v(TAG, databaseType + " has created successfully"); }
                }
            }
        }
        catch (SQLiteException sqle) {
            sqle.printStackTrace();
            if(debug) { Log.v(TAG, "" + sqle); }
        }

        return database;
    }

    /**
     * Returns the cached handle while it is open; otherwise it opens one through createTable and
     * caches it.
     */
    public static SQLiteDatabase getPlaylistDatabase(Context context) {
        if(playlistDatabase != null) {
            if(playlistDatabase.isOpen()) {
                return playlistDatabase;
            }
            else {  playlistDatabase = createTable(context, "Playlist");    }
        }
        else {  playlistDatabase = createTable(context, "Playlist");    }
        return playlistDatabase;
    }

    /**
     * Same caching as getPlaylistDatabase, but for the SongDetail table. It returns null when
     * createTable could not open the file, and every caller in this class checks for that.
     */
    public static SQLiteDatabase getSongDatabase(Context context) {
        if(songDatabase != null) {
            if(songDatabase.isOpen()) {
                return songDatabase;
            }
            else {  songDatabase = createTable(context, "SongDetail");    }
        }
        else {  songDatabase = createTable(context, "SongDetail");    }
        return songDatabase;
    }

    /**
     * Counts rows in sqlite_master whose type is "table" and whose name matches. A null name, or a
     * null or closed handle, returns false without querying.
     */
    public static boolean tableExists(SQLiteDatabase db, String tableName) {
        if (tableName == null || db == null || !db.isOpen()) {
            return false;
        }

        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", tableName});
        if(cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            cursor.close();
            return count > 0;
        }

        return false;
    }

    /**
     * Returns the absolute files-directory path with a trailing separator; createTable appends the
     * file name to it.
     */
    public static String getDatabasePath(Context context) {
        String appPath = context.getFilesDir().getAbsolutePath() + "/";
        return appPath;
    }

    /**
     * Adds song to the playlist identified by playlistId and returns the new SongIndex. It returns
     * 0 when song is null, the handle is unavailable, or that Id is already in that playlist, and
     * -1 when SQLiteDatabase.insert fails. Example: adding song "42" to playlist "3" twice gives a
     * row id such as 7 the first time and 0 the second.
     */
    public static long insertSong(Song song, String playlistId, Context context) {
        long index = 0;

        if (song != null) {
            String id = song.getId();
            String title = song.getTitle();
            String artist = song.getUser();
            String genre = song.getGenre();
            String trackType = song.getTrackType();
            String streamUrl = song.getStreamUrl();
            int duration = song.getDuration();
            int favourites = song.getFavoritingsCount();
            int playbackCount = song.getPlaybackCount();
            String year = song.getYear();

            // A missing year, or the literal text "null" in any case (for example "NULL"), is
            // stored as "", in both the table and the cached entry.
            if(year == null || year.equalsIgnoreCase("null")) { year = ""; }

            ContentValues values = new ContentValues();
            values.put("Id", id);
            values.put("Title", title);
            values.put("Artist", artist);
            values.put("Genre", genre);
            values.put("TrackType", trackType);
            values.put("StreamUrl", streamUrl);
            values.put("Duration", duration);
            values.put("FavouriteCount", favourites);
            values.put("PlaybackCount", playbackCount);
            values.put("PlaylistId", playlistId);
            // A new row always starts with Rating and PlayCount at 0 and an empty Album;
            // updateSong is the method here that later sets Album.
            values.put("Rating", 0);
            values.put("PlayCount", 0);
            values.put("Album", "");
            values.put("Year", year);

            SQLiteDatabase database = getSongDatabase(context);
            if(database != null) {
                // A song is unique per (Id, PlaylistId) pair, so the same track can sit in several
                // playlists as separate rows.
                String whereClause = "Id = ? AND PlaylistId = ? ";
                String[] whereArgs = new String[]{id, playlistId};
                Cursor songCursor = database.query("SongDetail", null, whereClause, whereArgs, null, null, null);

                if(songCursor != null && songCursor.getCount() > 0) {
                    index = 0;
                }
                else {
                    index = database.insert("SongDetail", null, values);

                    // Only a positive row id is mirrored into AppUtils.getSongs(), so a duplicate
                    // (0) or a failed insert (-1) adds nothing to the cached list.
                    if(index > 0) {
                        // The cached object holds the same values as the inserted row, including
                        // the normalized year and the default rating, play count and album.
                        SongDetail songDetail = new SongDetail(index, id, title, artist, genre, trackType, streamUrl, duration, favourites, playbackCount, playlistId, 0, 0, "", year);
                        AppUtils.getSongs().add(songDetail);
                        Log.v(TAG, "Last Row Id : " + index);
                    }
                }
                if(songCursor != null) {  songCursor.close();  }
            }
        }

        return index;
    }

    /**
     * Creates a playlist and returns its new PlaylistId. It returns 0 when the handle is
     * unavailable or a playlist with exactly this name already exists, and -1 if the insert fails.
     * Names are kept unique only by this check; the table has no constraint on them.
     */
    public static long insertPlaylist(String playlistName, Context context, String playlistType) {
        long index;

        ContentValues values = new ContentValues();
        values.put("PlaylistName", playlistName);
        values.put("PlayListType", playlistType);

        SQLiteDatabase database = getPlaylistDatabase(context);
        if(database != null) {
            String whereClause = "PlaylistName = ?";
            String[] whereArgs = new String[]{playlistName};
            Cursor playlistCursor = database.query("Playlist", null, whereClause, whereArgs, null, null, null);

            if(playlistCursor != null && playlistCursor.getCount() > 0) {
                index = 0;
            } else {
                index = database.insert("Playlist", null, values);

                // The cached Playlist keeps only the id and name; playlistType stays in the table.
                if (index > 0) {
                    Playlist playlist = new Playlist(index, playlistName);
                    AppUtils.getPlaylists().add(playlist);
                }

                Log.v(TAG, "Last Row Id : " + index);
            }
            if(playlistCursor != null) {  playlistCursor.close();  }
        } else {
            index = 0;
        }

        return index;
    }

    /**
     * Deletes the row for songId in playlistId and returns the number of rows removed. It returns
     * 0 when nothing matched or the handle is unavailable. AppUtils.getSongs() is not changed
     * here.
     */
    public static int deleteSong(String songId, String playlistId, Context context) {
        SQLiteDatabase database = getSongDatabase(context);
        if(database != null) {
            String whereClause = "Id = ? AND PlaylistId = ? ";
            String[] whereArgs = new String[]{songId, playlistId};

            Cursor songCursor = database.query("SongDetail", null, whereClause, whereArgs, null, null, null);
            if(songCursor != null && songCursor.getCount() > 0) {
                songCursor.close();
                int rowCount = database.delete("SongDetail", whereClause, whereArgs);
                Log.v(TAG, "Deleted Row from Song = " + rowCount);
                return rowCount;
            }
            if(songCursor != null) {  songCursor.close();  }
        }

        return 0;
    }

    /**
     * Removes every song row whose PlaylistId equals playlistId and returns how many were deleted,
     * or 0 when none matched.
     */
    public static int deleteSongsByPlaylist(String playlistId, Context context) {
        List<String> songIds = new ArrayList<String>();

        SQLiteDatabase database = getSongDatabase(context);
        if(database != null) {
            String whereClause = "PlaylistId = ? ";
            String[] whereArgs = new String[]{playlistId};

            Cursor songCursor = database.query("SongDetail", null, whereClause, whereArgs, null, null, null);

            if(songCursor != null && songCursor.getCount() > 0) {
                for(songCursor.moveToFirst(); !songCursor.isAfterLast(); songCursor.moveToNext())   {   songIds.add(songCursor.getString(1));   }
                songCursor.close();

                int rowCount = database.delete("SongDetail", whereClause, whereArgs);
                Log.v(TAG, "Deleted Row from Song = " + rowCount);
                return rowCount;
            }
            if(songCursor != null) {  songCursor.close();  }
        }
        return 0;
    }

    /**
     * playlistId is compared with the PlaylistId column as text.
     */
    public static int deletePlaylist(String playlistId, Context context) {
        SQLiteDatabase database = getPlaylistDatabase(context);
        if(database != null) {
            String whereClause = "PlaylistId = ?";
            String[] whereArgs = new String[]{playlistId};

            Cursor playlistCursor = database.query("Playlist", null, whereClause, whereArgs, null, null, null);
            if(playlistCursor != null && playlistCursor.getCount() > 0) {
                playlistCursor.close();
                // Only the Playlist row is removed here. Song rows that carry this id stay until
                // deleteSongsByPlaylist is called with the same value.
                return database.delete("Playlist", whereClause, whereArgs);
            }
            if(playlistCursor != null) {  playlistCursor.close();  }
        }

        return 0;
    }

    /**
     * Overwrites six text columns on every row whose Id matches, across all playlists. For
     * example, a song stored in two playlists has both rows updated, and the method returns 2. It
     * returns 0 when no row has the Id. SongDetail objects already in AppUtils.getSongs() are not
     * changed here.
     */
    public static int updateSong(String id, String title, String artist, String album, String genre, String tracktype, String year, Context context) {
        ContentValues values = new ContentValues();
        values.put("Title", title);
        values.put("Artist", artist);
        values.put("Album", album);
        values.put("Genre", genre);
        values.put("TrackType", tracktype);
        values.put("Year", year);

        SQLiteDatabase database = getSongDatabase(context);
        if(database != null) {
            String whereClause = "Id = ? ";
            String[] whereArgs = new String[]{id};

            Cursor songCursor = database.query("SongDetail", null, whereClause, whereArgs, null, null, null);
            if(songCursor != null && songCursor.getCount() > 0) {
                songCursor.close();
                int affectedRow = database.update("SongDetail", values, whereClause, whereArgs);
                Log.v(TAG, "Affected Row : " + affectedRow);
                return affectedRow;
            }
            if(songCursor != null) {  songCursor.close();  }
        }

        return 0;
    }
}
