/*
 * Keeps a foreground service alive that brings MainActivity to the front and arranges its own
 * restart through alarms. On creation it registers the notification channel, goes foreground with
 * an ongoing notification, opens MainActivity one second later and arms a repeating watchdog
 * alarm. Every alarm targets BootReceiver, which starts this service again carrying the alarm's
 * action. A watchdog tick therefore reaches onStartCommand without reopening the activity, while
 * the one-shot restart alarm set on task removal or destruction does reopen it.
 */
package ru.brinero.neirobit;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class AutoStartService extends Service {

    private static final String TAG = "AutoStartService";
    /**
     * Shared by ensureChannel and buildNotification; on O and later the channel must exist before
     * startForeground for the notification to be shown.
     */
    private static final String CHANNEL_ID = "brinero_autostart";
    /**
     * The same id is used on every startForeground call, so later calls replace the single
     * notification instead of adding new ones.
     */
    private static final int NOTIF_ID = 1001;
    /**
     * Serves as both the first delay and the repeat period of the watchdog; the alarm is inexact,
     * so the system may batch or defer ticks.
     */
    private static final long WATCHDOG_INTERVAL_MS = 60_000L;
    /**
     * With the same request code and intent, getBroadcast returns the same PendingIntent each
     * time, so every scheduleWatchdog call replaces the earlier alarm rather than stacking
     * another.
     */
    private static final int WATCHDOG_REQ = 2001;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, which for a service
     * is the main thread, so posted work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Both actions reach onStartCommand through BootReceiver; only ACTION_RESTART causes the
     * activity to be reopened.
     */
    public static final String ACTION_WATCHDOG = "ru.brinero.neirobit.WATCHDOG";
    public static final String ACTION_RESTART  = "ru.brinero.neirobit.RESTART";


    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        ensureChannel();
        startForeground(NOTIF_ID, buildNotification("Плеер работает"));
        // на всякий случай держим экран «живой»
        handler.postDelayed(() -> ensurePlayerActivity("onCreate-delayed"), 1000);
        // стартуем будильник-сторож
        scheduleWatchdog();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a START_STICKY restart the system may deliver a null intent; the null action then
        // counts as a critical case and reopens the activity.
        String action = intent != null ? intent.getAction() : null;
        Log.i(TAG, "onStartCommand action=" + action);
        // закрепляем нотификацию
        startForeground(NOTIF_ID, buildNotification("Плеер работает"));

        // на критичных сценариях — поднимаем MainActivity, иначе не дергаем
        if (action == null
                || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || ACTION_RESTART.equals(action)) {
            ensurePlayerActivity("onStartCommand:" + action);
        } else {
            Log.i(TAG, "skip ensurePlayerActivity for action=" + action);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which leads
        // back to the null-intent branch above.
        return START_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // пользователь свайпнул приложение из «недавних»
        Log.w(TAG, "onTaskRemoved -> schedule restart");
        // Fires 1.5 s later with ACTION_RESTART. If onDestroy follows, its 2000 ms call reuses
        // request code 999 and replaces this alarm.
        scheduleQuickRestart(1500);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The restart alarm is set before super.onDestroy so that it is scheduled even while the
        // service is being torn down.
        Log.w(TAG, "onDestroy -> schedule restart");
        // при любом деструкторе подстрахуемся
        scheduleQuickRestart(2000);
        super.onDestroy();
    }

    private Notification buildNotification(String text) {
        // тап по уведомлению — открыть Activity
        Intent open = new Intent(this, MainActivity.class);
        // NEW_TASK is required to open an activity from a service context; CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A mutability flag is required from Android 12 on; FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing PendingIntent with request code 0.
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("vitrina.example")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }

    private void ensureChannel() {
        // Channels exist only from O on; on older versions the channel id passed to the builder is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "Плеер Витрина",
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Creating a channel that already exists with the same values does nothing, so calling
            // this on every onCreate is harmless.
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private void ensurePlayerActivity(String reason) {
        // Any failure to start the activity is only logged, so onCreate and onStartCommand
        // continue and keep the service in the foreground.
        try {
            Log.i(TAG, "ensurePlayerActivity reason=" + reason);
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        } catch (Throwable t) {
            Log.e(TAG, "ensurePlayerActivity failed", t);
        }
    }

    private void scheduleWatchdog() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent alarm = new Intent(this, BootReceiver.class);
            alarm.setAction(ACTION_WATCHDOG);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(this, WATCHDOG_REQ, alarm, flags);
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device; the first tick comes one interval (60 s) after scheduling.
            am.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + WATCHDOG_INTERVAL_MS,
                    WATCHDOG_INTERVAL_MS,
                    pi);
            Log.i(TAG, "watchdog scheduled each " + WATCHDOG_INTERVAL_MS + "ms");
        } catch (Throwable t) {
            Log.e(TAG, "scheduleWatchdog failed", t);
        }
    }

    private void scheduleQuickRestart(long delayMs) {
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent alarm = new Intent(this, BootReceiver.class);
            alarm.setAction(ACTION_RESTART);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // Both quick-restart callers share request code 999, so a pending restart is replaced
            // rather than duplicated.
            PendingIntent pi = PendingIntent.getBroadcast(this, 999, alarm, flags);
            // одноразовый будильник «перезапустить сервис»
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delayMs,
                    pi);
            Log.i(TAG, "quick restart scheduled in " + delayMs + "ms");
        } catch (Throwable t) {
            Log.e(TAG, "scheduleQuickRestart failed", t);
        }
    }
}
