/*
 * Stand-in for the device's own state under Robolectric: its one SemWifiManager, and the reset that
 * tests call before each test (a fresh efs.dir folder, no services registered).
 */
package device;

import com.samsung.android.wifi.SemWifiManager;

import java.io.IOException;
import java.nio.file.Files;

public final class Device {
    public static final SemWifiManager SEM_WIFI = new SemWifiManager();

    private Device() {
    }

    public static void reset() throws IOException {
        System.setProperty("efs.dir", Files.createTempDirectory("efs").toString());
        ShadowDeviceServiceManager.SERVICES.clear();
    }
}
