/*
 * Wires three buttons and the remote config callback. At start it registers for config changes,
 * starts the fetch, opens the login screen if the stored key has lapsed and checks the mandatory
 * version stored by an earlier run; a version fetched later is stored and checked again on the UI
 * thread. A login result of 200 or 202 runs a server update with its button disabled until done.
 * Connect and disconnect run on fresh threads, since they write the stunnel config and start or
 * stop the local proxy, obfs4 and the VPN service.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mitavio.helper.Utils;
import com.mitavio.migration.RemoteConfigListener;
import com.mitavio.proxy.ProxyServer;
import com.mitavio.servers.ServerUpdation;
import com.mitavio.stunnel.Obfs4Service;
import com.mitavio.stunnel.StunnelConfigGenerator;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.util.Collection;

/**
 * The launcher. Opens LoginActivity while the key is not valid, updates the servers after a
 * successful login, and connects or disconnects the VPN.
 */
public class MainActivity extends Activity implements View.OnClickListener, RemoteConfigListener {

    /**
     * Request code for the login screen; onActivityResult looks only at the result code, not at
     * this.
     */
    private static final int LOGIN_REQUEST = 1;

    private Button updateServers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        updateServers = findViewById(R.id.update_servers);
        updateServers.setOnClickListener(this);
        findViewById(R.id.connect).setOnClickListener(this);
        findViewById(R.id.disconnect).setOnClickListener(this);

        // Added first, as listeners added after the fetch has completed are not told.
        Configuration.addListener(this);
        Configuration.initialize();
        Utils.fetchFCMToken(this);
        if (!isKeyValid()) {
            startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST);
        }
        // Uses the version stored by an earlier fetch, so a required update is asked for even
        // before this run's fetch has come back.
        askForUpdate(new Storage(this).getMandatoryVersion());
    }

    private boolean isKeyValid() {
        SharedPreferences prefs = getSharedPreferences("AUTH", MODE_PRIVATE);
        // Both must hold: the flag set at login and an end_time still ahead; a missing end_time
        // reads as 0 and so always counts as lapsed.
        return prefs.getBoolean(AuthMonitor.IS_AUTHENTICATED, false)
                && prefs.getLong("end_time", 0) > System.currentTimeMillis();
    }

    @Override
    public void onValueChange() {
        final long version;
        try {
            version = Long.parseLong(Configuration.getRemoteConfig().getString(Configuration.LAST_MANDATORY_VERSION));
        } catch (NumberFormatException e) {
            // A value that isn't a whole number, an empty one included, leaves the stored version
            // as it was and shows no dialog.
            return;
        }
        // Stored first so the next start checks this version before any fetch; runOnUiThread then
        // puts the dialog on the UI thread whatever thread told the listener.
        new Storage(this).setMandatoryVersion(version);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                askForUpdate(version);
            }
        });
    }

    private void askForUpdate(long mandatoryVersion) {
        // Only a version above this build's APP_VERSION asks: with APP_VERSION 1011, a stored 1012
        // shows the dialog while 1011 does not. The dialog can't be cancelled; its one button
        // opens APP_URL.
        if (mandatoryVersion <= Configuration.APP_VERSION) {
            return;
        }
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("A new version of the app is required")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Configuration.APP_URL)));
                    }
                })
                .create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results 200 and 202 count as a login; any other, a cancelled screen included,
        // leaves the servers as they are.
        if (resultCode == 200 || resultCode == 202) {
            updateServers();
        }
    }

    private void updateServers() {
        // The button is disabled here and handed to the update so it can be enabled again when the
        // update ends, which is what ServerUpdationTest waits for.
        updateServers.setEnabled(false);
        new ServerUpdation(this).triggerServerUpdation(updateServers);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.update_servers) {
            updateServers();
        } else if (id == R.id.connect) {
            // Connect runs off the UI thread, as it writes the stunnel config and opens network
            // listeners.
            new Thread() {
                @Override
                public void run() {
                    connect();
                }
            }.start();
        } else if (id == R.id.disconnect) {
            new Thread() {
                @Override
                public void run() {
                    // Stops the VPN, then closes the local proxy, both off the UI thread.
                    Utils.stopVpn(MainActivity.this);
                    ProxyServer.closeInstance();
                }
            }.start();
        }
    }

    private void connect() {
        // The stunnel config is written from the stored servers first, then the proxy and obfs4
        // are started, and the VPN service is started only after all of them.
        StunnelConfigGenerator.generate(this);
        ProxyServer.startInstance(getApplicationContext());
        Obfs4Service.getInstance(getApplicationContext()).startObfs4();
        Collection<VpnProfile> profiles = ProfileManager.getInstance(this).getProfiles();
        // With no profile no VPN service is started, though the proxy and obfs4 started above stay
        // up.
        if (profiles.isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, OpenVPNService.class);
        // Takes whichever profile the collection yields first; with one profile, as in
        // ConnectTest, that is tcp.ovpn.
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_NAME, profiles.iterator().next().getName());
        startService(intent);
    }
}
