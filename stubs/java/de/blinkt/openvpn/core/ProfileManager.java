// Stand-in for the OpenVPN core's profile store (not served). Profiles are kept by name in the
// app's preferences, which any thread may read while an import adds one.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.VpnProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class ProfileManager {

    private final SharedPreferences profiles;

    private ProfileManager(Context context) {
        profiles = context.getSharedPreferences("VPNList", Context.MODE_PRIVATE);
    }

    public static ProfileManager getInstance(Context context) {
        // A new object per call, unlike the core's singleton, so instances share state only
        // through the preferences.
        return new ProfileManager(context);
    }

    /** The profiles in name order. */
    public Collection<VpnProfile> getProfiles() {
        Collection<VpnProfile> list = new ArrayList<>();
        for (Map.Entry<String, ?> entry : new TreeMap<>(profiles.getAll()).entrySet()) {
            list.add(new VpnProfile(entry.getKey(), (String) entry.getValue()));
        }
        return list;
    }

    public void addProfile(VpnProfile profile) {
        profiles.edit().putString(profile.getName(), profile.getConfig()).commit();
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.edit().remove(profile.getName()).commit();
    }
}
