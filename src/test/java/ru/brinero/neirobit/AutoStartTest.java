/*
 * Checks, under Robolectric, the autostart chain: boot broadcasts reach BootReceiver, which starts
 * AutoStartService with the broadcast's action, and the service shows an ongoing foreground
 * notification and brings up MainActivity. The service also schedules alarms whose PendingIntents
 * go back through BootReceiver into the service. The helpers share the application and its shadow
 * alarm manager: alarm finds a scheduled alarm by the action of its saved intent, and fire
 * triggers it and returns the service intent the receiver sent on. Started services and activities
 * are read from the application shadow one at a time, so each read consumes one queued intent.
 */
package ru.brinero.neirobit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {

    /**
     * JUnit builds a new instance for each test, so both fields belong to the application of the
     * test being run.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /** Starts AutoStartService as Android does for an intent that BootReceiver sent. */
    private AutoStartService start(Intent intent) {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system does
        // for a startService call, and returns the service so its shadow can be inspected.
        return Robolectric.buildService(AutoStartService.class, intent).create().startCommand(0, 1).get();
    }

    private String nextStartedActivity() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // Gives null when no activity start is queued, which lets a test assert that nothing was
        // brought up.
        return started == null ? null : started.getComponent().getClassName();
    }

    /** The alarm that sends this action to BootReceiver. */
    private ScheduledAlarm alarm(String action) {
        // Returns the first alarm whose intent carries the action, and fails the test if that
        // intent targets anything but BootReceiver; with no match it returns null, and the
        // caller's read of interval then throws.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent sent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(sent.getAction())) {
                assertEquals(BootReceiver.class.getName(), sent.getComponent().getClassName());
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm and returns the service intent that BootReceiver sent on. */
    private Intent fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        // Firing only sends the broadcast; idling the main looper lets BootReceiver's onReceive
        // run and start the service before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootBroadcastsReachBootReceiverWhichStartsTheService() {
        // Each system action must reach the service unchanged, which the second assert checks.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // The intent names no component, so delivery depends on BootReceiver declaring a
            // matching filter for the action.
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(AutoStartService.class.getName(), service.getComponent().getClassName());
            assertEquals(action, service.getAction());
        }
    }

    @Test
    public void serviceShowsPlayerNotificationAndWatchdogKeepsItRunning() {
        // An empty intent has a null action, which is the plain start that the next test also
        // counts.
        Notification notification = shadowOf(start(new Intent())).getLastForegroundNotification();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("brinero_autostart"));
        assertEquals("brinero_autostart", notification.getChannelId());
        assertEquals("vitrina.example", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Плеер работает", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        ScheduledAlarm watchdog = alarm(AutoStartService.ACTION_WATCHDOG);
        // The watchdog repeats every 60 000 ms, one minute, and its firing must return to the
        // service with the same action.
        assertEquals(60_000L, watchdog.interval);
        assertEquals(AutoStartService.ACTION_WATCHDOG, fire(watchdog).getAction());
    }

    @Test
    public void playerIsBroughtUpForStartBootAndRestartButNotForWatchdog() {
        // A start with any of these actions must queue a MainActivity start. nextStartedActivity
        // consumes it, so the queue is empty again before the watchdog start, and the null read
        // afterwards shows that the watchdog start launched nothing.
        for (String action : new String[] {null, Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED, AutoStartService.ACTION_RESTART}) {
            start(new Intent(action));
            assertEquals(MainActivity.class.getName(), nextStartedActivity());
        }
        start(new Intent(AutoStartService.ACTION_WATCHDOG));
        assertNull(nextStartedActivity());
    }

    @Test
    public void removedTaskAndDestroyedServiceAreRestarted() {
        // The service is created but never started, and onTaskRemoved is called directly, as when
        // the user swipes the app out of recents.
        ServiceController<AutoStartService> service = Robolectric.buildService(AutoStartService.class).create();
        service.get().onTaskRemoved(new Intent());
        ScheduledAlarm restart = alarm(AutoStartService.ACTION_RESTART);
        // An interval of 0 makes this a one-shot alarm, unlike the repeating watchdog.
        assertEquals(0, restart.interval);
        // The fired restart intent is fed into a fresh service, which must bring up MainActivity
        // as the other start actions do.
        start(fire(restart));
        assertEquals(MainActivity.class.getName(), nextStartedActivity());

        // Destroying the service must also leave an alarm that comes back with ACTION_RESTART.
        service.destroy();
        assertEquals(AutoStartService.ACTION_RESTART, fire(alarm(AutoStartService.ACTION_RESTART)).getAction());
    }
}
