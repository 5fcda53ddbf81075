/*
 * Covers MainActivity's keep-screen-on flag, the LauncherSettings plugin and how the WebView
 * client handles the app's own URL scheme. call runs a plugin action through a CallbackContext
 * whose sendPluginResult feeds a queue, then waits up to five seconds for the answer.
 * addSettingsScreen registers a resolvable settings activity with the shadow package manager so
 * the plugin can find it. Started activities are read one at a time from the activity shadow, so
 * each open must start exactly one screen.
 */
package ru.brinero.neirobit;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private static boolean keepsScreenOn(MainActivity activity) {
        // Tests the FLAG_KEEP_SCREEN_ON bit in the window's layout flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void keepScreenOnAtStartAndAfterResume() {
        // The activity is only created, so the first check shows that onCreate sets the flag.
        // Clearing it and then resuming shows that the resume path sets it again.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(keepsScreenOn(controller.get()));
        controller.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.start().resume();
        assertTrue(keepsScreenOn(controller.get()));
    }

    /** Calls LauncherSettings as the page does and waits for its answer. */
    private static String call(CordovaPlugin plugin, String action) throws Exception {
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        // The overridden sendPluginResult captures the answer, so the callback context needs no
        // web view and gets null. A false return from execute means the plugin does not take the
        // action.
        boolean taken = plugin.execute(action, new JSONArray(), new CallbackContext("LauncherSettings1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answers.add(result.getMessage());
            }
        });
        // When the action is not taken, call returns null without waiting; poll also gives null if
        // no answer comes within five seconds.
        return taken ? answers.poll(5, SECONDS) : null;
    }

    private static void addSettingsScreen(MainActivity activity, String action) {
        // The activity name is set to the action string so each registered screen is a separate,
        // resolvable component.
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = "com.android.settings";
        screen.activityInfo.name = action;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), screen);
    }

    @Test
    public void launcherSettingsOpensHomeSettingsElseDefaultAppsElseAnswersZero() throws Exception {
        MainActivity activity = MainActivityTest.launch(false).get();
        ShadowActivity shadow = shadowOf(activity);
        CordovaPlugin plugin = MainActivityTest.cordova(activity).getPluginManager().getPlugin("LauncherSettings");

        // "close" is not a LauncherSettings action, so execute returns false.
        assertNull(call(plugin, "close"));
        // With no settings screen resolvable, "open" answers "0" and starts nothing.
        assertEquals("0", call(plugin, "open"));
        assertNull(shadow.getNextStartedActivity());

        // With only the default-apps screen present, "open" starts it and answers "1".
        addSettingsScreen(activity, Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
        assertEquals("1", call(plugin, "open"));
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadow.getNextStartedActivity().getAction());

        // Once the home settings screen exists too, it is preferred over default apps.
        addSettingsScreen(activity, Settings.ACTION_HOME_SETTINGS);
        assertEquals("1", call(plugin, "open"));
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadow.getNextStartedActivity().getAction());
        // Each open starts a single screen, so nothing more is queued.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void deepLinksOpenSettingsAndOtherLinksStayInWebView() {
        MainActivity activity = MainActivityTest.launch(false).get();
        WebView webView = activity.findViewById(100);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        // The app's scheme opens Wi-Fi settings for the openwifi host and the general settings
        // screen for the settings host, and letter case in the scheme does not matter. An unknown
        // host is still consumed but starts nothing, while https links are left to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "ru.brinero.neirobit://openwifi"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadow.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "RU.BRINERO.NEIROBIT://settings"));
        assertEquals(Settings.ACTION_SETTINGS, shadow.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "ru.brinero.neirobit://other"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://vitrina.example/page"));
        assertNull(shadow.getNextStartedActivity());
    }
}
