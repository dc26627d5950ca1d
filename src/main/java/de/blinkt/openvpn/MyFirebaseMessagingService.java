/*
 * Handles Firebase Cloud Messaging data messages. Each message that has data passes through four
 * handlers in order: auth result, mandatory version, server list, and the explicit restart flag.
 * Only that last flag decides a restart; the booleans returned by handleUpdation and handleServer
 * are ignored. On auth success the service saves auth state in the "AUTH" preferences, points the
 * VPN at localhost:4000, the port where StunnelConfigGenerator's first stunnel service listens,
 * stores the servers and key, logs an analytics event, and broadcasts the result. A restart
 * removes every VPN profile, stops the VPN and exits the process.
 */
package de.blinkt.openvpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mitavio.servers.ServerUpdation;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * STUNNEL_SERVERS, AUTH_SUCCESS and UPDATION_STATUS are extra keys in the broadcasts this
     * service sends.
     */
    public static final String STUNNEL_SERVERS = "stunnel_servers";
    public static final String AUTH_SUCCESS = "auth_success";
    public static final String UPDATION_STATUS = "updation_status";
    public static final String SERVER_UPDATION_BY_PUSH = "server_updation_by_push";
    public static final String SERVER_UPDATION_END = "END";
    public static final String SERVER_UPDATION_START = "START";

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        boolean shouldRestart = false;
        if (data != null) {
            handleAuth(data);
            handleUpdation(data);
            handleServer(data);
            shouldRestart = explicitRestart(data);
        }
        // Profiles are removed before triggerRebirth, because that call ends the process.
        if (shouldRestart) {
            removeProfile(this);
            triggerRebirth(this);
        }
    }

    private void handleAuth(Map<String, String> data) {
        String authSuccessData = data.get("authSuccess");
        Storage storage = new Storage(this);
        // Only a message that carries authSuccess is broadcast as an auth result; a server-only
        // push is not.
        if (Boolean.valueOf(authSuccessData)) {
            SharedPreferences sharedPreferences = getSharedPreferences("AUTH", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("is_authenticated", true);
            // end_time is now plus remainingValidity in milliseconds, so "3600000" means one hour
            // from now. A missing or non-numeric value throws NumberFormatException here before
            // commit, and nothing catches it.
            edit.putLong("end_time", System.currentTimeMillis() + Long.valueOf(data.get("remainingValidity")));
            edit.commit();
            storage.setServers("localhost:4000");
            storage.setStunnelServers(data.get("server_encrypted"));
            storage.setSecretKey(data.get("key"));
            invalidateKey(data.get("key"));
            // A success carries the encrypted server string and a null message; a failure carries
            // the reason and null servers.
            broadcastAuthStatus(null, data.get("server_encrypted"), true);
        } else if (authSuccessData != null) {
            broadcastAuthStatus(data.get("loginFailureReason"), null, false);
        }
    }

    private void broadcastUpdateServerStatus() {
        // Returns early until SERVER_UPDATE_INTERVAL has passed since
        // ServerUpdation.lastUpdatedTime, so END is only sent after that interval.
        if (System.currentTimeMillis() - ServerUpdation.lastUpdatedTime < ServerUpdation.SERVER_UPDATE_INTERVAL) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(SERVER_UPDATION_BY_PUSH);
        // Setting the package limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        intent.putExtra(UPDATION_STATUS, SERVER_UPDATION_END);
        sendBroadcast(intent);
    }

    private void invalidateKey(String input) {
        Storage storage = new Storage(this);
        Bundle params = new Bundle();
        params.putString("action", "keyinvalidate");
        params.putString("key", input);
        // Sends the key together with the stored device id in an analytics event whose action
        // parameter is "keyinvalidate".
        params.putString("deviceId", storage.getDeviceId());
        FirebaseAnalytics.getInstance(this).logEvent("ecommerce_purchase", params);
    }

    private void broadcastAuthStatus(String authStatus, String servers, boolean isSuccess) {
        Intent intent = new Intent();
        intent.setAction("com.mitavio.newlife");
        intent.setPackage(getPackageName());
        intent.putExtra("auth_status_message", authStatus);
        intent.putExtra(AUTH_SUCCESS, isSuccess);
        intent.putExtra(STUNNEL_SERVERS, servers);
        sendBroadcast(intent);
    }

    private boolean explicitRestart(Map<String, String> data) {
        try {
            String restart = data.get("restart");
            if (restart == null) {
                return false;
            }
            // Boolean.valueOf is true only for "true" in any letter case; "1" or "yes" gives
            // false.
            return Boolean.valueOf(restart);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Stores the pushed mandatory version. A missing or non-numeric value throws inside the try,
     * which leaves the stored version unchanged. Returns true only above APP_VERSION.
     */
    private boolean handleUpdation(Map<String, String> data) {
        try {
            Long mandatoryVersion = Long.valueOf(data.get(Configuration.LAST_MANDATORY_VERSION));
            new Storage(this).setMandatoryVersion(mandatoryVersion);
            return mandatoryVersion > Configuration.APP_VERSION;
        } catch (Throwable e) {

        }
        return false;
    }

    private boolean handleServer(Map<String, String> data) {
        String serverEncrypted = data.get("server_encrypted");
        if (serverEncrypted == null) {
            return false;
        }
        Storage storage = new Storage(this);
        // The old list has to be read before the new string overwrites it, so the two can be
        // compared.
        List<Server> previousServers = storage.getStunnelServers();
        storage.setStunnelServers(serverEncrypted);
        List<Server> currentServers = storage.getStunnelServers();
        return serverChanged(previousServers, currentServers);
    }

    private boolean serverChanged(List<Server> previousServers, List<Server> currentServers) {
        // The comparison uses Server's equals and hashCode and ignores order and duplicates, so
        // [A, A, B] against [B, A] counts as unchanged.
        Set<Server> previous = new HashSet<Server>(previousServers);
        Set<Server> current = new HashSet<Server>(currentServers);
        if (previous.size() != current.size()) {
            return true;
        }
        return !previous.containsAll(currentServers);
    }

    public static void stopVpn(final Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // BIND_AUTO_CREATE starts OpenVPNService if it is not running, so stopVPN can still be
        // called on it.
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                IOpenVPNServiceInternal  mService = IOpenVPNServiceInternal.Stub.asInterface(iBinder);
                if(mService!=null) {
                    try {
                        mService.stopVPN(false);
                    } catch (RemoteException e) {
                        VpnStatus.logException(e);
                    }catch (NullPointerException e){
                        Toast.makeText(context,"No Rebirth required",Toast.LENGTH_SHORT).show();
                    }
                }

                // Unbinding inside the callback keeps the connection from staying open once
                // stopVPN has been called.
                context.unbindService(this); //Since, we want this to run only once
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        },Context.BIND_AUTO_CREATE);
        try {
            // The caller then blocks for 5000 ms; triggerRebirth depends on that pause coming
            // before it exits the process.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void triggerRebirth(final Context context) {
        stopVpn(context);
        // Exits the whole app process, so no code after this call runs.
        Runtime.getRuntime().exit(0);
    }

    public static void removeProfile(Context context) {
        Collection<VpnProfile> list = ProfileManager.getInstance(context).getProfiles();
        if (list == null) {
            return;
        }
        // The profiles are copied into a new list first, so removeProfile does not change the
        // collection being iterated.
        ArrayList<VpnProfile> theList = new ArrayList<>(list);
        for (VpnProfile profile : theList) {
            ProfileManager.getInstance(context).removeProfile(context, profile);
        }
    }
}
