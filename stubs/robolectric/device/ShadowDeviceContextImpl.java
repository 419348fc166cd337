/*
 * Stand-in for the device's system services: getSystemService("sem_wifi") answers the device's one
 * SemWifiManager from every context; other services are Robolectric's.
 */
package device;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDeviceContextImpl extends ShadowContextImpl {
    @Implementation
    @Override
    protected Object getSystemService(String name) {
        return "sem_wifi".equals(name) ? Device.SEM_WIFI : super.getSystemService(name);
    }
}
