/*
 * Pushes messages into MyFirebaseMessagingService as intent extras and checks what it stores and
 * broadcasts: an auth success writes the AUTH preferences, the key and the servers and broadcasts
 * the result; a server push replaces the servers and stores the mandatory version without touching
 * auth; a stored server list drops malformed entries. Broadcasts on com.mitavio.newlife are
 * collected by a receiver registered before each test.
 */
package de.blinkt.openvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main thread, and read inside await, which idles that looper
     * between checks.
     */
    private final List<Intent> authResults = new ArrayList<>();
    private final Storage storage = new Storage(context);

    @Before
    public void listen() {
        // Registered as not exported, so only broadcasts from within the app reach it.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                authResults.add(intent);
            }
        }, new IntentFilter("com.mitavio.newlife"), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Arguments alternate key and value; an odd count would throw at the last key.
     */
    private void push(String... keysAndValues) {
        Intent message = new Intent(context, MyFirebaseMessagingService.class);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Creating the service and passing this intent to startCommand delivers its extras as the
        // push data.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private HashSet<Server> servers(String... hostPorts) {
        HashSet<Server> servers = new HashSet<>();
        for (String hostPort : hostPorts) {
            // Splits on ':' and keeps parts 0 and 1, so only well-formed host:port arguments are
            // passed here.
            servers.add(new Server(hostPort.split(":")[0], hostPort.split(":")[1]));
        }
        return servers;
    }

    @Test
    public void anAuthSuccessStoresTheKeyAndServers() throws Exception {
        // Servers travel encoded with Helper.doubleEncoder, both in the push and in the broadcast
        // checked below.
        String servers = Helper.doubleEncoder("a.example:443,b.example:443");
        push("authSuccess", "true", "remainingValidity", "86400000",
                "server_encrypted", servers, "key", TestSupport.KEY);
        TestSupport.await("the auth result broadcast", () -> !authResults.isEmpty());
        Intent result = authResults.remove(0);

        assertTrue(result.getBooleanExtra(MyFirebaseMessagingService.AUTH_SUCCESS, false));
        assertEquals(servers, result.getStringExtra(MyFirebaseMessagingService.STUNNEL_SERVERS));
        SharedPreferences auth = context.getSharedPreferences("AUTH", Context.MODE_PRIVATE);
        assertTrue(auth.getBoolean("is_authenticated", false));
        // remainingValidity is 86400000 ms, one day, and end_time is the push time plus that, so
        // the time left now is at most a day and, allowing 400000 ms for the test to run, above
        // 86000000.
        long end = auth.getLong("end_time", 0) - System.currentTimeMillis();
        assertTrue(end > 86000000 && end <= 86400000);
        assertEquals(TestSupport.KEY, storage.secretKey());
        // Compared as sets, so the order in which servers are stored is not part of the check.
        assertEquals(servers("a.example:443", "b.example:443"), new HashSet<>(storage.getStunnelServers()));
    }

    @Test
    public void aServerPushReplacesTheServersAndStoresTheMandatoryVersion() throws Exception {
        storage.setStunnelServers(Helper.doubleEncoder("a.example:443"));
        push("server_encrypted", Helper.doubleEncoder("c.example:443"),
                Configuration.LAST_MANDATORY_VERSION, "1012");

        // Awaits the stored list itself, since a push without authSuccess sends no broadcast to
        // wait for.
        TestSupport.await("the pushed servers", () -> storage.getStunnelServers().equals(Arrays.asList(new Server("c.example", "443"))));
        // Idles once more so any stray broadcast would have arrived before checking that none did.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no auth result", authResults.isEmpty());
        assertEquals(1012, storage.getMandatoryVersion());
        // A server push must leave auth untouched, so the flag stays unset.
        assertFalse(context.getSharedPreferences("AUTH", Context.MODE_PRIVATE).getBoolean("is_authenticated", false));
    }

    @Test
    public void storedServerListsDropMalformedEntriesAndFallBackToLocalhost() {
        // With nothing stored the list falls back to localhost:443.
        assertEquals(Arrays.asList(new Server("localhost", "443")), storage.getStunnelServers());

        // Of four entries two remain: spaces around an entry are trimmed, while an entry without a
        // port and one with two colons are dropped.
        storage.setStunnelServers(Helper.doubleEncoder("a.example:443, b.example:80,c.example,d:e:f"));
        assertEquals(servers("a.example:443", "b.example:80"), new HashSet<>(storage.getStunnelServers()));
    }
}
