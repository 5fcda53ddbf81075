/*
 * Turns every broadcast it receives into a start of AutoStartService carrying the same action:
 * boot and package updates, as well as the service's own watchdog and restart alarms. On O and
 * later it uses startForegroundService, which obliges the service to call startForeground soon
 * after; AutoStartService does this in both onCreate and onStartCommand. Failures are only logged.
 */
package ru.brinero.neirobit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null intent yields a null action, which the service treats like a boot and answers
            // by reopening the activity.
            String action = intent != null ? intent.getAction() : null;
            Log.i("BootReceiver", "onReceive: " + action);

            Intent svc = new Intent(context, AutoStartService.class);
            svc.setAction(action); // важно, чтобы сервис увидел тип события
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }
        } catch (Exception e) {
            Log.e("BootReceiver", "start service error", e);
        }
    }
}
