// Host stand-in for the device's media index, which Robolectric lacks: plays the MediaStore audio
// provider (authority "media", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) over an in-memory
// SQLite table. ShadowMediaScanner feeds it: scanned files are indexed (title and artist from the
// file's ID3v1 tag, else the file name), a path that no longer exists drops out, and content
// observers of the audio URI are notified. Host.setUp() registers it; the app never does.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class MediaIndex extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers a fresh, empty index as the "media" provider of this test's host. */
    public static void install() {
        Robolectric.buildContentProvider(MediaIndex.class).create("media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " title TEXT, artist TEXT, _display_name TEXT, duration INTEGER, album_id INTEGER,"
                + " _size INTEGER, is_music INTEGER, date_added INTEGER, date_modified INTEGER)");
        return true;
    }

    /** Indexes the file at path, or drops it when it no longer exists; returns its uri or null. */
    synchronized Uri scan(Context context, String path, String mimeType) {
        File file = new File(path);
        Uri uri = null;
        if (!file.isFile()) {
            db.delete("audio", "_data = ?", new String[] {path});
        } else {
            String name = file.getName();
            String mime = mimeType != null ? mimeType : URLConnection.guessContentTypeFromName(name);
            String[] tag = id3v1(file);
            ContentValues v = new ContentValues();
            v.put("_data", path);
            v.put("_display_name", name);
            v.put("title", tag != null && !tag[0].isEmpty() ? tag[0] : name.replaceFirst("\\.[^.]*$", ""));
            v.put("artist", tag != null && !tag[1].isEmpty() ? tag[1] : MediaStore.UNKNOWN_STRING);
            v.put("album_id", tag != null ? tag[2].hashCode() & 0x7fffffff : 0);
            v.put("duration", file.length() / 16); // ms at 128 kbit/s
            v.put("_size", file.length());
            v.put("is_music", mime != null && mime.startsWith("audio/") ? 1 : 0);
            v.put("date_modified", file.lastModified() / 1000);
            try (Cursor c = db.query("audio", new String[] {"_id"}, "_data = ?", new String[] {path}, null, null, null)) {
                if (c.moveToFirst()) {
                    db.update("audio", v, "_id = ?", new String[] {c.getString(0)});
                    uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getString(0));
                } else {
                    v.put("date_added", System.currentTimeMillis() / 1000);
                    uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            Long.toString(db.insert("audio", null, v)));
                }
            }
        }
        context.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        return uri;
    }

    /** Title, artist and album of the file's ID3v1 tag (its last 128 bytes), or null. */
    private static String[] id3v1(File file) {
        if (file.length() < 128) return null;
        byte[] b = new byte[128];
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            f.seek(file.length() - 128);
            f.readFully(b);
        } catch (IOException e) {
            return null;
        }
        if (b[0] != 'T' || b[1] != 'A' || b[2] != 'G') return null;
        return new String[] {field(b, 3), field(b, 33), field(b, 63)};
    }

    private static String field(byte[] b, int at) {
        int end = at;
        while (end < at + 30 && b[end] != 0) end++;
        return new String(b, at, end - at, StandardCharsets.ISO_8859_1).trim();
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored, so an item uri still queries every row, unlike MediaStore, which
        // limits it to that item.
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, unlike MediaStore, which gives a MIME type for audio uris.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through the resolver fail here, unlike MediaStore, which accepts them.
        throw new UnsupportedOperationException("the index is fed by scanning");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the index is fed by scanning");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the index is fed by scanning");
    }
}
