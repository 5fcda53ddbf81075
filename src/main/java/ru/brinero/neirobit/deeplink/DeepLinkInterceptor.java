/*
 * Intercepts WebView navigations that use SCHEME and turns them into system settings screens
 * instead of page loads. onOverrideUrlLoading returns true for any URL with that scheme, so the
 * WebView never loads it. Host openwifi opens the Wi-Fi settings, settings opens the main
 * settings, and any other host is swallowed with only a log line. Other schemes, and parse errors,
 * return false and fall through to normal handling.
 */
package ru.brinero.neirobit.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import org.apache.cordova.CordovaPlugin;

/**
 * Ловит ссылки ru.brinero.neirobit:// внутри WebView (a href, location.href).
 */
public class DeepLinkInterceptor extends CordovaPlugin {

    private static final String TAG = "DeepLinkInterceptor";
    private static final String SCHEME = "ru.brinero.neirobit";

    @Override
    public void pluginInitialize() {
        // вызывается при инициализации плагина
        Log.i(TAG, "pluginInitialize: ready");
    }

    @Override
    public boolean onOverrideUrlLoading(String url) {
        if (url == null) return false;
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme != null && SCHEME.equalsIgnoreCase(scheme)) {
                // For an opaque form such as "ru.brinero.neirobit:openwifi" with no "//", getHost
                // returns null, so neither host branch matches and the link is still swallowed.
                String host = uri.getHost(); // для ru.brinero.neirobit://openwifi -> host = "openwifi"
                Log.i(TAG, "Intercepted deeplink: " + url + " host=" + host);

                if ("openwifi".equalsIgnoreCase(host)) {
                    openWifiSettings();
                    return true; // событие обработано, дальше не пускаем
                }
                if ("settings".equalsIgnoreCase(host)) {
                    openSystemSettings();
                }
                // Reached for the settings host and for every unknown or null host alike, so the
                // WebView never tries to load this scheme.
                return true; // считаем, что мы обработали deeplink
            }
        } catch (Exception e) {
            Log.e(TAG, "onOverrideUrlLoading error: " + e.getMessage(), e);
        }
        return false; // не наш scheme
    }

    private void openWifiSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // NEW_TASK opens the settings screen in its own task rather than on top of the Cordova
            // activity's back stack.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.getActivity().startActivity(i);
        } catch (Exception e) {
            Log.e(TAG, "openWifiSettings failed: " + e.getMessage(), e);
        }
    }

    private void openSystemSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.getActivity().startActivity(i);
        } catch (Exception e) {
            Log.e(TAG, "openSystemSettings failed: " + e.getMessage(), e);
        }
    }
}
