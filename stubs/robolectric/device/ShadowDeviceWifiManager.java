/*
 * Stand-in for the device's Wi-Fi: turning Wi-Fi on or off moves wlan.driver.status (ok, unloaded)
 * as the driver does; the factory MAC is the one SemWifiManager holds; the country code is the
 * system property ro.boot.wificountrycode. The rest is Robolectric's.
 */
package device;

import android.net.wifi.WifiManager;
import android.os.SystemProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowDeviceWifiManager extends ShadowWifiManager {
    @Implementation
    @Override
    protected boolean setWifiEnabled(boolean enabled) {
        boolean changed = super.setWifiEnabled(enabled);
        SystemProperties.set("wlan.driver.status", enabled ? "ok" : "unloaded");
        return changed;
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
