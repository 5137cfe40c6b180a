package cloud.torviria.almohaisany;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track is copied into
 * the matching public folder (Ringtones, Notifications or Alarms) from the app's assets, from
 * the device, from the downloaded copy in the audio cache, or else from the network; the copy
 * is registered in MediaStore and made the default of the requested RingtoneManager type. The
 * outcome is broadcast locally as RINGTONE_SET or ERROR (with EXTRA_ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "cloud.torviria.almohaisany.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "cloud.torviria.almohaisany.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "cloud.torviria.almohaisany.SetRingtoneService.RINGTONE_TYPE";
    /** Carries the error text of an ERROR broadcast. */
    public static final String EXTRA_ERROR_MESSAGE = AudioCacheService.EXTRA_ERROR_MESSAGE;
    public static final String ACTION_RINGTONE_SET = "cloud.torviria.almohaisany.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "cloud.torviria.almohaisany.SetRingtoneService.ERROR";

    /** Name of the audio cache the list and episode screens select. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final int TIMEOUT_MILLIS = 15000;

    /** The opened track and the content type its server gave (null if none). */
    private InputStream source;
    private String sourceType;
    private HttpURLConnection connection;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        if (item == null || item.uri == null || item.uri.length() == 0) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        String directoryName = directoryForType(type);
        if (directoryName == null) {
            broadcastError(getString(R.string.unable_to_set_sound, "type " + type));
            return;
        }
        try {
            try {
                openSource(item, folder);
            }
            catch (IOException e) {
                broadcastError(getString(R.string.failed_to_open_audio_file, item.uri));
                return;
            }
            String name = fileName(item.uri);
            String mimeType = audioMimeType(sourceType, name);
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                      ? storeInMediaStore(item, name, mimeType, directoryName, type)
                      : storeInPublicFolder(item, name, mimeType, directoryName, type);
            if (uri == null) {
                return;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // setActualDefaultRingtoneUri ignores a URI whose audio type the resolver can't
            // confirm, so the result is read back.
            Uri actual = RingtoneManager.getActualDefaultRingtoneUri(this, type);
            if (actual == null || !uri.getPath().equals(actual.getPath())) {
                broadcastError(getString(R.string.unable_to_set_sound, uri.toString()));
                return;
            }
        }
        catch (IOException e) {
            broadcastError(getString(R.string.unable_to_set_sound, describe(e)));
            return;
        }
        catch (RuntimeException e) {
            // SecurityException without WRITE_SETTINGS, or the media provider refusing the row.
            broadcastError(getString(R.string.unable_to_set_sound, describe(e)));
            return;
        }
        finally {
            closeSource();
        }
        Intent result = new Intent(ACTION_RINGTONE_SET);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Opens the asset (folder/uri, or uri alone without a folder), the file on the device, the
     * downloaded copy in the cache, or else the remote file.
     */
    private void openSource(AudioItem item, String folder) throws IOException {
        sourceType = null;
        if (item.isAsset()) {
            source = getAssets().open(folder != null && !"".equals(folder)
                                      ? folder + "/" + item.uri
                                      : item.uri);
            return;
        }
        if (item.isLocal()) {
            // As AudioService plays it: a path, or a file: or content: URI.
            Uri uri = Uri.parse(item.uri);
            source = uri.getScheme() == null
                     ? new FileInputStream(item.uri)
                     : getContentResolver().openInputStream(uri);
            if (source == null) {
                throw new IOException(item.uri);
            }
            return;
        }
        String cachedPath = cachedPath(item.uri);
        if (cachedPath != null) {
            source = new FileInputStream(cachedPath);
            return;
        }
        URLConnection urlConnection = new URL(item.uri).openConnection();
        urlConnection.setConnectTimeout(TIMEOUT_MILLIS);
        urlConnection.setReadTimeout(TIMEOUT_MILLIS);
        if (urlConnection instanceof HttpURLConnection) {
            connection = (HttpURLConnection)urlConnection;
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
        }
        sourceType = urlConnection.getContentType();
        source = urlConnection.getInputStream();
    }

    private void closeSource() {
        if (source != null) {
            try {
                source.close();
            }
            catch (IOException e) {
                // the copy is complete or already reported
            }
            source = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Android 10 and later: MediaStore creates the file in the public folder and the track is
     * written through the provider. A row for the same name in that folder is reused.
     */
    private Uri storeInMediaStore(AudioItem item,
                                  String name,
                                  String mimeType,
                                  String directoryName,
                                  int type) throws IOException {
        String relativePath = directoryName + "/";
        ContentValues values = soundValues(item, name, mimeType, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        Uri uri = findRow(MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " +
                          MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                          new String[]{name, relativePath});
        boolean inserted = false;
        if (uri != null) {
            getContentResolver().update(uri, values, null, null);
        }
        else {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            inserted = true;
        }
        if (uri == null) {
            throw new IOException(relativePath + name);
        }
        OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(uri, "wt");
            if (out == null) {
                throw new IOException(uri.toString());
            }
            copy(source, out);
        }
        catch (IOException e) {
            if (inserted) {
                getContentResolver().delete(uri, null, null);
            }
            throw e;
        }
        finally {
            if (out != null) {
                out.close();
            }
        }
        return uri;
    }

    /**
     * Before Android 10: the track is copied into the public folder and its path registered in
     * MediaStore, reusing the row the path already has.
     */
    private Uri storeInPublicFolder(AudioItem item,
                                    String name,
                                    String mimeType,
                                    String directoryName,
                                    int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        if (directory == null ||
            (!directory.isDirectory() && !directory.mkdirs())) {
            broadcastError(getString(R.string.error_external_storage_not_available));
            return null;
        }
        File file = new File(directory, name);
        OutputStream out = new FileOutputStream(file);
        try {
            copy(source, out);
        }
        catch (IOException e) {
            out.close();
            file.delete();
            throw e;
        }
        out.close();

        String path = file.getAbsolutePath();
        ContentValues values = soundValues(item, name, mimeType, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        Uri uri = findRow(MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        if (uri != null) {
            getContentResolver().update(uri, values, null, null);
        }
        else {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri == null) {
            throw new IOException(path);
        }
        return uri;
    }

    /**
     * Title, type and the IS_RINGTONE / IS_NOTIFICATION / IS_ALARM flag of the requested type.
     */
    private static ContentValues soundValues(AudioItem item, String name, String mimeType, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                   item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (item.author != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.author);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * @return the content URI of the first audio row matching the selection, or null
     */
    private Uri findRow(String selection, String[] selectionArgs) {
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(contentUri,
                                       new String[]{MediaStore.MediaColumns._ID},
                                       selection,
                                       selectionArgs,
                                       null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? ContentUris.withAppendedId(contentUri, cursor.getLong(0)) : null;
        }
        finally {
            cursor.close();
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * @return the public folder of a RingtoneManager type, or null for any other value
     */
    private static String directoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Local path of the downloaded copy of uri, or null when the cache has none on disk.
     */
    private static String cachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isAvailable(uri)) {
            String path = cache.getLocalPath(uri);
            if (path != null && path.length() > 0 && new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Last path segment of the URI ("http://host/a/ep1.mp3?x=1" gives "ep1.mp3"), made safe as
     * a file name.
     */
    private static String fileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return name.length() > 0 ? name : "sound";
    }

    /**
     * The server's audio content type, else the one the file extension names.
     */
    private static String audioMimeType(String contentType, String name) {
        if (contentType != null) {
            String type = contentType.split(";")[0].trim().toLowerCase();
            if (type.startsWith("audio/") || type.equals("application/ogg")) {
                return type;
            }
        }
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
        String type = extension.length() > 0
                      ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                      : null;
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        return type != null ? type : "audio/mpeg";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static String describe(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
