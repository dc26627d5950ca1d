/*
 * Drives LoginActivity under Robolectric through a key check against a local HTTP server, and
 * through an auth result pushed to it by broadcast. The first test types a key, then denies and
 * later grants READ_PHONE_STATE. Between clicks it swaps the server's handler for "/" to get a
 * refusal with a body, a refusal without one, and no answer at all. After each click it reads the
 * status text and colour, the stored device id, the AUTH preferences and the loader dialog. The
 * second test sends the broadcast with auth_success false and then true. Both tests work on the
 * one application context held in the field.
 */
package de.blinkt.openvpn.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The application context is the one the activity uses, so the preferences, Storage and
     * TelephonyManager read in the asserts are the same ones the activity writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aKeyIsCheckedAgainstTheVerifyServer() throws Exception {
        // The server is handed to initializeRemoteConfig and is kept so its handler for "/" can be
        // replaced later in this test to change how it answers.
        HttpServer verify = TestSupport.startVerifyStandIn();
        TestSupport.initializeRemoteConfig(verify);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final Button send = login.findViewById(R.id.send_key);
        final TextView status = login.findViewById(R.id.server_response);

        // No key has been typed yet, so the click must leave the status text empty.
        send.performClick();
        assertEquals("", status.getText().toString());

        // READ_PHONE_STATE refused
        ((EditText) login.findViewById(R.id.secret_key)).setText(TestSupport.KEY);
        send.performClick();
        // Robolectric does not answer a permission request itself, so the denial is delivered by
        // hand with request code 1; a toast is then expected and the status stays empty.
        login.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Unable to continue without granting permission", ShadowToast.getTextOfLatestToast());
        assertEquals("", status.getText().toString());

        // Granting the permission and giving the shadow TelephonyManager a device id lets the next
        // click reach the server; the stored id is checked after the answer.
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        send.performClick();
        // The button is disabled while the request runs, and re-enabled once an answer is handled,
        // so waiting on isEnabled waits for the answer.
        assertFalse(send.isEnabled());
        TestSupport.await("the refusal", send::isEnabled);
        assertEquals("Key not accepted", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        assertEquals("356938035643809", new Storage(context).getDeviceId());
        // A refusal must not mark the user authenticated: IS_AUTHENTICATED stays false, with false
        // as the default when the key is missing.
        assertFalse(context.getSharedPreferences("AUTH", Context.MODE_PRIVATE).getBoolean(AuthMonitor.IS_AUTHENTICATED, false));

        verify.removeContext("/");
        verify.createContext("/", exchange -> {
            // A length of -1 tells HttpExchange there is no response body, so this is a 403 with
            // nothing to show; the empty status afterwards follows from that.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        send.performClick();
        TestSupport.await("the refusal without a body", send::isEnabled);
        assertEquals("", status.getText().toString());

        // takes the request and never answers
        verify.removeContext("/");
        // The handler neither responds nor closes the exchange, so the request never gets an
        // answer. The asserts below expect the "alternative server" message both in the status and
        // in the loader dialog, which is still showing.
        verify.createContext("/", exchange -> { });
        send.performClick();
        TestSupport.await("the silent server", send::isEnabled);
        assertEquals("Please wait. Trying alternative server", status.getText().toString());
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());
        assertEquals("Please wait. Trying alternative server",
                ((TextView) loader.findViewById(R.id.tv_loader_message)).getText().toString());
        // A delay of 0 stops the server at once, without waiting for the exchange left open above.
        verify.stop(0);
    }

    @Test
    public void thePushedAuthResultEndsOrExplainsTheLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // setPackage makes the broadcast explicit to this app, and idling the main looper
        // afterwards runs the receiver before the asserts.
        context.sendBroadcast(new Intent("com.mitavio.newlife").setPackage(context.getPackageName())
                .putExtra("auth_success", false).putExtra("auth_status_message", "Key expired"));
        shadowOf(login.getMainLooper()).idle();
        // With auth_success false, auth_status_message becomes the status text, the send button
        // stays enabled and the activity stays open.
        assertEquals("Key expired", ((TextView) login.findViewById(R.id.server_response)).getText().toString());
        assertTrue(login.findViewById(R.id.send_key).isEnabled());
        assertFalse(login.isFinishing());

        context.sendBroadcast(new Intent("com.mitavio.newlife").setPackage(context.getPackageName())
                .putExtra("auth_success", true));
        shadowOf(login.getMainLooper()).idle();
        // With auth_success true, the activity sets result code 202 and finishes.
        assertEquals(202, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }
}
