/*
 * Builds a Wi-Fi test screen that shows the current connection (state, SSID, AP MAC, channel,
 * security, RSSI, link speed, IP), the country code, a module CID string and the device MAC. It
 * also lets the tester switch RF test mode, reload the MAC and toggle doze. onCreate gets
 * WifiManager and SemWifiManager and fills each section once. It then registers a receiver whose
 * Wi-Fi state, network state and RSSI broadcasts redraw the connection section through
 * updateWifiInfo. Mode and MAC changes go through SemWifiManager and Settings and end with a
 * reboot dialog. The same receiver drives the one-shot Wi-Fi off/on cycle armed from the options
 * menu, and the doze toggle and onDestroy run deviceidle commands through a shell.
 */
package com.sec.android.app.wlantest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.samsung.android.wifi.SemWifiManager;

import java.io.IOException;
import java.util.List;

public class WlanMacAddress extends Activity {
    /**
     * Set only by setTestMode. While it is true, handleWifiEvent turns Wi-Fi back on at the next
     * disabled state and then clears it.
     */
    private boolean mWifiRestartFlag = false;
    private WifiManager mWifiManager;
    /**
     * The application context, used for system services and the content resolver. Dialogs and
     * toasts use the activity itself.
     */
    private Context mContext = null;
    /**
     * The last NetworkInfo carried by a network-state broadcast. It stays null until the first one
     * arrives, and updateWifiInfo shows null as DISCONNECTED.
     */
    private NetworkInfo mNetworkInfo;

    /**
     * Static, so every instance of the activity shares it. It holds the capabilities string of the
     * AP last matched in getChannel and is shown as WSEC. It starts as N/A, and an empty string
     * displays as Open.
     */
    private static String mwSec = "N/A";
    public ToggleButton mDozeControl;

    /**
     * Index of the RF radio button currently shown as selected: 1 is user mode, 3 is new RF test
     * mode and 2 means neither button is checked. A click that yields this same index is ignored.
     */
    private int mLastUserSelectedRfMode = 0;
    private int mLastUserSelectedMimoMode = 0;
    private IntentFilter mWifiFilter;
    private BroadcastReceiver mWifiReceiver;
    private SemWifiManager mSemWifiManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        Log.i("WIFITEST", "on create");
        setContentView(R.layout.mac_mimo);
        // Both managers must exist before the setup calls below, because those calls read from
        // them.
        mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        mSemWifiManager = (SemWifiManager)mContext.getSystemService("sem_wifi");
        setupWifiInfoLayout();
        setupCountryCodeLayout();
        setupModuleTypeLayout();
        setupRfTestLayout();
        setupMacAddressLayout();

