package cloud.torviria.almohaisany;

import android.os.Environment;

/**
 * Storage checks.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * Returns true when external storage is mounted for reading and writing.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
