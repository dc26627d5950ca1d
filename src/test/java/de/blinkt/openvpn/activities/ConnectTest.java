/*
 * Checks connecting and disconnecting through MainActivity's buttons, each test starting with a
 * valid key, the stunnel server localhost:8443 and a tcp.ovpn profile. Connect must write
 * stunnel.conf, start obfs4 and the proxy on port 2412, and start the VPN service with that
 * profile; a byte exchange through the proxy shows it pads outgoing data and passes replies back
 * unchanged. Disconnect must stop the VPN and close port 2412, and after each test the proxy is
 * closed so the port is free again.
 */
package de.blinkt.openvpn.activities;

import android.content.Context;
import android.content.Intent;

import com.mitavio.proxy.ProxyServer;
import com.mitavio.stunnel.Obfs4Service;

import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.TestSupport;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void start() {
        // A valid key keeps MainActivity from opening the login screen at start.
        TestSupport.storeValidKey(context);
        new Storage(context).setStunnelServers(Helper.doubleEncoder("localhost:8443"));
        ProfileManager.getInstance(context).addProfile(new VpnProfile("tcp.ovpn", "client"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        // Closes the proxy so port 2412 is free for the next test.
        ProxyServer.closeInstance();
    }

    private static byte[] read(Socket socket, int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully blocks until all length bytes have arrived, or throws once the socket's
        // timeout passes.
        new DataInputStream(socket.getInputStream()).readFully(bytes);
        return bytes;
    }

    @Test
    public void connectSetsUpTheTransportAndStartsTheVpn() throws Exception {
        // A loopback listener on 7000 takes the proxy's upstream connection, as the exchange below
        // relies on; a backlog of 1 covers that one connection.
        try (ServerSocket stunnelHost = new ServerSocket(7000, 1, InetAddress.getLoopbackAddress())) {
            main.findViewById(R.id.connect).performClick();
            // Connect runs on its own thread, so the started service is awaited rather than
            // checked at once.
            TestSupport.await("the VPN service", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

            Intent vpn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(OpenVPNService.class.getName(), vpn.getComponent().getClassName());
            assertEquals("tcp.ovpn", vpn.getStringExtra(OpenVPNService.EXTRA_PROFILE_NAME));
            String conf = new String(Files.readAllBytes(new File(context.getCacheDir(), "stunnel.conf").toPath()));
            // Section 0 accepts on 4000 and connects to the stored server; section 1 accepts on
            // 4500 and connects to the proxy's port 2412.
            assertTrue(conf, conf.contains("[conf_header_0]\naccept=0.0.0.0:4000\nconnect=localhost:8443\n"));
            assertTrue(conf, conf.contains("[conf_header_1]\naccept=0.0.0.0:4500\nconnect=localhost:2412\n"));
            assertTrue(Obfs4Service.getInstance(context).isAlive());
            // Obfs4 reports its port as plain digits once started.
            assertTrue(Obfs4Service.getInstance(context).getPort(), Obfs4Service.getInstance(context).getPort().matches("\\d+"));

            // The app side connects to the proxy on 2412, and the proxy's own connection arrives
            // at the 7000 listener.
            try (Socket app = new Socket(InetAddress.getLoopbackAddress(), 2412);
                 Socket upstream = stunnelHost.accept()) {
                // Ten-second timeouts turn a stalled relay into a failure rather than a hang.
                app.setSoTimeout(10000);
                upstream.setSoTimeout(10000);
                app.getOutputStream().write("hello".getBytes());
                StringBuilder padding = new StringBuilder();
                for (int i = 0; i < 25; i++) {
                    padding.append("1234567890");
                }
                // 25 copies of the ten-character padding make 250 bytes, plus the 5 of hello, so
                // exactly 255 bytes are read upstream.
                assertEquals(padding + "hello", new String(read(upstream, 255)));
                upstream.getOutputStream().write("world".getBytes());
                // Replies come back unpadded: exactly the 5 bytes written.
                assertEquals("world", new String(read(app, 5)));
            }
        }
    }

    @Test
    public void theProxyStartsOnceItsPortIsFree() throws Exception {
        // While this socket holds 2412 the first start can't bind; once it is closed a second
        // start must succeed, and the connection below proves it listens.
        try (ServerSocket taken = new ServerSocket(2412, 1, InetAddress.getLoopbackAddress())) {
            ProxyServer.startInstance(context);
        }
        ProxyServer.startInstance(context);
        new Socket(InetAddress.getLoopbackAddress(), 2412).close();
    }

    @Test
    public void disconnectStopsTheVpnAndTheProxy() throws Exception {
        OpenVPNService vpn = TestSupport.bindableVpnService(context);
        ProxyServer.startInstance(context);
        // Connecting proves the proxy listens before disconnect is pressed.
        new Socket(InetAddress.getLoopbackAddress(), 2412).close();

        main.findViewById(R.id.disconnect).performClick();
        TestSupport.await("the VPN to stop", () -> shadowOf(vpn).isStoppedBySelf());
        TestSupport.await("the proxy to close", () -> {
            // A refused connection means the port has closed; a successful one means keep waiting.
            try {
                new Socket(InetAddress.getLoopbackAddress(), 2412).close();
                return false;
            } catch (IOException refused) {
                return true;
            }
        });
    }
}
