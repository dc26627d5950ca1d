// Stand-in for the OpenVPN core's profile (not served): a named OpenVPN client configuration.
package de.blinkt.openvpn;

public class VpnProfile {

    private final String name;
    private final String config;

    public VpnProfile(String name, String config) {
        this.name = name;
        this.config = config;
    }

    public String getName() {
        return name;
    }

    public String getConfig() {
        return config;
    }
}
