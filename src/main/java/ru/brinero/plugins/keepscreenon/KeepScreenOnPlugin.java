/*
 * Keeps the device screen awake while this app's window is shown by setting the keep-screen-on
 * flag at plugin start and again on every resume.
 */
package ru.brinero.plugins.keepscreenon;

import android.view.WindowManager;

import org.apache.cordova.CordovaPlugin;

public class KeepScreenOnPlugin extends CordovaPlugin {

    @Override
    protected void pluginInitialize() {
        keepScreenOn();
    }

    @Override
    public void onResume(boolean multitasking) {
        keepScreenOn();
    }

    private void keepScreenOn() {
        // Window flags are changed on the UI thread, so the change is posted there from whatever
        // thread calls this.
        cordova.getActivity().runOnUiThread(() ->
            cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        );
    }
}
