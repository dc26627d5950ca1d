// Stand-in for the OpenVPN core's VPN service (not served). The tunnel is a device function and
// is not rebuilt: the service keeps whether a VPN runs and with which profile. Started with
// EXTRA_PROFILE_NAME it runs that profile; bound with START_SERVICE it hands out its binder.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class OpenVPNService extends Service {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_NAME = "de.blinkt.openvpn.PROFILE_NAME";

    private String runningProfile;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            Log.i("OpenVPN", "stopping VPN " + runningProfile);
            runningProfile = null;
            stopSelf();
            return true;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_PROFILE_NAME)) {
            runningProfile = intent.getStringExtra(EXTRA_PROFILE_NAME);
            Log.i("OpenVPN", "VPN running with profile " + runningProfile);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any other action gives null here; the OpenVPN core's service passes it to
        // VpnService.onBind instead.
        return START_SERVICE.equals(intent.getAction()) ? binder : null;
    }
}
