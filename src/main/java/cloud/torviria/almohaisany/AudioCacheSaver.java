/*
 * Each start first puts the service in the foreground with its own notification id, and then
 * IntentService queues the request for its worker thread. There, the map registered under the name
 * is looked up and written through AudioCacheMap.save, and the outcome is sent as a local
 * broadcast. When IntentService has handled all queued requests and the service is destroyed, it
 * leaves the foreground and removes the notification.
 */
package cloud.torviria.almohaisany;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes the cache registered under EXTRA_FILENAME (see AudioCacheService.registerCache) to that
 * file in the app's files, and answers SAVED, CANCELLED (nothing registered under the name, or the
 * write was interrupted) or ERROR, each with EXTRA_FILENAME. It is started with
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "cloud.torviria.almohaisany.AudioCacheSaver.";
    public static final String BROADCAST_SAVED = PREFIX + "broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;
    private int notificationId;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Builds the notification the cache file services show while they run in the foreground, on
     * AudioCacheService's channel, which is created here if it does not exist yet.
     */
    static Notification createWorkNotification(Context context) {
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it is missing, so each call after the first just
            // builds the notification.
            if (manager != null && manager.getNotificationChannel(AudioCacheService.NOTIFICATION_CHANNEL_ID) == null) {
                // Low importance shows the notification without sound.
                NotificationChannel channel = new NotificationChannel(AudioCacheService.NOTIFICATION_CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        // setOnlyAlertOnce keeps a repeated startForeground with the same id from alerting again.
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.status_saving_downloads))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The id is taken once per service instance, so every start of this instance reuses the
        // same notification.
        notificationId = NotificationIds.nextId();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is called on every start, before the request is queued, because a service started
        // with startForegroundService must enter the foreground soon after it starts.
        startForeground(notificationId, createWorkNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the work notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (filename == null || filename.length() == 0) {
            reply(BROADCAST_ERROR, filename);
            return;
        }
        // A name with no registered map is answered as CANCELLED, not ERROR, since there is
        // nothing to write.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            reply(BROADCAST_CANCELLED, filename);
            return;
        }
        try {
            // save writes to a temporary file under the shared file lock and then renames it, so
            // the old file stays whole if the write fails.
            cache.save(this, filename);
            reply(BROADCAST_SAVED, filename);
        } catch (InterruptedIOException e) {
            reply(BROADCAST_CANCELLED, filename);
        } catch (IOException | RuntimeException e) {
            // Runtime failures are caught as well, so the caller gets an ERROR reply instead of
            // silence.
            e.printStackTrace();
            reply(BROADCAST_ERROR, filename);
        }
    }

    /**
     * Unlike the loader's reply, this one carries only the filename and no merge flag.
     */
    private void reply(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
