/*
 * Checks AuthMonitor's licence check against a local verify server: when the job scheduled under
 * the key runs and the server refuses the key, the user is logged out, the profiles are cleared,
 * the VPN stops itself and MainActivity is started; a plain 403 on a direct handle call also logs
 * out. Without a stored key, handle checks nothing and leaves the flag set.
 */
package de.blinkt.openvpn.activities;

import android.content.Context;
import android.content.Intent;

import com.firebase.jobdispatcher.JobService;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.TestSupport;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthMonitorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private boolean authenticated() {
        return context.getSharedPreferences("AUTH", Context.MODE_PRIVATE).getBoolean(AuthMonitor.IS_AUTHENTICATED, false);
    }

    @Test
    public void aRefusedKeyLogsTheUserOut() throws Exception {
        HttpServer verify = TestSupport.startVerifyStandIn();
        // Waits until remote config points at this server, so the check below asks it rather than
        // a default URL.
        TestSupport.initializeRemoteConfig(verify);
        TestSupport.storeValidKey(context);
        ProfileManager.getInstance(context).addProfile(new VpnProfile("tcp.ovpn", "client"));
        // Bound first, so the check has a running VPN service to stop.
        OpenVPNService vpn = TestSupport.bindableVpnService(context);

        Helper.scheduleJob(context, TestSupport.KEY);
        // the scheduler's part: run the job scheduled under the key
        Robolectric.buildService(AuthMonitor.class, new Intent(JobService.ACTION_EXECUTE)
                .putExtra(JobService.EXTRA_TAG, TestSupport.KEY)).create().startCommand(0, 1);
        TestSupport.await("MainActivity", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(authenticated());
        // Clearing the profiles leaves nothing for a later connect to start.
        assertTrue(ProfileManager.getInstance(context).getProfiles().isEmpty());
        assertTrue(shadowOf(vpn).isStoppedBySelf());

        // Replaces the server's handler so every request gets 403 with no body, the -1 length.
        verify.removeContext("/");
        verify.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        // Stored again because the first check has already logged out.
        TestSupport.storeValidKey(context);
        // handle is called on the test thread and the flag is checked right after, with no wait
        // between.
        Robolectric.buildService(AuthMonitor.class).create().get().handle();
        assertFalse(authenticated());
        verify.stop(0);
    }

    @Test
    public void withoutAKeyNothingIsChecked() throws Exception {
        // Only the flag is set, without SECRET_KEY, so handle has no key to send.
        context.getSharedPreferences("AUTH", Context.MODE_PRIVATE).edit()
                .putBoolean(AuthMonitor.IS_AUTHENTICATED, true).commit();
        Robolectric.buildService(AuthMonitor.class).create().get().handle();
        assertTrue(authenticated());
        // Nothing is started either, so no logout took place.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
