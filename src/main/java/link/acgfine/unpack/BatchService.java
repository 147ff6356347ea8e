/*
 * Keeps a batch run in the foreground. onCreate posts the progress notification, registers the
 * instance in a static field and takes the wake lock. Workers then push progress through the
 * static update, which reaches the live instance or does nothing when none exists. onStartCommand
 * and onTimeout stop the service when Jobs is not in mode WORK or the system time limit fires, and
 * onDestroy clears the static field and releases the lock.
 */
package link.acgfine.unpack;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * Foreground service holding a 90 minute wake lock while a batch runs.
 * State and progress live in Jobs.
 */
public final class BatchService extends Service {
    static final String CHANNEL = "extraction";
    /**
     * Set in onCreate and cleared in onDestroy; update copies it into a local, so a clear between
     * the null check and its use cannot break the call.
     */
    static BatchService service;
    private PowerManager.WakeLock lock;
    /**
     * Time of the last posted notice on the elapsedRealtime clock; it starts at zero, so the first
     * update is not throttled.
     */
    private long last;

    @Override public void onCreate() {
        super.onCreate();
        service = this;
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "解压进度",
                        NotificationManager.IMPORTANCE_LOW));
        Jobs jobs = Jobs.get(this);
        // Id 42 is also used by update, so each later notice replaces this foreground one.
        startForeground(42, notice(jobs.index, jobs.total, 0, "正在准备"));
        lock = getSystemService(PowerManager.class).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "AutoExtract:Job");
        lock.acquire(90L * 60L * 1000L);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Any start while Jobs is not in mode WORK ends the service; START_NOT_STICKY keeps the
        // system from recreating it after it is killed.
        if (Jobs.get(this).mode != Jobs.WORK) stopSelf();
        return Service.START_NOT_STICKY;
    }

    /**
     * Runs when the system's time limit for this foreground service type is reached; the job is
     * aborted before the service stops.
     */
    @Override public void onTimeout(int id, int type) {
        Jobs.get(this).abort();
        stopSelf();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    static void update(int i, int n, int pct, String name) {
        BatchService s = service;
        // Drops calls within 800 ms of the last posted one. For example, after a post at 10000 ms
        // a call at 10500 is skipped and one at 10800 goes through.
        if (s == null || SystemClock.elapsedRealtime() - s.last < 800) return;
        s.last = SystemClock.elapsedRealtime();
        s.getSystemService(NotificationManager.class)
                .notify(42, s.notice(i, n, pct, name));
    }

    private Notification notice(int i, int n, int pct, String name) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setContentTitle("自动解压　" + i + " / " + n)
                .setContentText(name).setOngoing(true).setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.ic_stat).setContentIntent(open)
                .setProgress(100, pct, pct == 0).build();
    }

    @Override public void onDestroy() {
        service = null;
        // The lock may already have expired through its timeout, hence the isHeld check.
        if (lock != null && lock.isHeld()) lock.release();
        super.onDestroy();
    }
}
