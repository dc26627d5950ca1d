/*
 * Shared helpers for the Robolectric tests. await polls a condition while idling the main looper,
 * so work the app posts from its own threads gets to run; storeValidKey writes an authenticated
 * key valid for an hour; remoteConfigSettings and startVerifyStandIn point remote config at a
 * properties file and a local verify server, and initializeRemoteConfig waits until the fetched
 * URL is active. bindableVpnService makes the app's bind to OpenVPNService reach a running service
 * the test holds.
 */
package de.blinkt.openvpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mitavio.stub.VerifyServer;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.activities.AuthMonitor;
import de.blinkt.openvpn.core.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: waiting for the app's own threads, a key the licence check has passed
 * (written straight into the AUTH preferences), and the refusing verify stand-in.
 */
public final class TestSupport {

    public static final String KEY = "KEY-1";

    /** Runs the main looper until done holds. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Gives up after 30 seconds, polling every 50 ms; the condition is tested before each
        // idle, so one that already holds returns at once.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Idling runs what background threads posted to the main looper, which the awaited
            // conditions often depend on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    public static void storeValidKey(Context context) {
        // commit writes synchronously, so the app reads the key as soon as this returns.
        context.getSharedPreferences("AUTH", Context.MODE_PRIVATE).edit()
                .putString(AuthMonitor.SECRET_KEY, KEY)
                .putBoolean(AuthMonitor.IS_AUTHENTICATED, true)
                .putLong("end_time", System.currentTimeMillis() + 3600 * 1000)
                .commit();
    }

    /** Remote config will fetch these lines ("key=value"). */
    public static void remoteConfigSettings(String lines) throws IOException {
        // A fresh temp file per call; only the file named by the latest call is read.
        File settings = File.createTempFile("remoteconfig", ".properties");
        settings.deleteOnExit();
        Files.write(settings.toPath(), lines.getBytes());
        // The system property is global to the JVM, so every later fetch in the same run reads
        // this file.
        System.setProperty(FirebaseRemoteConfig.SETTINGS_FILE, settings.getPath());
    }

    /** Starts the verify stand-in on a free loopback port, with remote config pointing at it. */
    public static HttpServer startVerifyStandIn() throws IOException {
        // Port 0 asks for any free port; verifyUrl reads back the one actually bound.
        HttpServer server = VerifyServer.start(0);
        // Only the verify URL is written, so every other key keeps its default.
        remoteConfigSettings(Configuration.VERIFY_URL + "=" + verifyUrl(server) + "\n");
        return server;
    }

    public static String verifyUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** As MainActivity does at start; returns once the fetched verify URL is active. */
    public static void initializeRemoteConfig(final HttpServer verify) throws InterruptedException {
        Configuration.initialize();
        // Compares against this server's URL, so a value left active by an earlier settings file
        // doesn't end the wait.
        await("the fetched remote config", () ->
                verifyUrl(verify).equals(Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL)));
    }

    /** The host's part: hands the running VPN service to the app when it binds to it. */
    public static OpenVPNService bindableVpnService(Context context) {
        OpenVPNService vpn = Robolectric.buildService(OpenVPNService.class).create().get();
        Intent bind = new Intent(context, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        // Robolectric answers a bind to this intent with the service's own binder, so the app
        // reaches the same instance the test checks.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(context, OpenVPNService.class), vpn.onBind(bind));
        return vpn;
    }
}
