/*
 * Handles three broadcast actions on the factory MAC address kept by SemWifiManager. A write
 * validates the MAC_DATA extra, asks the manager to store it and replies "OK" or "NG". A read
 * fetches the stored address, strips newlines, validates it and replies with the upper-cased
 * address or "NG". A remove asks the manager to delete the address and only logs the result. Write
 * and read both reply on the same response action under "S_DATA", and both use validateMacAddress
 * as the gate.
 */
package com.sec.android.app.wlantest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.samsung.android.wifi.SemWifiManager;

import java.util.regex.PatternSyntaxException;

public class MacUpdator extends BroadcastReceiver {

    private static final String TAG = "MacUpdator";

    private SemWifiManager mSemWifiManager = null;
    private WifiManager mWifiManager = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mSemWifiManager = (SemWifiManager) context.getSystemService("sem_wifi");

        Log.i(TAG, "Wifi is on : " + mWifiManager.isWifiEnabled());

        if (intent.getAction().equals("com.sec.android.app.wlantest.WIFI_ID_WRITE")) {
            String macData = intent.getStringExtra("MAC_DATA");
            Log.e(TAG, "new macdata is " + macData);

            Intent intentResp = new Intent();

            intentResp.setAction("com.sec.android.app.wlantest.WIFI_ID_RESPONSE");
            // Validation runs before the write, so null or malformed input never reaches
            // setFactoryMacAddress; for example "00:11:22:33:44" has only five groups and yields
            // "NG".
            boolean validMAC = validateMacAddress(macData);

            if (!validMAC) {
                intentResp.putExtra("S_DATA", "NG");
            } else {
                // The reply is "OK" only when the manager reports the write as successful.
                boolean writeSuccess = mSemWifiManager.setFactoryMacAddress(macData);
                if (writeSuccess) {
                    intentResp.putExtra("S_DATA", "OK");
                } else {
                    intentResp.putExtra("S_DATA", "NG");
                }

            }

            context.sendBroadcast(intentResp);
            Log.i(TAG, "Sent response intent");
        } else if (intent.getAction().equals("com.sec.android.app.wlantest.WIFI_ID_READ")) {
            Log.e(TAG, "read MAC from efs");
            Intent intentResp = new Intent();
            intentResp.setAction("com.sec.android.app.wlantest.WIFI_ID_RESPONSE");

            String readmac = getMacAddress();

            boolean validMac = false;
            if (readmac != null) {
                Log.i(TAG, "readmac is " + readmac);
                Log.i(TAG, "readmacUpperCase is " + readmac.toUpperCase());
                validMac = validateMacAddress(readmac);
            } else {
                Log.i(TAG, "readmac is null .. !");
            }

            // The pattern accepts either letter case, so the address is upper-cased only for the
            // reply: "0a:1b:2c:3d:4e:5f" becomes "0A:1B:2C:3D:4E:5F". validMac can only be true
            // when readmac is non-null, so toUpperCase runs only on a non-null value.
            intentResp.putExtra("S_DATA", (validMac) ? readmac.toUpperCase() : "NG");
            context.sendBroadcast(intentResp);
            Log.i(TAG, "Sent response intent");
        } else if (intent.getAction().equals("com.sec.android.app.wlantest.WIFI_ID_REMOVE")) {
            Log.e(TAG, "remove MAC from efs");

            // Unlike write and read, removal sends no response intent.
            if (mSemWifiManager.removeFactoryMacAddress()) {
                Log.i(TAG, "Factory MAC is removed");
            } else {
                Log.e(TAG, "Failed to remove factory mac address");
            }
        }
    }

    /**
     * Returns null when the manager returns null. Otherwise every "\n" is removed, so a stored
     * value with a trailing newline can still pass the whole-string match.
     */
    private String getMacAddress() {
        String readmac = mSemWifiManager.getFactoryMacAddress();
        if (readmac != null)
            readmac = readmac.replace("\n", "");
        return readmac;
    }

    private boolean validateMacAddress(String mac) {
        if (mac == null) {
            Log.e(TAG, "MAC is null");
            return false;
        }

        // Six pairs of hex digits joined by five colons, 17 characters in all. matches() must
        // cover the whole string, so dashes, missing separators or extra text fail.
        String pattern = "\\p{XDigit}\\p{XDigit}" + ":\\p{XDigit}\\p{XDigit}" +
                ":\\p{XDigit}\\p{XDigit}" + ":\\p{XDigit}\\p{XDigit}" +
                ":\\p{XDigit}\\p{XDigit}" + ":\\p{XDigit}\\p{XDigit}";

        try {
            if (mac.matches(pattern)) {
                Log.i(TAG, "MAC data is valid");
                return true;
            } else {
                Log.e(TAG, "MAC data is invalid as " + mac);
                return false;
            }
        } catch (PatternSyntaxException exception) {
            Log.e(TAG, "The regular expression's syntax is invalid");
            return false;
        }
    }
}
