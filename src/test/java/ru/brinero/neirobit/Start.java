/*
 * Runs the app end to end and prints what happens, with no asserts. It launches MainActivity and
 * prints the URL the WebView loaded, then sends BOOT_COMPLETED and starts AutoStartService with
 * the intent BootReceiver passed on. Finally it prints the foreground notification's text and the
 * activity the service brought up. If the service or activity never starts, the getters return
 * null and the run ends in a NullPointerException.
 */
package ru.brinero.neirobit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start (README): the app as a device runs it, launched, then booted. Not a test of the plain run. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        WebView webView = MainActivityTest.launch(false).get().findViewById(100);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs BootReceiver so its service start is queued before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        // Creates the service and then calls onStartCommand with flags 0 and start id 1, as
        // AutoStartTest's start helper does.
        AutoStartService started = Robolectric.buildService(AutoStartService.class, service).create()
                .startCommand(0, 1).get();
        Notification notification = shadowOf(started).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("Brought up: " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
