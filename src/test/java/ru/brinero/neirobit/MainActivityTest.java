/*
 * Launches MainActivity through the package's launcher intent and checks the Cordova WebView it
 * sets up. It also holds the static helpers that the other test classes use to get a running
 * activity (launch) and the Cordova web view with its plugin manager and preferences (cordova).
 * The tests cover the loaded start URL, the JavaScript and DOM storage settings, the
 * AndroidCookieSaver bridge that accepts only allowed sites, and the task moving to the back on a
 * background start.
 */
package ru.brinero.neirobit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launches the app the way the launcher does. */
    static ActivityController<MainActivity> launch(boolean inBackground) {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest's launcher entry, as the home screen
        // would resolve it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (inBackground) intent.putExtra("cdvStartInBackground", true);
        // setup drives the activity through create, start, postCreate, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idling lets work posted to the main looper finish, such as the first page load, before
        // callers inspect the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Cordova's side of the launched app's WebView, which holds its plugins and preferences. */
    static CordovaWebView cordova(MainActivity activity) {
        // The view is cast to SystemWebView, the engine's WebView, to reach the CordovaWebView
        // that owns it.
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
    }

    @Test
    public void launchLoadsShowcaseAndSavesPageCookies() {
        MainActivity activity = launch(false).get();
        WebView webView = activity.findViewById(100); // the id CordovaActivity gives its WebView
        assertEquals("https://vitrina.example/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        MainActivity.CookieSaver saver =
                (MainActivity.CookieSaver) shadowOf(webView).getJavascriptInterface("AndroidCookieSaver");
        // For an allowed site, save(url, cookie) must land the cookie in CookieManager.
        saver.save("https://vitrina.example", "token=abc");
        assertEquals("token=abc", CookieManager.getInstance().getCookie("https://vitrina.example"));
        saver.save("https://other.example", "session=planted"); // a site outside allow-navigation
        // The cookie planted for a site outside allow-navigation must be dropped.
        assertNull(CookieManager.getInstance().getCookie("https://other.example"));
    }

    @Test
    public void launchInBackgroundMovesTaskToBack() {
        // With the cdvStartInBackground extra, the activity must send its task to the back right
        // after launch.
        assertTrue(shadowOf(launch(true).get()).isTaskMovedToBack());
    }
}
