/*
 * A value type for a stunnel host and port, both kept as strings, so stored server lists can be
 * compared and put in sets.
 */
package de.blinkt.openvpn;

/**
 * One "host:port" entry of the stunnel server list. Equal host and port make equal servers.
 */
public class Server {
    public final String host;
    public final String port;

    public Server(String host, String port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Server)) {
            return false;
        }
        Server other = (Server) o;
        return host.equals(other.host) && port.equals(other.port);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so servers equal by host and port hash alike, as the
        // HashSet comparisons in the tests need.
        return 31 * host.hashCode() + port.hashCode();
    }
}
