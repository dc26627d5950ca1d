/*
 * Checks that a login drives a server update: MainActivity opens the login screen at start, the
 * test hands back result 202, and the update then asks for two profile imports, which the test
 * opens itself as the host would. Once the update button is enabled again the two old profiles are
 * gone and only danted.ovpn and tcp.ovpn remain, in that order.
 */
package com.mitavio.servers;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.TestSupport;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.ConfigConverter;
import de.blinkt.openvpn.activities.MainActivity;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerUpdationTest {

    @Test
    public void aLoginReplacesTheProfilesWithTheTwoBundledOnes() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProfileManager profiles = ProfileManager.getInstance(main);
        profiles.addProfile(new VpnProfile("old1", "client"));
        profiles.addProfile(new VpnProfile("old2", "client"));
        Button update = main.findViewById(R.id.update_servers);

        ShadowActivity shadow = shadowOf(main);
        // The next started activity is the login screen MainActivity opened because no key is
        // stored; 202 is one of the two results that count as a login.
        shadow.receiveResult(shadow.getNextStartedActivity(), 202, null);
        // Disabled at once, before any import has happened.
        assertFalse(update.isEnabled());
        for (int imported = 0; imported < 2; imported++) {
            // the host's part: open each import screen the app asks for
            TestSupport.await("an import", () -> shadow.peekNextStartedActivity() != null);
            Intent importing = shadow.getNextStartedActivity();
            assertEquals(ConfigConverter.IMPORT_PROFILE, importing.getAction());
            // Building ConfigConverter with the import intent and setting it up is what brings
            // each profile into ProfileManager.
            Robolectric.buildActivity(ConfigConverter.class, importing).setup();
        }
        // The update enables the button only once it is done, so this wait also covers both
        // imports finishing.
        TestSupport.await("the button", update::isEnabled);

        List<String> names = new ArrayList<>();
        for (VpnProfile profile : profiles.getProfiles()) {
            names.add(profile.getName());
        }
        assertEquals(2, names.size());
        // Only the start of each name is checked, so anything after the file name is left free.
        assertTrue(names.get(0), names.get(0).startsWith("danted.ovpn"));
        assertTrue(names.get(1), names.get(1).startsWith("tcp.ovpn"));
    }
}
