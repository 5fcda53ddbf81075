/*
 * Handles the "open" action by starting a settings screen for choosing the home app, or the
 * default-apps screen if that is unavailable. The search runs on Cordova's thread pool and reports
 * 1 if a screen was started, otherwise 0.
 */
package ru.brinero.plugins.launchersettings;

import android.content.Intent;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LauncherSettingsPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) throws JSONException {
        if ("open".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                boolean ok = openBestSettings();
                callback.success(ok ? 1 : 0);
            });
            // True only signals the action is known; the actual result arrives later through the
            // callback.
            return true; // ВАЖНО: асинхронно
        }
        return false;
    }

    private boolean openBestSettings() {
        final String[] candidates = new String[] {
            Settings.ACTION_HOME_SETTINGS,     // Choose the home app
            Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS // Default apps settings
        };

        for (String settingsAction : candidates) {
            Intent intent = new Intent(settingsAction);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (tryStart(intent)) return true;
        }
        return false;
    }

    private boolean tryStart(Intent intent) {
        try {
            // A null resolution means no activity handles this action on the device, so the next
            // candidate is tried; any thrown exception also counts as failure.
            if (intent.resolveActivity(cordova.getContext().getPackageManager()) != null) {
                cordova.getActivity().startActivity(intent);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }
}
