/*
 * Stand-in for the device's media store, which belongs to the Android host and
 * is not filled under Robolectric: a content provider for the "media"
 * authority that keeps MediaStore.Audio.Media rows (of both volumes) in an
 * in-memory SQLite table and answers queries, inserts, updates, deletes and
 * file opens on /<volume>/audio/media and /<volume>/audio/media/<id>.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "audio";

    private static final String DIR_TYPE = "vnd.android.cursor.dir/audio";
    private static final String ITEM_TYPE = "vnd.android.cursor.item/audio";

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Only audio media is kept; anything else has no rows to give
        if (!isAudioMedia(uri)) {
            // Albums, artists, genres and every other media uri, such as .../audio/albums, answer
            // null here, while the device's media store returns rows for them.
            return null;
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, projection, whereFor(uri, selection),
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!isAudioMedia(uri) || isItem(uri)) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insert(TABLE, null, withoutBooleans(values));
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!isAudioMedia(uri)) {
            throw new IllegalArgumentException("Cannot delete from " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = db.delete(TABLE, whereFor(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if (!isAudioMedia(uri)) {
            throw new IllegalArgumentException("Cannot update " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = db.update(TABLE, withoutBooleans(values), whereFor(uri, selection),
                selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        if (!isAudioMedia(uri)) {
            return null;
        }
        if (!isItem(uri)) {
            return DIR_TYPE;
        }
        // Like the real media store, a song answers with its own MIME type
        // (RingtoneManager only accepts audio types)
        String mimeType = columnOf(uri, MediaStore.Audio.Media.MIME_TYPE);
        return TextUtils.isEmpty(mimeType) ? ITEM_TYPE : mimeType;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isAudioMedia(uri) || !isItem(uri)) {
            throw new FileNotFoundException("No file for " + uri);
        }
        String path = columnOf(uri, MediaStore.Audio.Media.DATA);
        if (path == null) {
            throw new FileNotFoundException("No song for " + uri);
        }
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException("Missing file " + path + " for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    // One column of the row an item uri names, or null when there is no such row
    private String columnOf(Uri uri, String column) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] {column},
                whereFor(uri, null), null, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    // Puts a song into the external volume, as the media scanner would
    public static Uri addSong(ContentResolver resolver, String path, String title,
            String artist, String album, long albumId, long durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeTypeOf(path));
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    // Length of a RIFF/WAVE file's sound data in milliseconds, or 0 if it is not a readable WAV
    public static long wavDurationMs(File file) {
        if (file == null || !file.isFile()) {
            return 0;
        }
        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(file, "r");
            long length = in.length();
            byte[] header = new byte[12];
            if (length < 12) {
                return 0;
            }
            in.readFully(header);
            if (!"RIFF".equals(fourCc(header, 0)) || !"WAVE".equals(fourCc(header, 8))) {
                return 0;
            }

            // Walk the chunks: "fmt " gives the byte rate, "data" the size of the sound
            long byteRate = -1;
            long dataSize = -1;
            byte[] chunkHeader = new byte[8];
            long position = 12;
            while (position + 8 <= length && (byteRate < 0 || dataSize < 0)) {
                in.seek(position);
                in.readFully(chunkHeader);
                String id = fourCc(chunkHeader, 0);
                long size = readUInt32(chunkHeader, 4);
                long body = position + 8;
                if ("fmt ".equals(id)) {
                    if (size < 16 || body + 16 > length) {
                        return 0;
                    }
                    // audio format (2), channels (2), sample rate (4), byte rate (4)
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    byteRate = readUInt32(fmt, 8);
                } else if ("data".equals(id)) {
                    // A writer that never filled in the size leaves a bogus one: count what is there
                    dataSize = Math.min(size, length - body);
                }
                // Chunks are padded to an even size
                position = body + size + (size & 1);
            }
            if (byteRate <= 0 || dataSize < 0) {
                return 0;
            }
            return dataSize * 1000 / byteRate;
        } catch (IOException e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // Nothing to do
                }
            }
        }
    }

    // True for /<volume>/audio/media and /<volume>/audio/media/<id>
    private static boolean isAudioMedia(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 3 && segments.size() != 4) {
            return false;
        }
        if (!"audio".equals(segments.get(1)) || !"media".equals(segments.get(2))) {
            return false;
        }
        if (segments.size() == 4) {
            try {
                Long.parseLong(segments.get(3));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() == 4;
    }

    // Narrows the selection to the row named by an item uri
    private static String whereFor(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        String idWhere = MediaStore.Audio.Media._ID + " = " + ContentUris.parseId(uri);
        if (TextUtils.isEmpty(selection)) {
            return idWhere;
        }
        return idWhere + " AND (" + selection + ")";
    }

    // Stores booleans (such as is_music) as 1/0, so "is_music != 0" finds them
    private static ContentValues withoutBooleans(ContentValues values) {
        ContentValues converted = new ContentValues();
        if (values == null) {
            return converted;
        }
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (value instanceof Boolean) {
                converted.put(key, ((Boolean) value).booleanValue() ? 1 : 0);
            } else {
                converted.putObject(key, value);
            }
        }
        return converted;
    }

    // MIME type of a song from its file name
    private static String mimeTypeOf(String path) {
        String name = path == null ? "" : path.toLowerCase(Locale.US);
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (name.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (name.endsWith(".m4a") || name.endsWith(".aac")) {
            return "audio/mp4";
        } else if (name.endsWith(".flac")) {
            return "audio/flac";
        } else if (name.endsWith(".mid") || name.endsWith(".midi")) {
            return "audio/midi";
        }
        return "audio/*";
    }

    private static String fourCc(byte[] bytes, int offset) {
        char[] chars = new char[4];
        for (int i = 0; i < 4; i++) {
            chars[i] = (char) (bytes[offset + i] & 0xff);
        }
        return new String(chars);
    }

    // Little-endian unsigned 32-bit number
    private static long readUInt32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL)
                | (bytes[offset + 1] & 0xffL) << 8
                | (bytes[offset + 2] & 0xffL) << 16
                | (bytes[offset + 3] & 0xffL) << 24;
    }

    // One in-memory table for the audio rows of both volumes
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // A null name makes SQLiteOpenHelper open an in-memory database, so the rows are gone
            // with it, while the device's media store keeps them on disk across runs.
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The table has only these columns, so a query naming any other MediaStore.Audio.Media
            // column, such as DISPLAY_NAME or YEAR, fails in SQLite here, while the device's media
            // store has those columns.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + MediaStore.Audio.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + MediaStore.Audio.Media.DATA + " TEXT, "
                    + MediaStore.Audio.Media.TITLE + " TEXT, "
                    + MediaStore.Audio.Media.ARTIST + " TEXT, "
                    + MediaStore.Audio.Media.ALBUM + " TEXT, "
                    + MediaStore.Audio.Media.ALBUM_ID + " INTEGER, "
                    + MediaStore.Audio.Media.DURATION + " INTEGER, "
                    + MediaStore.Audio.Media.MIME_TYPE + " TEXT, "
                    + MediaStore.Audio.Media.IS_MUSIC + " INTEGER, "
                    + MediaStore.Audio.Media.IS_RINGTONE + " INTEGER, "
                    + MediaStore.Audio.Media.IS_NOTIFICATION + " INTEGER, "
                    + MediaStore.Audio.Media.IS_ALARM + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one version exists
        }
    }
}
