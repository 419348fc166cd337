/*
 * Starts the test screen directly and sends it WIFI_TEST_INDICATION commands as the factory PC
 * would, checking each WIFI_TEST_RESPONSE by its CMDID and S_DATA. The tests cover when commands
 * are refused: before OD without MODE manual, or without the test permission. They also cover
 * argument counting, the module version read from the cid file, and the order of the finish
 * indication and the CD answer on close.
 */
package com.sec.android.app.wlantest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemProperties;

import device.Device;
import device.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteCommandsTest {
    /**
     * The ids that go in the CMDID extra and come back in the response.
     */
    private static final int OD = 0, CD = 1, SB = 16, ALL = 24, BC = 28, MV = 41;
    private ActivityController<WlanTest> mScreen;

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    private void start(boolean manual) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WlanTest.class);
        // Dialed codes start the screen with MODE manual; without it, commands sent before OD are
        // answered NG.
        if (manual) {
            intent.putExtra("MODE", "manual");
        }
        mScreen = Robolectric.buildActivity(WlanTest.class, intent).setup();
        // Lets the background loopers finish the startup work before any command is sent.
        Phone.settle();
    }

    private static Intent lastSent() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /** Sends a test command as the factory PC does and gives the response the app sent. */
    private static Intent command(int cmdId, String data) {
        // Phone.send grants the test permission first, so the command is not refused on that
        // count.
        Phone.send(new Intent(WlanTest.WIFI_TEST_INDICATION).putExtra("CMDID", cmdId).putExtra("S_DATA", data));
        return lastSent();
    }

    private static void assertResponse(int cmdId, String result, Intent response) {
        assertEquals(WlanTest.WIFI_TEST_RESPONSE, response.getAction());
        assertEquals(cmdId, response.getIntExtra("CMDID", -1));
        assertEquals(result, response.getStringExtra("S_DATA"));
    }

    @Test
    public void commandsWaitForOpenToLoadTheTestDriver() {
        start(false);
        assertResponse(SB, "NG", command(SB, "2"));
        assertEquals("unloaded", SystemProperties.get("vendor.wlandriver.status"));

        assertResponse(OD, "OK", command(OD, "0"));
        assertEquals("ok", SystemProperties.get("vendor.wlandriver.status"));
        assertResponse(SB, "OK", command(SB, "2"));

        // With BYPASS set, the CMDID goes as the string 16 and the answer carries id BC instead of
        // SB.
        Phone.send(new Intent(WlanTest.WIFI_TEST_INDICATION)
                .putExtra("BYPASS", 1).putExtra("CMDID", "16").putExtra("S_DATA", "3"));
        assertResponse(BC, "OK", lastSent());
    }

    @Test
    public void commandsNeedTheTestPermission() {
        start(true);
        // A plain sendBroadcast skips Phone.send, so the permission is never granted in this test.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WlanTest.WIFI_TEST_INDICATION)
                .putExtra("CMDID", SB).putExtra("S_DATA", "2"));
        Phone.settle();
        assertEquals(WlanTest.WIFI_TEST_INDICATION, lastSent().getAction());   // no response followed
    }

    @Test
    public void allRunsTheNineSettings() {
        start(true);
        command(OD, "0");
        assertResponse(ALL, "OK", command(ALL, "1,6,0,1,1,100,1024,1,10"));
        // Eight values instead of nine are refused.
        assertResponse(ALL, "NG", command(ALL, "1,6,0,1,1,100,1024,1"));
    }

    @Test
    public void moduleVersionComesFromTheCid() throws Exception {
        start(true);
        Path cid = Paths.get(System.getProperty("efs.dir"), ".cid.info");
        Files.write(cid, "semco".getBytes());
        // The cid file is read again for each command, since rewriting it changes the answer
        // without a restart.
        assertResponse(MV, "0", command(MV, "0"));
        Files.write(cid, "murata".getBytes());
        assertResponse(MV, "1", command(MV, "0"));
    }

    @Test
    public void closeUnloadsTheDriverAndFinishes() {
        start(true);
        Activity activity = mScreen.get();
        command(CD, "0");
        assertEquals("unloaded", SystemProperties.get("vendor.wlandriver.status"));
        assertTrue(activity.isFinishing());

        // The screen is finishing, so close pauses, stops and destroys it.
        Phone.close(mScreen);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The finish indication is the next-to-last broadcast: the OK answer to CD is sent only
        // after the screen is destroyed.
        assertEquals("finish", sent.get(sent.size() - 2).getStringExtra("STATUS"));
        assertResponse(CD, "OK", lastSent());
    }
}
