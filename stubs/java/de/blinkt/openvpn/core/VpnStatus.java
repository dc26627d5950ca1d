// Stand-in for the OpenVPN core's status log (not served).
package de.blinkt.openvpn.core;

import android.util.Log;

public class VpnStatus {

    public static void logException(Throwable e) {
        // Writes only to Logcat; the core adds the entry to its own log and tells its log
        // listeners.
        Log.e("OpenVPN", "error", e);
    }
}
