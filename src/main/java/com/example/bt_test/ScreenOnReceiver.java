/*
 * Logs each broadcast it receives. For battery changes it also reports whether the charger is AC
 * or USB. MainActivity registers it at runtime for screen on/off and battery changes, and screen
 * events get only the first log line.
 */
package com.example.bt_test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

class ScreenOnReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String strAction = intent.getAction();

        Log.d("ALT_INFO_SCREEN", "ScreenOnReceiver, onReceive:" + strAction);

        if(strAction.equals(Intent.ACTION_BATTERY_CHANGED)) {
            // The -1 default covers an intent without EXTRA_PLUGGED. 0 (unplugged), wireless
            // charging and -1 all fall to the last branch.
            int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            if(batteryStatus == BatteryManager.BATTERY_PLUGGED_AC ) {
                Log.d("ALT_INFO_SCREEN", "battery charging by DOC : ");
            } else if (batteryStatus == BatteryManager.BATTERY_PLUGGED_USB) {
                Log.d("ALT_INFO_SCREEN", "battery charging by USB : ");
            } else {
                Log.d("ALT_INFO_SCREEN", "unknown : " + batteryStatus );
            }

        }
    }
}
