/*
 * Checks that InstallActivity's content is a single text showing the installation string, and that
 * MitavioLoader shows a dialog with the given message in tv_loader_message and hides it again.
 */
package com.mitavio.widget;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.activities.InstallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MitavioLoaderTest {

    @Test
    public void theInstallScreenShowsAndTheLoaderComesAndGoes() {
        InstallActivity install = Robolectric.buildActivity(InstallActivity.class).setup().get();
        // The first child of the content view must be the text itself, so a layout that wraps it
        // in another view fails this cast or the check below.
        TextView installing = (TextView) ((ViewGroup) install.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(install.getString(R.string.installation), installing.getText().toString());

        MitavioLoader loader = new MitavioLoader(install);
        loader.showLoading("Connecting");
        // Idling the main looper runs anything the loader posted there before the latest dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connecting", ((TextView) dialog.findViewById(R.id.tv_loader_message)).getText().toString());
        loader.hideLoading();
        // No idle comes between hideLoading and this check, so the hide must take effect within
        // the call on the test thread.
        assertFalse(dialog.isShowing());
    }
}
