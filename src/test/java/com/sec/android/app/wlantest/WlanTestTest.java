/*
 * Opens the test screen by dialing its code and drives it through its lists, the back key and
 * swipes. The tests check the command strings that WlanDutService receives and what the screen
 * shows. Starting loads the test driver and turns Wi-Fi off; destroying unloads it, puts back the
 * settings the screen changed and releases the wake lock. Helpers click list items, pick dialog
 * entries and scan the recorded broadcasts. Clicks settle the loopers, so background work has
 * finished before the checks.
 */
package com.sec.android.app.wlantest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.widget.SwipeDismissLayout;

import device.Device;
import device.Phone;
import device.WlanDutService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WlanTestTest {
    private ActivityController<? extends Activity> mScreen;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    private void dialTestScreen() throws Exception {
        Phone.dial("232339");
        mScreen = Phone.open();
        // mScreen keeps the controller so a test can drive the destroy itself.
        mActivity = mScreen.get();
    }

    private WlanDutService dut() {
        // The service registered under this name; its commands list records each command string in
        // the order received.
        return (WlanDutService) ServiceManager.getService("WlanDutService");
    }

    private static TestItem item(ListView list, int position) {
        return (TestItem) list.getAdapter().getItem(position);
    }

    private static void click(ListView list, int position) {
        // Settling lets the background commands that the click starts finish before the caller
        // checks.
        list.performItemClick(null, position, position);
        Phone.settle();
    }

    /** Opens the list item's dialog and picks the entry at choice. */
    private static void choose(ListView list, int position, int choice) {
        click(list, position);
        // The click opened a choice dialog, and its list is where the entry is picked.
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogItemList);
        choices.performItemClick(null, choice, choice);
    }

    private static boolean sent(String action, String key, String value) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Any matching broadcast counts, wherever it falls in the recorded order.
            if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(key))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startLoadsTheTestDriver() throws Exception {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        // Wi-Fi starts enabled, so the later check shows that the screen turned it off.
        assertTrue(wifi.isWifiEnabled());
        dialTestScreen();
        assertFalse(wifi.isWifiEnabled());
        assertEquals("running", SystemProperties.get("init.svc.wlandutservice"));
        assertEquals("ok", SystemProperties.get("vendor.wlandriver.status"));
        assertTrue(sent("android.intent.action.WIFI_DRIVER_INDICATION", "STATUS", "ready"));
        String status = ((TextView) mActivity.findViewById(R.id.status)).getText().toString();
        assertTrue(status, status.contains("TestMode Driver loaded [OK]"));
    }

    @Test
    public void txTestSendsTheChosenParameters() throws Exception {
        dialTestScreen();
        mActivity.findViewById(R.id.btnTxTest).performClick();
        ListView tx = mActivity.findViewById(R.id.txListView);
        choose(tx, 2, 1);   // Band: 5GHz
        choose(tx, 3, 1);   // Channel: 40
        click(tx, 0);
        // SB 2 and CH 40 carry the two choices; the other values come from items left as they
        // were.
        assertEquals(Arrays.asList("OD 0", "SB 2", "CH 40", "SA 0", "DR 1", "SP 1", "BI 100", "PL 1024",
                "BW 1", "TG 0.5", "TS 1"), dut().commands);
        assertEquals("...Under Testing...", item(tx, 0).getValue());

        // Cleared so that the next check sees only the commands the stop click sends.
        dut().commands.clear();
        click(tx, 0);
        assertEquals(Arrays.asList("TP 0", "CD 0"), dut().commands);
        assertEquals("Start", item(tx, 0).getName());
    }

    @Test
    public void rxTestShowsTheDutCounts() throws Exception {
        dialTestScreen();
        mActivity.findViewById(R.id.btnRxTest).performClick();
        ListView rx = mActivity.findViewById(R.id.rxListView);
        click(rx, 0);
        assertEquals(Arrays.asList("OD 0", "SB 1", "CH 1", "SA 0", "RS 0"), dut().commands);

        dut().commands.clear();
        // These system properties set the counts the service answers; they are JVM-wide, so the
        // finally block clears them.
        System.setProperty("dut.received", "950");
        System.setProperty("dut.errors", "50");
        try {
            click(rx, 0);
        } finally {
            System.clearProperty("dut.received");
            System.clearProperty("dut.errors");
        }
        assertEquals(Arrays.asList("RP 0", "RG 0", "RE 0", "CD 0"), dut().commands);
        // 950 and 50 come back padded to six digits, and 5.0 matches 50 / (950 + 50) × 100.
        assertEquals("000950", item(rx, 4).getValue());
        assertEquals("000050", item(rx, 5).getValue());
        assertEquals("5.0", item(rx, 6).getValue());

        // Starts a new run so that the next click is again a stop.
        click(rx, 0);
        System.setProperty("dut.received", "NG");   // the frame count query failed
        try {
            click(rx, 0);
        } finally {
            System.clearProperty("dut.received");
        }
        // A non-numeric count makes the stop report failure.
        assertEquals("Rx Stop - failed", item(rx, 0).getValue());
    }

    @Test
    public void backAndSwipeReturnToTheMainPageThenFinish() throws Exception {
        dialTestScreen();
        View main = mActivity.findViewById(R.id.main_page);
        mActivity.findViewById(R.id.btnTxTest).performClick();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.txLayout).getVisibility());
        mActivity.onBackPressed();
        // Back hides the sub-page as INVISIBLE, not GONE, and shows the main page.
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.txLayout).getVisibility());
        assertEquals(View.VISIBLE, main.getVisibility());

        mActivity.findViewById(R.id.btnRxTest).performClick();
        // A right swipe on a sub-page acts like back instead of finishing.
        swipeRight(mActivity.findViewById(R.id.baseContainer));
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.rxLayout).getVisibility());
        assertEquals(View.VISIBLE, main.getVisibility());

        TextView status = mActivity.findViewById(R.id.status);
        status.performLongClick();
        Phone.settle();
        // A long click on the status text leaves it ending in two line breaks.
        assertTrue(status.getText().toString().endsWith("\n\n"));

        assertFalse(mActivity.isFinishing());
        // From the main page the same swipe finishes the activity.
        swipeRight(mActivity.findViewById(R.id.baseContainer));
        assertTrue(mActivity.isFinishing());
    }

    private static void swipeRight(SwipeDismissLayout layout) {
        // The gesture runs along the middle row of the layout.
        float y = layout.getHeight() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        // Moving 55 px to the right, past the touch slop, makes onInterceptTouchEvent take the
        // gesture.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, y, 0));
        // Ending 5 px from the right edge is past half the width, so onDismissed fires.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, layout.getWidth() - 5, y, 0));
    }

    @Test
    public void destroyUnloadsTheDriverAndRestoresTheSettings() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putString(resolver, "clockwork_wifi_setting", "on");
        Settings.Global.putInt(resolver, Settings.Global.BLE_SCAN_ALWAYS_AVAILABLE, 1);
        dialTestScreen();
        assertEquals("off", Settings.System.getString(resolver, "clockwork_wifi_setting"));
        assertEquals(1, Settings.Global.getInt(resolver, "cw_disable_wifimediator", 0));
        assertEquals(0, Settings.Global.getInt(resolver, Settings.Global.BLE_SCAN_ALWAYS_AVAILABLE, 0));

        mScreen.pause().stop().destroy();
        Phone.settle();
        assertTrue(sent("android.intent.action.WIFI_DRIVER_INDICATION", "STATUS", "finish"));
        assertEquals("unloaded", SystemProperties.get("vendor.wlandriver.status"));
        assertEquals("on", Settings.System.getString(resolver, "clockwork_wifi_setting"));
        // The default of 1 would fail here, so the value was written back as 0 and not removed.
        assertEquals(0, Settings.Global.getInt(resolver, "cw_disable_wifimediator", 1));
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.BLE_SCAN_ALWAYS_AVAILABLE, 0));
        // The latest wake lock created must no longer be held after destroy.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        dialTestScreen();   // a second launch in this process lists each item once
        assertEquals(11, ((ListView) mActivity.findViewById(R.id.txListView)).getAdapter().getCount());
        assertEquals(7, ((ListView) mActivity.findViewById(R.id.rxListView)).getAdapter().getCount());
    }
}
