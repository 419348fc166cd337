/*
 * Drives the app's receivers through Phone the way the dialer and the factory PC would. The tests
 * check which screen a dialed code opens, and what the firmware and MAC requests answer. Each test
 * starts from Device.reset, so the efs.dir files that the shared SemWifiManager reads start
 * absent.
 */
package com.sec.android.app.wlantest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.samsung.android.wifi.SemWifiManager;

import device.Device;
import device.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private static final String ACTION = "com.sec.android.app.wlantest.";
    /**
     * Device.SEM_WIFI is one object for the whole run, and its state lives only in the efs.dir
     * files, so the test can set and check the same MAC the app sees.
     */
    private final SemWifiManager mSemWifi = Device.SEM_WIFI;

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    private static Intent dial(String code) {
        Phone.dial(code);
        // Gives null when the code started no activity, which the check on an unknown code relies
        // on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Sends the broadcast and gives S_DATA of the last response the app sent. */
    private static String request(Intent intent) {
        Phone.send(intent);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent response = sent.get(sent.size() - 1);
        // When the app sent nothing after the request, the last recorded broadcast is the request
        // itself and null is given; null also comes when the response has no S_DATA.
        return response == intent ? null : response.getStringExtra("S_DATA");
    }

    @Test
    public void secretCodesOpenTheirScreens() {
        for (String code : new String[] {"232339", "526"}) {
            Intent started = dial(code);
            assertEquals(WlanTest.class.getName(), started.getComponent().getClassName());
            assertEquals("manual", started.getStringExtra("MODE"));
        }
        assertEquals(WlanMacAddress.class.getName(), dial("232338").getComponent().getClassName());
        assertNull(dial("1234"));
    }

    @Test
    public void firmwareVersionIsAnsweredFromTheVersionsFile() throws Exception {
        Intent info = new Intent(ACTION + "WIFI_VER_INFO");
        assertEquals("NG", request(info));
        // From the line FW_ver: 7.45.1 the answer is the text after the label, trimmed.
        Files.write(Paths.get(System.getProperty("efs.dir"), ".wifiver.info"),
                "DHD_ver: 1.0\nFW_ver: 7.45.1\n".getBytes());
        assertEquals("7.45.1", request(info));
    }

    @Test
    public void writeStoresOnlyAValidMac() {
        // Five groups are refused with NG and no file is written, so the read back below is null.
        assertEquals("NG", request(new Intent(ACTION + "WIFI_ID_WRITE").putExtra("MAC_DATA", "00:12:34:56:78")));
        assertNull(mSemWifi.getFactoryMacAddress());
        assertEquals("OK", request(new Intent(ACTION + "WIFI_ID_WRITE").putExtra("MAC_DATA", "00:12:34:ab:cd:ef")));
        // The stored file may end in a line break, as setFactoryMacAddress writes one, so it is
        // trimmed.
        assertEquals("00:12:34:ab:cd:ef", mSemWifi.getFactoryMacAddress().trim());
    }

    @Test
    public void readAnswersTheStoredMacUpperCased() {
        assertEquals("NG", request(new Intent(ACTION + "WIFI_ID_READ")));
        mSemWifi.setFactoryMacAddress("00:12:34:ab:cd:ef");
        // The stored value ends in a line break from setFactoryMacAddress, yet the answer has
        // none.
        assertEquals("00:12:34:AB:CD:EF", request(new Intent(ACTION + "WIFI_ID_READ")));
    }

    @Test
    public void removeDeletesTheStoredMac() {
        mSemWifi.setFactoryMacAddress("00:12:34:ab:cd:ef");
        assertNull(request(new Intent(ACTION + "WIFI_ID_REMOVE")));
        assertNull(mSemWifi.getFactoryMacAddress());
    }
}
