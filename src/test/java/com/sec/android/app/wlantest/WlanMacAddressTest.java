/*
 * Checks the MAC address screen: the device and connection details it shows, the MAC change that
 * writes a new factory MAC and asks for a reboot, the RF mode radio buttons and the test-mode menu
 * item. Every test starts from a fresh efs.dir holding a stored MAC. Each call to launch builds a
 * new activity, so the screen reads the stored state again. Connection changes reach the screen as
 * network-state broadcasts sent through Phone.
 */
package com.sec.android.app.wlantest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.TextView;

import com.samsung.android.wifi.SemWifiManager;

import device.Device;
import device.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WlanMacAddressTest {
    private final SemWifiManager mSemWifi = Device.SEM_WIFI;
    /**
     * Robolectric's WifiManager, whose connection info, scan results and enabled state the tests
     * set and read.
     */
    private final WifiManager mWifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    private WlanMacAddress mActivity;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        // Stored with a trailing line break, as setFactoryMacAddress writes it.
        mSemWifi.setFactoryMacAddress("00:12:34:56:78:9a");
    }

    private void launch() {
        mActivity = Robolectric.buildActivity(WlanMacAddress.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private static void networkState(NetworkInfo.State state) {
        // A Wi-Fi NetworkInfo in the given state, sent in the framework's network-state broadcast.
        Phone.send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state)));
    }

    @Test
    public void infoShowsTheDeviceAndTheConnection() throws Exception {
        SystemProperties.set("ro.boot.wificountrycode", "KR");
        Files.write(Paths.get(System.getProperty("efs.dir"), ".cid.info"), "semco".getBytes());
        launch();
        // The screen shows the MAC without the line break that the file holds.
        assertEquals("00:12:34:56:78:9a", text(R.id.macaddress));
        assertEquals("semco", text(R.id.moduletype));
        assertEquals("Current CountryCode : KR", text(R.id.btn_country));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:00:00:00:01:00");
        // 5180 MHz is shown as channel 36 below.
        shadowOf(info).setFrequency(5180);
        shadowOf(info).setRssi(-45);
        shadowOf(info).setLinkSpeed(433);
        shadowOf(mWifi).setConnectionInfo(info);
        ScanResult ap = new ScanResult();
        ap.SSID = "lab";
        ap.BSSID = "02:00:00:00:01:00";
        // Same BSSID as the connection info; WSEC shows this entry's capabilities.
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(mWifi).setScanResults(Collections.singletonList(ap));
        networkState(NetworkInfo.State.CONNECTED);
        assertEquals("State: CONNECTED", text(R.id.wifiState));
        assertEquals("BSS CH: 36  [ Frequency : 5180MHz ]", text(R.id.channel));
        assertEquals("WSEC: [WPA2-PSK-CCMP][ESS]", text(R.id.wsec));
        assertEquals("RSSI: -45", text(R.id.rssi));
        assertEquals("Link Speed: 433Mbps", text(R.id.linkSpeed));

        networkState(NetworkInfo.State.DISCONNECTED);
        // Once disconnected, every connection field falls back to N/A.
        assertEquals("BSS CH: N/A", text(R.id.channel));
        assertEquals("WSEC: N/A", text(R.id.wsec));
        assertEquals("RSSI: N/A", text(R.id.rssi));
        assertEquals("Link Speed: N/A", text(R.id.linkSpeed));
    }

    @Test
    public void macChangeWritesANewMacAndAsksForReboot() {
        mSemWifi.setFactoryMacAddress("00:12:44:56:78:9a");
        launch();
        // With 00:12:44 as the stored prefix the change button stays disabled; with 00:12:34 it is
        // enabled.
        assertFalse(mActivity.findViewById(R.id.button1).isEnabled());

        mSemWifi.setFactoryMacAddress("00:12:34:56:78:9a");
        launch();
        assertTrue(mActivity.findViewById(R.id.button1).isEnabled());
        mActivity.findViewById(R.id.button1).performClick();
        String mac = mSemWifi.getFactoryMacAddress().trim();
        assertNotEquals("00:12:34:56:78:9a", mac);
        // The new MAC keeps 00:12:3 and varies the rest, for example 00:12:3f:0a:1b:2c.
        assertTrue(mac, mac.matches("00:12:3\\p{XDigit}(:\\p{XDigit}{2}){3}"));
        assertEquals(mac, text(R.id.macaddress));
        assertTrue(mWifi.isWifiEnabled());

        // Confirming the dialog reboots with the reason [WlanTest] test once the loopers settle.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertEquals(Collections.singletonList("[WlanTest] test"),
                shadowOf(mActivity.getSystemService(PowerManager.class)).getRebootReasons());
    }

    @Test
    public void rfModeIsWrittenAndReadBack() {
        launch();
        mActivity.findViewById(R.id.RadioButton01).performClick();   // already user mode
        assertNull(mSemWifi.getPsmInfo());
        // The default of -1 coming back proves the setting was never written, rather than written
        // as some other value.
        assertEquals(-1, Settings.Secure.getInt(mResolver, "wifi_new_rf_test_mode", -1));

        mActivity.findViewById(R.id.NewRadioButton02).performClick();
        // Mode 2 stores psm 0 and sets captive portal detection to ignore.
        assertEquals(2, Settings.Secure.getInt(mResolver, "wifi_new_rf_test_mode", -1));
        assertEquals("0", mSemWifi.getPsmInfo());
        assertEquals(Settings.Global.CAPTIVE_PORTAL_MODE_IGNORE,
                Settings.Global.getInt(mResolver, Settings.Global.CAPTIVE_PORTAL_MODE, -1));

        // A fresh launch reads the setting back, which checks the matching radio button.
        launch();
        assertTrue(((RadioButton) mActivity.findViewById(R.id.NewRadioButton02)).isChecked());
        assertFalse(((RadioButton) mActivity.findViewById(R.id.RadioButton01)).isChecked());
        mActivity.findViewById(R.id.RadioButton01).performClick();
        // Going back to user mode stores 0, psm 1 and the prompt captive portal mode.
        assertEquals(0, Settings.Secure.getInt(mResolver, "wifi_new_rf_test_mode", -1));
        assertEquals("1", mSemWifi.getPsmInfo());
        assertEquals(Settings.Global.CAPTIVE_PORTAL_MODE_PROMPT,
                Settings.Global.getInt(mResolver, Settings.Global.CAPTIVE_PORTAL_MODE, -1));
    }

    @Test
    public void setTestModeRestartsWifiOnce() {
        launch();
        // Menu item 1 writes psm 0 and turns Wi-Fi off; Wi-Fi comes back on only after the loopers
        // settle.
        shadowOf(mActivity).clickMenuItem(1);
        assertEquals("0", mSemWifi.getPsmInfo());
        assertFalse(mWifi.isWifiEnabled());
        Phone.settle();
        assertTrue(mWifi.isWifiEnabled());
        assertEquals("0", mSemWifi.getPsmInfo());

        // A later Wi-Fi off stays off, so the restart happens once and not on every disable.
        mWifi.setWifiEnabled(false);
        Phone.settle();
        assertFalse(mWifi.isWifiEnabled());
    }
}
