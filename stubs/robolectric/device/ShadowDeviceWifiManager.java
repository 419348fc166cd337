/*
 * Stand-in for the device's Wi-Fi: turning Wi-Fi on or off moves wlan.driver.status (ok, unloaded)
 * as the driver does and, when the state changes, sends WIFI_STATE_CHANGED_ACTION with the new and
 * previous state as the system does; the factory MAC is the one SemWifiManager holds; the country code is the
 * system property ro.boot.wificountrycode. The rest is Robolectric's.
 */
package device;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowDeviceWifiManager extends ShadowWifiManager {
    @Implementation
    @Override
    protected boolean setWifiEnabled(boolean enabled) {
        int previous = getWifiState();
        boolean done = super.setWifiEnabled(enabled);
        SystemProperties.set("wlan.driver.status", enabled ? "ok" : "unloaded");
        int state = getWifiState();
        if (state != previous) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, state)
                    .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous));
        }
        return done;
    }

    @Implementation
    protected String[] getFactoryMacAddresses() {
        String mac = Device.SEM_WIFI.getFactoryMacAddress();
        return mac == null ? new String[0] : new String[] {mac.trim()};
    }

    @Implementation
    protected String getCountryCode() {
        return SystemProperties.get("ro.boot.wificountrycode");
    }
}
