/*
 * Stand-in for the device's init, through android.os.SystemProperties: setting ctl.start starts a
 * service. wlandutservice registers the DUT service as WlanDutService and runs; mfgloader loads the
 * Wi-Fi driver (vendor.wlandriver.status ok, for the mode in vendor.wlandriver.mode) or unloads it
 * when it is loaded; macloader writes a new factory MAC 00:12:3X:XX:XX:XX when there is none. Other
 * properties are Robolectric's.
 */
package device;

import android.os.ServiceManager;
import android.os.SystemProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Random;

@Implements(value = SystemProperties.class, isInAndroidSdk = false)
public class ShadowInit extends ShadowSystemProperties {
    @Implementation
    protected static void native_set(String key, String value) {
        ShadowSystemProperties.native_set(key, value);
        if (!"ctl.start".equals(key)) {
            return;
        }
        switch (value) {
            case "wlandutservice":
                ServiceManager.addService("WlanDutService", new WlanDutService());
                SystemProperties.set("init.svc.wlandutservice", "running");
                break;
            case "mfgloader":
                boolean loaded = "ok".equals(SystemProperties.get("vendor.wlandriver.status"));
                SystemProperties.set("vendor.wlandriver.status", loaded ? "unloaded" : "ok");
                break;
            case "macloader":
                if (Device.SEM_WIFI.getFactoryMacAddress() == null) {
                    Random random = new Random();
                    Device.SEM_WIFI.setFactoryMacAddress(String.format("00:12:3%X:%02X:%02X:%02X",
                            random.nextInt(16), random.nextInt(256), random.nextInt(256), random.nextInt(256)));
                }
                break;
            default:
                break;
        }
    }
}
