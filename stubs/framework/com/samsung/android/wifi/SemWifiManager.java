/*
 * Stand-in for the vendor framework's Wi-Fi manager (getSystemService("sem_wifi")), which no registry
 * serves. Only the members the app calls. The device's Wi-Fi files are kept in one folder, named by
 * the Java system property efs.dir (default target/efs); a missing file reads as null. The vendor
 * driver properties are android.os.SystemProperties.
 */
package com.samsung.android.wifi;

import android.os.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SemWifiManager {
    private static final String MAC_INFO = ".mac.info";
    private static final String PSM_INFO = ".psm.info";
    private static final String CID_INFO = ".cid.info";
    private static final String VERSIONS_INFO = ".wifiver.info";

    private static File file(String name) {
        return new File(System.getProperty("efs.dir", "target/efs"), name);
    }

    private static String read(String name) {
        try {
            return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean write(String name, String value) {
        try {
            File f = file(name);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), value.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String getFactoryMacAddress() {
        return read(MAC_INFO);
    }

    public boolean setFactoryMacAddress(String mac) {
        return write(MAC_INFO, mac + "\n");
    }

    public boolean removeFactoryMacAddress() {
        return file(MAC_INFO).delete();
    }

    public String getPsmInfo() {
        return read(PSM_INFO);
    }

    public boolean setPsmInfo(String mode) {
        return write(PSM_INFO, mode);
    }

    public String getWifiCid() {
        return read(CID_INFO);
    }

    public String getWifiVersions() {
        return read(VERSIONS_INFO);
    }

    /** The FW_ver: value of the versions file; null without the file, "NG" when it has none. */
    public String getWifiFirmwareVersion() {
        String versions = getWifiVersions();
        if (versions == null) {
            return null;
        }
        for (String line : versions.split("\n")) {
            int at = line.indexOf("FW_ver:");
            if (at >= 0) {
                return line.substring(at + "FW_ver:".length()).trim();
            }
        }
        return "NG";
    }

    public String getVendorWlanDriverProp(String key) {
        return SystemProperties.get(key);
    }

    public boolean setVendorWlanDriverProp(String key, String value) {
        SystemProperties.set(key, value);
        return true;
    }
}
