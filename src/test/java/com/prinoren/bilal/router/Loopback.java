/*
 * Sets up tests so the app's network code stays on the local machine: wifi() gives the shadow
 * WifiManager a fixed DhcpInfo, and noDefaultPingHosts() deletes three host names through the
 * app's Database. Tests call these in setUp, before building an activity.
 */
package com.prinoren.bilal.router;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

/**
 * Keeps tests on loopback: Wi-Fi reports 127.0.0.1/255.0.0.0, so broadcasts go to
 * 127.255.255.255, and the default ping hosts are removed.
 */
final class Loopback {
    private Loopback() {
    }

    /**
     * Must run before the activity is built, so the shadowed service already holds these DHCP
     * values.
     */
    static void wifi() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.gateway = 0x0100007F;
        dhcp.netmask = 0x000000FF;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    static void noDefaultPingHosts() {
        Database database = new Database(RuntimeEnvironment.getApplication());
        for (String host : new String[]{"www.Google.com", "www.Facebook.com", "www.Youtube.com"}) {
            database.removepinghost(host);
        }
    }
}
