// Stand-in for the OpenVPN core's profile import screen (not served). Started with IMPORT_PROFILE
// and a file Uri, it reads the file into a new profile named after it, adds it and finishes.
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ConfigConverter extends Activity {

    public static final String IMPORT_PROFILE = "de.blinkt.openvpn.IMPORT_PROFILE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (IMPORT_PROFILE.equals(getIntent().getAction()) && uri != null) {
            try {
                // Reads only a file path and stores the text unparsed; the OpenVPN core's
                // ConfigConverter opens any Uri through the content resolver and parses the
                // config.
                String config = new String(Files.readAllBytes(Paths.get(uri.getPath())), StandardCharsets.UTF_8);
                ProfileManager.getInstance(this).addProfile(new VpnProfile(uri.getLastPathSegment(), config));
            } catch (IOException e) {
                VpnStatus.logException(e);
            }
        }
        finish();
    }
}
