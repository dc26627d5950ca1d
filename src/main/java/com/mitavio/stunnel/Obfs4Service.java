/*
 * Launches the obfs4proxy binary from the app cache directory as a child process and records the
 * local SOCKS5 port it prints. getInstance lazily creates one shared instance, and init replaces
 * it outright. startObfs4 copies the binary out of assets when it is absent, starts it through the
 * env command with Tor pluggable-transport variables, and reads its stdout until the port line
 * appears. isAlive reports whether that process is still running, and getPort stays null until the
 * port line has been parsed.
 */
package com.mitavio.stunnel;

import android.content.Context;

import de.blinkt.openvpn.Helper;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class Obfs4Service {
    /**
     * Shared instance; init overwrites it without stopping any process the old instance started.
     */
    static Obfs4Service instance;
    private Context context;
    private Process process;
    private String port;

    public static Obfs4Service getInstance(Context context) {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    public static void init(Context context) {
        instance = new Obfs4Service(context);
    }

    public Obfs4Service(Context context) {

        this.context = context;
    }

    public void startObfs4() {
        // Locking on this keeps two concurrent calls from each starting a process for the same
        // instance.
        synchronized (this) {
            if (isAlive()) {
                return;
            }
            File binary = new File(context.getCacheDir(), OBFS4_PROXY);
            if (!binary.exists()) {
                binary = copyObfs4();
            }

            try {
                // The %s is filled with the cache directory path, and the trailing space lets the
                // binary path be appended directly as the command to run.
                String defs = String.format(OBFS4_ENV, context.getCacheDir());
                Scanner s;
                String line;
                process = Runtime.getRuntime().exec(defs + binary.getCanonicalPath());
                s = new Scanner(process.getInputStream());
                // Wait for the proxy to report its local socks5 port
                while (s.hasNextLine()) {
                    line = s.nextLine();
                    if (line.contains(" socks5 127.0.0.1:")) {
                        port = line.substring(line.indexOf("socks5 127.0.0.1:") + "socks5 127.0.0.1:".length()).trim();
                        break;
                    }

                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isAlive() {
        try {
            if (process == null) {
                return false;
            }
            // exitValue throws IllegalThreadStateException while the process still runs, which the
            // catch turns into true; a normal return means it has exited.
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    private File copyObfs4() {
        File binary = null;
        try {
            binary = Helper.copyFromAssets(OBFS4_PROXY, context);
            // exec can only start the copied file once it has the execute bit.
            binary.setExecutable(true);
            Helper.copyFromAssets("auth", context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return binary;
    }

    public String getPort() {
        return port;
    }


    public final static String OBFS4_PROXY = "obfs4proxy";
    public static final String OBFS4_ENV = "env " +
            " TOR_PT_EXIT_ON_STDIN_CLOSE=1 " +
            " TOR_PT_CLIENT_TRANSPORTS=obfs4 TOR_PT_STATE_LOCATION=%s TOR_PT_MANAGED_TRANSPORT_VER=1 ";

}
