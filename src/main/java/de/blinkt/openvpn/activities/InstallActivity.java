/*
 * Activity that only shows the installation layout; it has no logic beyond setting its content
 * view.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import de.blinkt.openvpn.R;

public class InstallActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installation);
    }
}
