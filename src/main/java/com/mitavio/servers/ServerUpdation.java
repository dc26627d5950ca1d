/*
 * Replaces the app's VPN profiles with two bundled configurations, danted.ovpn and then tcp.ovpn.
 * It removes every existing profile, then launches the ConfigConverter import activity for each
 * asset after copying it to a temp file. updateProfile blocks while it polls the ProfileManager
 * count between steps, so triggerServerUpdation runs it on a worker thread and afterwards
 * re-enables the given button on the UI thread. The finish time is stored in the static
 * lastUpdatedTime.
 */
package com.mitavio.servers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.mitavio.helper.Handler;
import com.mitavio.helper.Overlay;
import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.ConfigConverter;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public class ServerUpdation {
    public static long lastUpdatedTime;
    /**
     * 1000 * 60 * 2 = 120000 ms, which is two minutes.
     */
    public static final long SERVER_UPDATE_INTERVAL = 1000 * 60 * 2 ;
    private Storage storage;
    private Activity context;
    private boolean updateProfile = true;

    public ServerUpdation(Activity context){
        this.context = context;
        storage = new Storage(context);
    }

    public void shouldUpdateProfile(boolean val){
        this.updateProfile = val;
    }

    private boolean isConfigured(){
        Collection<VpnProfile> profiles = ProfileManager.getInstance(this.context).getProfiles();
        return profiles != null && !profiles.isEmpty() ;
    }

    private void forceUpdate() throws IOException {
        updateProfile() ;
    }

    public void triggerServerUpdation(final Button button){
        Thread updateThread = new Thread(){
            @Override
            public void run() {
                try {
                    forceUpdate();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs after the update whether or not an IOException was thrown.
                enableButton(button);
            }
        };
        updateThread.start();
    }


    private void enableButton(final Button button){
        Utils.runOnUi(new Handler() {
            @Override
            public void action() {
                if(button != null) button.setEnabled(true);
            }
        });
    }

    public void updateProfile(){
        Overlay overlay = new Overlay(this.context);
        overlay.showMessage("Configuring new servers. Please wait");
        Utils.removeProfile(this.context);
        // Each step waits for the count it should produce: zero after removal, then at least one,
        // then at least two. The imports run in another activity and finish later, so these waits
        // keep the steps in order.
        waitForProfileRemoval() ;
        overlay.showMessage("All profiles removed. Configuring new profiles");
        this.startConfigImport("danted.ovpn");
        waitForProfile(1);
        overlay.showMessage("One profile configured. Configuring the second one");
        // Five half-second sleeps make a 2.5 second pause between the two imports.
        for (int i = 0; i < 5; i++) sleep();
        this.startConfigImport("tcp.ovpn");
        waitForProfile(2);
        overlay.showMessage("All profiles are configured");

        overlay.close();
        // Set only after both profiles have been counted.
        ServerUpdation.lastUpdatedTime = System.currentTimeMillis();
    }

    private void waitForProfile(int count){
        while(this.profileCount() < count);
    }

    private void waitForProfileRemoval(){
        // Polls every 500 ms until the removal is seen.
        while (this.profileCount() != 0){
            sleep() ;
        }
    }

    private int profileCount(){
        Collection<VpnProfile> profiles = ProfileManager.getInstance(this.context).getProfiles();
        // A null collection counts as zero, the same as an empty one.
        if(profiles == null || profiles.isEmpty()) return 0;
        return profiles.size();
    }


    private static void sleep(){
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void startConfigImport(String name) {
        Intent startImport = new Intent(this.context, ConfigConverter.class);
        startImport.setAction(ConfigConverter.IMPORT_PROFILE);
        startImport.setData(createUriForProfile(name)) ;
        this.context.startActivity(startImport);
    }

    // Copies the bundled asset into a temp file so it can be passed as a file Uri
    public Uri createUriForProfile(String profileName){
        Uri uri = null;
        try {
            // The asset name becomes the temp file prefix, so tcp.ovpn yields a file named
            // tcp.ovpn, then random digits, then .ovpn; createTempFile requires a prefix of at
            // least three characters.
            File tempFile = File.createTempFile(profileName, ".ovpn");
            FileWriter writer = new FileWriter(tempFile);
            InputStream in = this.context.getAssets().open(profileName);
            int oneChar;
            while ( (oneChar = in.read()) != -1 ){
                writer.write(oneChar);
            }
            writer.flush();
            writer.close();
            in.close();
            uri = Uri.fromFile(tempFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when copying failed, in which case startConfigImport passes a null data Uri.
        return uri;
    }
}
