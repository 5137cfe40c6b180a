package cloud.torviria.almohaisany;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.FeedHost;

/**
 * The host's part of running the app, as Android does it, and no more: it starts the launcher
 * activity from the manifest, hands every intent the app starts or stops to the real service class
 * (one instance per class, destroyed when it stops itself), binds the services the screens bind with
 * their real binders, and runs the main looper. The stand-in feed host is started with it, and the
 * media player (Robolectric's) is told every source lasts {@link #MEDIA_MILLIS}.
 */
final class AppHost {

    static final int MEDIA_MILLIS = 3000;

    private static final Class<?>[] BOUND_SERVICES = {AudioService.class, AudioCacheService.class};

    final Application app = RuntimeEnvironment.getApplication();
    /** The device's media store (Robolectric has none), where a sound set by the app is kept. */
    final MediaStoreHost mediaStore = MediaStoreHost.install();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;

    AppHost() throws IOException {
        // A new process: the last test's screens stay registered with the old local broadcast
        // manager (a static singleton), and the manager's playlist slot is empty, as are the
        // download cache records and the running AudioService.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        Podcast25913_PlaylistManager.setCurrentPlaylist(null);
        FeedHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MILLIS, 0));
        bind(AudioService.class, "cloud.torviria.almohaisany.audio.action.START",
                "cloud.torviria.almohaisany.audio.action.PLAY");
        bind(AudioCacheService.class, "cloud.torviria.almohaisany.AudioCache.action.START");
    }

    /** Hands the service's real binder to every bind with one of the actions the app binds it with. */
    private void bind(Class<?> type, String... actions) {
        Service service = (Service) service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** Starts the manifest's MAIN / LAUNCHER activity the way the launcher does. */
    Activity launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name);
        return start(intent);
    }

    /** Launches the app and waits until its episode list shows the sample feed's three rows. */
    Podcast25913 launchList() throws Exception {
        Podcast25913 list = (Podcast25913) launch();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        waitFor("the episode rows", () -> recycler.getChildCount() == 3);
        return list;
    }

    /** Touches the screen at the view's on-screen centre, as a finger does, and lets the app react. */
    void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps a row of the list where it shows, goes through the ad step and opens the episode screen. */
    Podcast25913_Episode open(Podcast25913 list, int row) throws ClassNotFoundException {
        tap(((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row));
        return (Podcast25913_Episode) openStartedActivity();
    }

    /** Opens the activity the app asked for last (startActivity), as the system does. */
    Activity openStartedActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** The running instance of a service class, created the way the system creates it. */
    @SuppressWarnings("unchecked")
    <T> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Runs the main looper and delivers started and stopped services until nothing is left to do. */
    void idle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                busy |= destroy(serviceClass(intent));
            }
            for (Class<?> type : services.keySet().toArray(new Class<?>[0])) {
                ShadowService shadow = shadowOf(services.get(type).get());
                if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0
                        || shadow.getStopSelfId() == lastStartIds.getOrDefault(type, 0))) {
                    busy |= destroy(type);
                }
            }
        }
    }

    /** Idles until the condition holds, letting background threads (downloads, the feed) work. */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Destroys a running service, bound or not, as the system does when it ends the app's process. */
    void kill(Class<?> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
        idle();
    }

    private void deliver(Intent intent) {
        Class<?> type = serviceClass(intent);
        Service service = (Service) service(type);
        lastStartIds.put(type, ++startId);
        service.onStartCommand(intent, 0, startId);
    }

    /** Destroys a stopped service; the services the screens bind stay while they are bound. */
    private boolean destroy(Class<?> type) {
        for (Class<?> bound : BOUND_SERVICES) {
            if (bound == type) {
                return false;
            }
        }
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
        return controller != null;
    }

    private static Class<?> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
