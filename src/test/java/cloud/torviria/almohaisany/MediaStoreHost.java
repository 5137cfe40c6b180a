/*
 * Keeps audio rows in an in-memory map, keyed by ids handed out in insert order, and answers the
 * ContentProvider calls from that map. insert copies the values and, when RELATIVE_PATH is set,
 * records a DATA path in the matching public external folder, which openFile later opens as a real
 * file. query matches rows by string equality on columns and returns only their ids. update,
 * delete and getType act on the row whose id ends the URI. Tests read rows and files directly
 * through row() and file().
 */
package cloud.torviria.almohaisany;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's media store, which Robolectric lacks: audio rows kept in memory, each row's file
 * placed in the public folder its RELATIVE_PATH names, as the device's MediaStore does. It answers
 * "media" and "0@media" (RingtoneManager adds the user id to the URIs it checks).
 */
public final class MediaStoreHost extends ContentProvider {

    /**
     * A LinkedHashMap keeps insertion order, so query returns ids in the order the rows were
     * inserted.
     */
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    /**
     * Ids start at 1 and only ever grow, so an id is not handed out again after its row is
     * deleted.
     */
    private long nextId = 1;

    static MediaStoreHost install() {
        // Both authorities go in one ';'-separated string, so URIs with either one reach this same
        // instance.
        return Robolectric.setupContentProvider(MediaStoreHost.class, "media;0@media");
    }

    /** The file behind a row, or null without one. */
    File file(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        // Null both when no row has the URI's id and when the row was inserted without
        // RELATIVE_PATH and so never got DATA.
        return row == null || row.getAsString(MediaStore.MediaColumns.DATA) == null
                ? null : new File(row.getAsString(MediaStore.MediaColumns.DATA));
    }

    ContentValues row(Uri uri) {
        // Returns the stored ContentValues object itself, so changes made to it show in later
        // queries and updates.
        return rows.get(ContentUris.parseId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Selections are "COLUMN=?" clauses joined by AND. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The cursor has the _ID column only, whatever the projection asks for.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
        // A null selection gives no clauses, so every row matches.
        String[] clauses = selection == null ? new String[0] : selection.split(" AND ");
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            boolean matches = true;
            for (int i = 0; i < clauses.length; i++) {
                // For example "is_ringtone=?" gives the column "is_ringtone"; args[i] must hold
                // the value for the i-th clause.
                String column = clauses[i].replace("=?", "").trim();
                // Values are compared as strings through getAsString, so a stored Integer 1
                // matches the argument "1"; &= keeps going over the remaining clauses.
                matches &= args[i].equals(row.getValue().getAsString(column));
            }
            if (matches) {
                cursor.addRow(new Object[]{row.getKey()});
            }
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Copying keeps later changes to the caller's values out of the stored row.
        ContentValues row = new ContentValues(values);
        String folder = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (folder != null) {
            // Slashes are dropped before the folder is looked up: "Ringtones/" becomes
            // "Ringtones", and "Music/Sub/" would become "MusicSub".
            File directory = Environment.getExternalStoragePublicDirectory(folder.replace("/", ""));
            // The folder must exist for the file to be created there later; the result is not
            // checked.
            directory.mkdirs();
            // DATA is the folder plus DISPLAY_NAME; the file itself is not created here, only when
            // it is opened for writing.
            row.put(MediaStore.MediaColumns.DATA,
                    new File(directory, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        }
        long id = nextId++;
        rows.put(id, row);
        // The returned URI always uses the external audio collection, whatever URI the insert came
        // in on.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        // selection and args are ignored; only the id at the end of the URI picks the row.
        ContentValues row = row(uri);
        if (row != null) {
            // putAll merges, so keys missing from values keep their old values, and DATA is not
            // recomputed when RELATIVE_PATH changes.
            row.putAll(values);
        }
        return row == null ? 0 : 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        // Only the row is removed; any file at its DATA path stays on disk.
        return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = row(uri);
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // parseMode turns the mode string into flags; "w", for instance, opens write-only with
        // create and truncate, so writing creates the file placed at insert.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
