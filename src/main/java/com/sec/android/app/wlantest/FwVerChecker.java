/*
 * Answers a Wi-Fi firmware version query broadcast. It reads the version string from
 * SemWifiManager and broadcasts it back in a response intent under the "S_DATA" extra. The
 * response starts as "NG" and is sent whether the lookup succeeds, returns null or throws, so the
 * requester always gets a reply. Both managers are fetched again on every onReceive and kept in
 * fields.
 */
package com.sec.android.app.wlantest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.samsung.android.wifi.SemWifiManager;

public class FwVerChecker extends BroadcastReceiver {
    private static final String TAG = "FwVerChecker";
    private WifiManager mWifiManager = null;
    private SemWifiManager mSemWifiManager = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mSemWifiManager = (SemWifiManager) context.getSystemService("sem_wifi");

        Log.i(TAG, "Wifi is on : "+mWifiManager.isWifiEnabled());

        // Only this action is handled; any other action ends the method without sending a
        // response.
        if (intent.getAction().equals("com.sec.android.app.wlantest.WIFI_VER_INFO")) {
            Intent intentResp = new Intent();
            intentResp.setAction("com.sec.android.app.wlantest.WIFI_VER_RESPONSE");
            // Putting "NG" in before the lookup means a null result or an exception still leaves a
            // readable failure value; later putExtra calls on the same key overwrite it.
            String retString = "NG";
            intentResp.putExtra("S_DATA", retString);

            try {
                String fileLine = mSemWifiManager.getWifiFirmwareVersion();
                Log.i(TAG, "getWifiFirmwareVersions: " + fileLine);

                if (fileLine != null) {
                    // A manager result of exactly "NG" is treated as failure and relayed
                    // unchanged, not as a version.
                    if ("NG".equals(fileLine)) {
                        Log.e(TAG, "Unknown String format..");
                        Log.e(TAG, "Full string is " + fileLine);
                        retString = "NG";
                        intentResp.putExtra("S_DATA", retString);
                    } else {
                        retString = fileLine;
                        intentResp.putExtra("S_DATA", retString);
                        Log.d(TAG, "retString: " + retString);
                    }
                } else {
                    Log.i(TAG, "file is null .. !");
                }
            } catch (Exception e) {
                // Any exception leaves S_DATA at its earlier value, so the reply still goes out
                // below.
                Log.e(TAG, "there are something wrong on handling it", e);
            }

            // Sent after the try block so every outcome of the lookup produces exactly one
            // response.
            context.sendBroadcast(intentResp);
            Log.i(TAG, "Sent response intent");
        }
    }
}
