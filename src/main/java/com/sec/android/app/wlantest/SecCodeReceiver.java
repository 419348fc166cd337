/*
 * Opens test screens from a secret-code broadcast. It reads the host of the intent's data URI: two
 * host values start WlanTest in manual mode, a third starts WlanMacAddress, and any other host is
 * ignored. Each launch needs FLAG_ACTIVITY_NEW_TASK because a receiver's context is not an
 * activity.
 */
package com.sec.android.app.wlantest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SecCodeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Intent intent_main = new Intent("android.intent.action.MAIN");
            if (intent.getAction().equals("com.samsung.android.action.SECRET_CODE")) {
                String host = intent.getData().getHost();
                Log.i("SecCodeReceiver", "host is " + host);
                // Only this branch adds the MODE extra set to "manual".
                if ("232339".equals(host) || "526".equals(host)) {
                    intent_main.setClass(context, WlanTest.class);
                    // Starting an activity from a non-activity context requires a new task.
                    intent_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent_main.putExtra("MODE","manual");
                    Log.e("SecCodeReceiver", "Before Start Activity");
                    context.startActivity(intent_main);
                } else if (host.equals("232338")) {
                    intent_main.setClass(context, WlanMacAddress.class);
                    intent_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Log.e("SecCodeReceiver", "Before Start Activity");
                    context.startActivity(intent_main);
                }
            }
        } catch (Exception e) {
            // Any exception thrown while reading the intent or starting the activity is logged and
            // swallowed, so nothing is launched.
            Log.e("SecCodeReceiver", "SecCodeReceiver() has Exception.");
            e.printStackTrace();
        }

    }
}
