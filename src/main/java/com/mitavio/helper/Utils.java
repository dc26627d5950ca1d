/*
 * Static helpers for the app: clearing and stopping VPN profiles through the OpenVPN library,
 * fetching a URL body as a string, posting callbacks to the main thread, masking an address for
 * display, and caching a Firebase token. readFromServer relies on the private readStream to join
 * the lines of a response. The methods keep no state of their own and work only through their
 * arguments and library singletons such as ProfileManager and Storage.
 */
package com.mitavio.helper;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.TrafficStats;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Scanner;

public class Utils {

    public static  void removeProfile(Context context){

        // A null profile collection means there is nothing to remove, and each removal below
        // fetches the same ProfileManager singleton again.
        Collection<VpnProfile> profiles = ProfileManager.getInstance(context).getProfiles();
        if(profiles == null) return ;

        // Copy first, since removing profiles changes the underlying collection
        Collection<VpnProfile> allprofiles = new ArrayList<>(profiles);

        for (VpnProfile profile : allprofiles) {
            ProfileManager.getInstance(context).removeProfile(context, profile);
        }

    }

    private AlertDialog showAlert(Context context,String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message) ;
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();

        return alert ;
    }

    public static void stopVpn(Context context) {
        // The connection stops the VPN once the bound service appears and then unbinds itself, so
        // the binding lasts for that one call only; a RemoteException is logged and the unbind
        // still runs.
        ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                IOpenVPNServiceInternal mService = IOpenVPNServiceInternal.Stub.asInterface(service);

                try {
                    if(mService !=null) mService.stopVPN(false);
                } catch (RemoteException e) {
                    VpnStatus.logException(e);
                }
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        Intent service = new Intent(context, OpenVPNService.class);
        service.setAction(OpenVPNService.START_SERVICE);
        context.bindService(service, mConnection, Context.BIND_AUTO_CREATE);
        try {
            // Blocks the calling thread for five seconds whether or not the connection callback
            // has run yet, so the caller continues only after the asynchronous stop has had that
            // long to happen.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static String readFromServer(String url) throws IOException{
        URL obj = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
        connection.setRequestProperty("Connection", "close");
        connection.setConnectTimeout(10000);
        // Tags sockets opened by this thread so their traffic is counted under this tag in
        // TrafficStats; getResponseCode then sends the request.
        TrafficStats.setThreadStatsTag(0xF00D);
        int responseCode = connection.getResponseCode();
        // Any status below 300, such as 200 or 204, reads the normal body; a status like 404 or
        // 500 falls through to the error stream.
        if (responseCode < 300){
            return readStream(connection.getInputStream());
        }
        InputStream error = connection.getErrorStream();
        // A status without a body has no error stream.
        if (error == null) {
            return "";
        }
        return readStream(error);
    }

    /**
     * Posts to the main looper and returns at once; handler.action runs later on the UI thread, so
     * its effects are not visible when this method returns.
     */
    public static void runOnUi(final Handler handler){
        android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.action();
            }
        });
    }

    private static String readStream(InputStream in) {
        Scanner s = new Scanner(in);
        StringBuilder builder = new StringBuilder() ;
        // nextLine drops line terminators, so a two-line body "a" and "b" comes back as "ab".
        while (s.hasNextLine()){
            builder.append(s.nextLine()) ;
        }
        s.close();
        return builder.toString() ;
    }

    // Replaces every octet except the last one with x characters
    public static String maskIPForDisplay(String ip){
        ip = ip.replace("http://","");
        String octets[] = ip.split("\\.");
        String outIP = "";
        for(int index = 0 ; index < octets.length ; index ++){
            String octet = octets[index];
            if(index == octets.length - 1){
                outIP = outIP + octet;
            } else{
                String xString = "";
                for(int i = 0 ; i < octet.length() ; i ++) xString = xString + "x";
                outIP = outIP + xString + "." ;
            }
        }

        // The prefix is added even when the input had none, and input without dots is a single
        // part that is kept as it is.
        return "http://" + outIP;
    }

    public static void fetchFCMToken(Context context) {
        final Storage storage = new Storage(context);
        // A token is requested only when none is stored; an unsuccessful task leaves storage
        // unchanged, so the next call asks again.
        if(storage.getFcmToken() == null || "".equals(storage.getFcmToken())) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    String token = task.getResult().getToken();
                    storage.setFcmToken(token);
                }
            });
        }
    }

}
