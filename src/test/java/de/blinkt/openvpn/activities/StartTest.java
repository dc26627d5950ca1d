/*
 * Checks how MainActivity reacts on start to the stored key and the stored mandatory version,
 * through the application context's preferences and Storage. With no key, or with a key whose
 * end_time has passed, it starts LoginActivity for a result. With a valid key it starts nothing. A
 * stored mandatory version of 1011 brings up an alert whose positive button opens
 * Configuration.APP_URL. The first test also reads the remote config values that stay at their
 * defaults.
 */
package de.blinkt.openvpn.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void opensLoginForResultWhileTheKeyIsNotValid() throws Exception {
        // With nothing stored, the first start must launch LoginActivity with
        // startActivityForResult.
        ShadowActivity.IntentForResult login =
                shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // authenticated, but the key's time has passed
        TestSupport.storeValidKey(context);
        // end_time is set to one second in the past after storeValidKey, so only the expiry
        // differs from the valid case; commit writes it synchronously, before the next activity is
        // built.
        context.getSharedPreferences("AUTH", Context.MODE_PRIVATE).edit()
                .putLong("end_time", System.currentTimeMillis() - 1000).commit();
        login = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // no remote config reached: the defaults answer
        assertEquals("https://verify.example", Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL));
        // 1010 is the mandatory version answered when nothing is fetched; the next test stores
        // 1011, one above it, and gets the update dialog, while with nothing stored no dialog
        // appears.
        assertEquals("1010", Configuration.getRemoteConfig().getString(Configuration.LAST_MANDATORY_VERSION));
    }

    @Test
    public void aValidKeyStaysAndAMandatoryVersionAsksForTheUpdate() {
        TestSupport.storeValidKey(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A valid, unexpired key means no activity is started and no alert is shown.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The version is stored before a new MainActivity is built, because the check runs when
        // the activity starts.
        new Storage(context).setMandatoryVersion(1011);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button click, which starts the store
        // intent checked below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Configuration.APP_URL, store.getDataString());
    }
}
