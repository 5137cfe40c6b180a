package cloud.torviria.almohaisany;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the local services, giving bound clients the service instance. The reference
 * is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class AudioCacheBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioCacheBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
