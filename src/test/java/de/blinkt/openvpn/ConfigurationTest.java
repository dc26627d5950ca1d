/*
 * Checks the remote config path end to end: settings written to a properties file are fetched,
 * MainActivity's listener stores the mandatory version 1012 and shows the update dialog, and keys
 * absent from the file keep their defaults.
 */
package de.blinkt.openvpn;

import android.content.Context;

import de.blinkt.openvpn.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Test
    public void fetchedValuesReachTheListener() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.remoteConfigSettings(Configuration.VERIFY_URL + "=http://verify.test\n"
                + Configuration.LAST_MANDATORY_VERSION + "=1012\n");
        // A valid key keeps MainActivity from opening the login screen at start.
        TestSupport.storeValidKey(context);
        Robolectric.buildActivity(MainActivity.class).setup();

        // Waits on the stored version, which onValueChange writes only once the fetched values are
        // active.
        TestSupport.await("the stored mandatory version", () -> new Storage(context).getMandatoryVersion() == 1012);
        assertEquals("http://verify.test", Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL));
        // what the file leaves out keeps its default
        assertEquals("1234567890", Configuration.getRemoteConfig().getString(Configuration.PADDING_STRING));
        // The dialog is shown from a runnable posted to the UI thread after the version is stored,
        // so it is awaited on its own.
        TestSupport.await("the update request", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