        LinearLayout mimoTestLayout = findViewById(R.id.mimo_layout);
        mimoTestLayout.setVisibility(View.GONE);
        mDozeControl = findViewById(R.id.doze_mode_button);
        // Starts checked to match doze being on. setChecked does not fire the click listener, so
        // no shell command runs at startup.
        mDozeControl.setChecked(true);
        mDozeControl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mDozeControl.isChecked()) {
                    doShellCmd("dumpsys deviceidle enable all");
                    Log.i("WIFITEST", "WlanTest: Deep and light doze modes enabled.");
                } else {
                    doShellCmd("dumpsys deviceidle disable all");
                    Log.i("WIFITEST", "WlanTest: Deep and light doze modes disabled.");
                }
            }
        });
        mWifiFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mWifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mWifiFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // Every matching broadcast redraws the connection section. The network-state branch stores
        // the new NetworkInfo first, so the redraw sees the new state. handleWifiEvent then runs
        // for every broadcast, whatever its action.
        mWifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    updateWifiInfo();
                } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    Log.d("WIFITEST", "network state changed");
                    mNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    updateWifiInfo();
                } else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                    updateWifiInfo();
                } else {
                    Log.d("WIFITEST", action);
                }
                handleWifiEvent(context, intent);
            }
        };
        // The receiver is removed again in onDestroy.
        registerReceiver(mWifiReceiver, mWifiFilter);
    }

    private String getCidInfoFromFile() {
        return mSemWifiManager.getWifiCid();
    }

    private String getPowerSaveModeInfoFromFile() {
        // A null value becomes "1", so setupRfTestLayout treats an unavailable setting like user
        // mode. Newlines are removed so that a value such as "0\n" compares equal to "0".
        String powerSaveMode = mSemWifiManager.getPsmInfo();

		 if (null != powerSaveMode)
             powerSaveMode = powerSaveMode.replace("\n", "");
		 else
		     powerSaveMode = "1";
        
        return powerSaveMode;
    }

    private String getMacAddressFromFile() {
        // Never returns null: a missing value becomes Unavailable, and newlines are removed from a
        // real one.
        String mac = mSemWifiManager.getFactoryMacAddress();
		 if (null != mac)
             mac = mac.replace("\n", "");
		 else
		     mac = "Unavailable";
            
            return mac;
    }

    private boolean removeMacInfoFile() {
        return mSemWifiManager.removeFactoryMacAddress();
    }

    private boolean writeToPowerSaveFile(String mode) {
        return mSemWifiManager.setPsmInfo(mode);
    }

    private void setupMacAddressLayout() {
        String macAddress = getMacAddressFromFile();
        String factoryAddress = null;
        if (macAddress != null) {
            Log.e("WIFITEST", "macAddress: " + macAddress);
            Button btn = findViewById(R.id.button1);
            btn.setOnClickListener(mOnClickMacAddressButton);
            // The change button is enabled only for six colon-separated hex octets that begin with
            // 00:12:3 plus one more hex digit, for example 00:12:34:AB:CD:EF. Any other value,
            // Unavailable included, disables it.
            if (macAddress.matches("00:12:3\\p{XDigit}:\\p{XDigit}\\p{XDigit}:\\p{XDigit}\\p{XDigit}:\\p{XDigit}\\p{XDigit}")) {
                btn.setEnabled(true);
            } else {
                btn.setEnabled(false);
            }
        }
        // Only the first factory address is compared. With a null or empty array factoryAddress
        // stays null, equalsIgnoreCase returns false and the mismatch text is shown.
        String[] factoryAddresses = mWifiManager.getFactoryMacAddresses();
        if (factoryAddresses != null && factoryAddresses.length > 0) {
            factoryAddress = factoryAddresses[0];
        }

        // Case is ignored, so 00:12:34:ab:cd:ef matches 00:12:34:AB:CD:EF and only one address is
        // printed. Otherwise both sources are listed.
        if (macAddress != null && !macAddress.equalsIgnoreCase(factoryAddress)) {
            printMacAddress("not equals both mac address"
                    + "\n/efs/wifi/.mac.info - " + macAddress
                    + "\nWifiManager.getFactoryMacAddresses - " + factoryAddress);
        } else {
        printMacAddress(factoryAddress);
        }
    }

    /**
     * Maps a clicked view to its mode index: NewRadioButton02 gives 3, RadioButton01 gives 1 and
     * any other view gives 0.
     */
    private int getRfRadioIndex(View view) {
        int checkedButtonIndex = 0;

        switch (view.getId()) {
        case R.id.NewRadioButton02:
            checkedButtonIndex = 3;
            break;
        case R.id.RadioButton01:
            checkedButtonIndex = 1;
            break;
        }
        return checkedButtonIndex;
    }

    private void selectRfRadioButton(int index) {
        RadioButton rbUserMode = findViewById(R.id.RadioButton01);
        RadioButton rbRfTest = findViewById(R.id.NewRadioButton02);

        // Index 2, like any index other than 1 or 3, leaves both buttons unchecked. The index is
        // stored so the click listener can skip a repeat selection.
        rbUserMode.setChecked(index == 1);
        rbRfTest.setChecked(index == 3);
        mLastUserSelectedRfMode = index;

    }

    private void setupRfTestLayout() {
        int rfMode = 0;
        ContentResolver resolver = mContext.getContentResolver();

        // rfMode is 1 only when the stored setting is 2, the value the new RF test choice writes.
        // Stored values 0 and 1 both give 0.
        rfMode =
                (Settings.Secure.getInt(resolver, "wifi_new_rf_test_mode", 0) == 2) ? 1 : 0;

        String power_mode = getPowerSaveModeInfoFromFile();
        Log.e("WIFITEST","power mode : "+power_mode);
        // Power save "0" with rfMode 0 gives index 2, so neither button is checked. Power save "0"
        // with rfMode 1 selects the new RF test button, and any other power save value selects
        // user mode.
        if (power_mode.equals("0") && rfMode == 0) {
            selectRfRadioButton(2);
        } else if (power_mode.equals("0") && rfMode != 0) {
            selectRfRadioButton(3);
        } else {
            selectRfRadioButton(1);
        }

        RadioButton rbUserMode = findViewById(R.id.RadioButton01);
        RadioButton rbRfTestMode = findViewById(R.id.NewRadioButton02);
        // The listeners are attached after the initial selection has set mLastUserSelectedRfMode,
        // so clicking the button already shown does nothing.
        rbUserMode.setOnClickListener(mOnClickRFRadio);
        rbRfTestMode.setOnClickListener(mOnClickRFRadio);
    }

    private void setupWifiInfoLayout() {
        updateWifiInfo();
    }

    private void updateWifiInfo() {
        // Finds the channel by searching the scan results from last to first for the entry whose
        // BSSID equals the connected one, and the first hit ends the loop. The frequency comes
        // from the connection info, and getChannel also stores the matching entry's capabilities
        // in mwSec.
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        List<ScanResult> results = mWifiManager.getScanResults();
        int currentFrequency = 0;
        int channel = 0;
        if (results != null) {
            for (int i = results.size() - 1; i >= 0; i--) {
                ScanResult result = results.get(i);
                // Entries with an empty SSID are skipped. With no connection info nothing can
                // match, so channel stays 0.
                if (result != null && !TextUtils.isEmpty(result.SSID) && wifiInfo != null) {
                    if (result.BSSID.equals(wifiInfo.getBSSID())) {
                        currentFrequency = wifiInfo.getFrequency();
                        channel = getChannel(currentFrequency, result.capabilities);
			break;
                    }
                }
            }
        }
        Log.d("WIFITEST", "updateWifiInfo : " + (wifiInfo != null ? wifiInfo.toString() : "NULL"));
        boolean isOn = mWifiManager.isWifiEnabled();
        // The connection counts as up only when Wi-Fi is on and the cached NetworkInfo is
        // CONNECTED; otherwise the channel, WSEC, RSSI and link speed lines show N/A. With no
        // cached NetworkInfo the state line reads DISCONNECTED even when Wi-Fi is off. With one,
        // Power OFF is shown while Wi-Fi is disabled.
        boolean isConnected = false;
        if (isOn) {
            isConnected = mNetworkInfo != null && (mNetworkInfo.getState() == NetworkInfo.State.CONNECTED);
        }
        ((TextView) findViewById(R.id.wifiState)).setText(mNetworkInfo != null
                ? (!isOn ? "State: Power OFF" : ("State: " + mNetworkInfo.getState())) : "State: DISCONNECTED");
        ((TextView) findViewById(R.id.ssid)).setText("SSID: "
                + (wifiInfo != null ? wifiInfo.getSSID() : "null"));
        ((TextView) findViewById(R.id.bssid)).setText("AP MAC: "
                + (wifiInfo != null ? wifiInfo.getBSSID() : "null"));

        // Example: connected at 5180 MHz gives "BSS CH: 36  [ Frequency : 5180MHz ]". A connection
        // with channel 0 instead starts a new scan and shows Finding CH.
        String channelText;
        if (!isConnected) {
            channelText = "BSS CH: N/A";
        } else if (channel == 0) {
            // connected but the AP is not in the scan results yet
            mWifiManager.startScan();
            channelText = "BSS CH: Finding CH";
        } else {
            channelText = "BSS CH: " + channel + "  [ Frequency : " + currentFrequency +"MHz ]";
        }
        ((TextView) findViewById(R.id.channel)).setText(channelText);

        ((TextView) findViewById(R.id.wsec)).setText(!isConnected
                ? "WSEC: N/A" : (mwSec != null && mwSec.length() == 0)
                ? "WSEC: Open" : "WSEC: " + mwSec);

        ((TextView) findViewById(R.id.rssi)).setText(!isConnected
                ? "RSSI: N/A" : "RSSI: " + (wifiInfo != null ? wifiInfo.getRssi() : "null"));
        ((TextView) findViewById(R.id.linkSpeed)).setText(!isConnected
                ? "Link Speed: N/A" : "Link Speed: "
                + (wifiInfo != null?wifiInfo.getLinkSpeed():-1) + "Mbps");
        ((TextView) findViewById(R.id.ipv4)).setText("IP: "
                + Formatter.formatIpAddress(wifiInfo != null?wifiInfo.getIpAddress():-1));
    }

    /**
     * Looks the frequency up in a channel/frequency table and returns the channel, or 0 when the
     * frequency is absent. On a hit it also stores wsec in the static mwSec, so a miss keeps the
     * previous security text. The 6 GHz rows reuse 5 GHz channel numbers, for example 5745 and
     * 6695 both give 149, so the number alone does not tell the band.
     */
    private int getChannel(int frequency, String wsec) {
        int i;
        final int aChannelFrequency[][] = {
            { 0, 0 }, { 1, 2412 }, { 2, 2417 }, { 3, 2422 }, { 4, 2427 }, { 5, 2432 },
            { 6, 2437 }, { 7, 2442 }, { 8, 2447 }, { 9, 2452 },{ 10, 2457 }, { 11, 2462 }, { 12, 2467 }, { 13, 2472 }, { 14, 2484 },
            /* 11a */
            { 34, 5170 }, { 36, 5180 }, { 38, 5190 }, { 40, 5200 }, { 42, 5210 }, { 44, 5220 },
            { 46, 5230 }, { 48, 5240 }, { 52, 5260 }, { 56, 5280 }, { 60, 5300 }, { 64, 5320 },
            { 100, 5500 }, { 104, 5520 }, { 108, 5540 }, { 112, 5560 }, { 116, 5580 }, { 120, 5600 },
            { 124, 5620 }, { 128, 5640 }, { 132, 5660 }, { 136, 5680 }, { 140, 5700 }, { 149, 5745 },
            { 153, 5765 }, { 157, 5785 }, { 161, 5805 }, { 165, 5825 },
            /* 6G channels */
            { 2, 5935 }, { 1, 5955 }, { 5, 5975 }, { 9, 5995 }, { 13, 6015 }, { 17, 6035 },
            { 21, 6055 }, { 25, 6075 }, { 29, 6095 }, { 33, 6115 }, { 37, 6135 }, { 41, 6155 },
            { 45, 6175 }, { 49, 6195 }, { 53, 6215 }, { 57, 6235 }, { 61, 6255 }, { 65, 6275 },
            { 69, 6295 }, { 73, 6315 }, { 77, 6335 }, { 81, 6355 }, { 85, 6375 }, { 89, 6395 },
            { 93, 6415 }, { 97, 6435 }, { 101, 6455 }, { 105, 6475 }, { 109, 6495 }, { 113, 6515 },
            { 117, 6535 }, { 121, 6555 }, { 125, 6575 }, { 129, 6595 }, { 133, 6615 }, { 137, 6635 },
            { 141, 6655 }, { 145, 6675 }, { 149, 6695 }, { 153, 6715 }, { 157, 6735 }, { 161, 6755 },
            { 165, 6775 }, { 169, 6795 }, { 173, 6815 }, { 177, 6835 }, { 181, 6855 }, { 185, 6875 },
            { 189, 6895 }, { 193, 6915 }, { 197, 6935 }, { 201, 6955 }, { 205, 6975 }, { 209, 6995 },
            { 213, 7015 }, { 217, 7035 }, { 221, 7055 }, { 225, 7075 }, { 229, 7095 }, { 233, 7115 }
        };

        // Row 0 is a placeholder and is skipped, so a frequency of 0 never matches.
        for (i = 1; i < aChannelFrequency.length; i++) {
            if (frequency == aChannelFrequency[i][1]) {
                mwSec = wsec;
                break;
            }
        }
        // After a miss the loop ends with i equal to the table length, which selects 0. After a
        // break, i points at the matching row.
        return (i < aChannelFrequency.length)? aChannelFrequency[i][0]:0;
    }

    private void setupCountryCodeLayout() {
        Button btnRefreshCC = findViewById(R.id.refreshCountryCode);
        // The refresh button reads the code again from WifiManager and then confirms with a toast.
        btnRefreshCC.setOnClickListener(view -> {
            Log.d("WIFITEST", "........Click the Refresh Country Code.....");
            showCountryCode(mWifiManager.getCountryCode());
            showToastMessage("Country Code Refresh complete");
        });
        showCountryCode(mWifiManager.getCountryCode());
    }

    /**
     * A null or empty country code shows as a blank after the label.
     */
    private void showCountryCode(String countryCode) {
        TextView tvCountryCode = findViewById(R.id.btn_country);
        tvCountryCode.setText("Current CountryCode : "
                + (TextUtils.isEmpty(countryCode) ? "" : countryCode));
    }

    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Turns Wi-Fi on if it is off, then polls every 100 ms until isWifiEnabled reports true,
     * logging each attempt. The calling thread is blocked meanwhile. Nothing happens when Wi-Fi is
     * already on.
     */
    private void enableWifi() {
        int i = 0;
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
            do {
                i++;
                Log.d("WIFITEST", "Enable Wi-Fi - retry count : " + i);
                sleep(100);
            } while (!mWifiManager.isWifiEnabled());
        }
    }

    private void showToastMessage(String msg) {
        Toast.makeText(WlanMacAddress.this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs the command through sh -c so the shell parses it, waits for the process to exit and
     * then destroys it. An IOException or InterruptedException is only printed, and the method
     * returns normally either way.
     */
    private void doShellCmd(String cmd) {
        String[] finalcmd = { 
                "/system/bin/sh", "-c", cmd
        };

        try {
            Process process = Runtime.getRuntime().exec(finalcmd);
            process.waitFor();
            process.destroy();
        } catch(IOException e) {
            e.printStackTrace();
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch. Reboot restarts the device
     * through PowerManager with a reason string, and Later just closes the dialog.
     */
    public AlertDialog.Builder buildRebootRequiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("ATTENTION: Changed values will be applied after rebooting the device.").setCancelable(false)
        .setPositiveButton("Reboot" ,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog , int id) {
                PowerManager pm = (PowerManager) WlanMacAddress.this.getSystemService(Context.POWER_SERVICE);
                pm.reboot("[WlanTest] test");
            }
        })
        .setNegativeButton("Later", null);
        return builder;
    }

    /**
     * Clears the stored factory MAC, sets the ctl.start property to ask init to start the
     * macloader service, and shows the value read back after a one-second wait. Wi-Fi is turned
     * off first and re-enabled afterwards only if it was on when the button was clicked.
     */
    private View.OnClickListener mOnClickMacAddressButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean wifiEnabled = mWifiManager.isWifiEnabled();

            if (wifiEnabled)
                mWifiManager.setWifiEnabled(false);

            Log.d("WIFITEST", "........Click the Changed MAC");
            removeMacInfoFile();
            SystemProperties.set("ctl.start", "macloader");
            // The wait runs on the UI thread and comes before the value is read back.
            sleep(1000);
            printMacAddress(getMacAddressFromFile());

            if (wifiEnabled)
                enableWifi();
            buildRebootRequiredDialog().show();
        }
    };

    /**
     * Each mode writes three settings: the secure wifi_new_rf_test_mode value, the power save
     * value and the captive portal mode. User mode writes 0, power save "1" and prompt. New RF
     * test mode writes 2, power save "0" and ignore.
     */
    private View.OnClickListener mOnClickRFRadio = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton radioButton =null;
            int checkedRadioButtonIndex = 0;

            if (v instanceof RadioButton) {
                radioButton =(RadioButton) v;
            }

            // Views that are not radio buttons are ignored.
            if (radioButton ==null) return;

            checkedRadioButtonIndex = getRfRadioIndex(radioButton);

            // Clicking the mode that is already selected writes nothing and shows no dialog.
            if (checkedRadioButtonIndex == mLastUserSelectedRfMode){
                Log.d("WIFITEST", "mode not changed");
                return;
            }

            switch (checkedRadioButtonIndex) {
                case 1:
                    Log.d("WIFITEST", "  ........User mode On!!!......");
                    Settings.Secure.putInt(mContext.getContentResolver(), "wifi_new_rf_test_mode", 0);
                    writeToPowerSaveFile("1");
                    Settings.Global.putInt(mContext.getContentResolver(),
                            Settings.Global.CAPTIVE_PORTAL_MODE, Settings.Global.CAPTIVE_PORTAL_MODE_PROMPT);
                    showToastMessage("User Mode is Enabled");
                    break;
                case 2:
                    Log.d("WIFITEST", "  ........RF Test mode On!!!......");
                    Settings.Secure.putInt(mContext.getContentResolver(), "wifi_new_rf_test_mode", 1);
                    writeToPowerSaveFile("0");
                    Settings.Global.putInt(mContext.getContentResolver(),
                            Settings.Global.CAPTIVE_PORTAL_MODE, Settings.Global.CAPTIVE_PORTAL_MODE_IGNORE);
                    showToastMessage("RF Test Mode is Enabled");
                    break;
                case 3:
                    Log.d("WIFITEST", "  ........NEW RF Test mode On!!!......");
                    Settings.Secure.putInt(mContext.getContentResolver(), "wifi_new_rf_test_mode", 2);
                    writeToPowerSaveFile("0");
                    Settings.Global.putInt(mContext.getContentResolver(),
                            Settings.Global.CAPTIVE_PORTAL_MODE, Settings.Global.CAPTIVE_PORTAL_MODE_IGNORE);
                    showToastMessage("NEW RF Test Mode is Enabled");
                    break;
            }

            // The stored selection is updated only after the settings are written, and every
            // accepted mode change then offers the reboot dialog.
            selectRfRadioButton(checkedRadioButtonIndex);
            buildRebootRequiredDialog().show();
        }
    };

    /**
     * Shows the CID string from SemWifiManager without changing it.
     */
    public void setupModuleTypeLayout() {
        String cidInfo = getCidInfoFromFile();
        TextView textview = findViewById(R.id.moduletype);
        textview.setText(cidInfo);
    }

    public void printMacAddress(String mac_addr) {
        TextView textview = findViewById(R.id.macaddress);
        textview.setText(mac_addr);
    }

    /**
     * Acts only while mWifiRestartFlag is set. When a broadcast reports WIFI_STATE_DISABLED, it
     * turns Wi-Fi on again and clears the flag, so each arming gives one off/on cycle. Other
     * states, such as disabling, leave the flag set until disabled arrives.
     */
    public void handleWifiEvent(Context context, Intent intent) {
        if (!mWifiRestartFlag) {
            return;
        }
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (state == WifiManager.WIFI_STATE_DISABLED) {
                mWifiManager.setWifiEnabled(true);
                mWifiRestartFlag = false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate is removed. Doze is then turned back on whatever
        // state the toggle showed.
        unregisterReceiver(mWifiReceiver);
        super.onDestroy();
        doShellCmd("dumpsys deviceidle enable all");
        Log.i("WIFITEST", "WlanTest: Destroyed. Deep and light doze modes enabled.");
    }

    /**
     * Sets power save to "0" without touching the RF radio buttons or the Settings values that the
     * radio listener writes. When Wi-Fi is already off, it only writes the value.
     */
    private void setTestMode() {
        writeToPowerSaveFile("0");
        // Wi-Fi restarts to apply it: handleWifiEvent turns it back on once it is disabled.
        if (mWifiManager.isWifiEnabled()) {
            mWifiRestartFlag = true;
            mWifiManager.setWifiEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Item id 1 is the one onOptionsItemSelected checks for.
        menu.add(0, 1, 0, "Set Test Mode");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId()== 1) {
            setTestMode();
        }
        return super.onOptionsItemSelected(item);
    }
}
