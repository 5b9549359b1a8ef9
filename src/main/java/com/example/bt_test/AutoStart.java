/*
 * Receives broadcasts and starts the bt_checking service, but only for the boot-completed action;
 * it only logs any other action.
 */
package com.example.bt_test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Timer;

public class AutoStart extends BroadcastReceiver {
    private static final String LOG_TAG = "ALT_BT_AutoStart";

    private Timer mtimer = null;
    boolean inited = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOG_TAG, "==================================> ALT : " + action);

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent tempService =  new Intent(context, bt_checking.class);

            // start the service
            Log.d(LOG_TAG, "Start service !!!!");
            // From Android O on, a background app can't start a plain service, so
            // startForegroundService is used. The service must then call startForeground soon
            // after it starts, which bt_checking does in its onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(tempService);
            } else {
                context.startService(tempService);
            }
        }
    }
}
