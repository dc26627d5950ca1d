/*
 * Writes stunnel.conf into the cache directory with two client services. The first accepts on port
 * 4000 and forwards to a server picked at random from Storage. The second accepts on port 4500 and
 * forwards to localhost:2412. The global header points pid and cert at files in the cache
 * directory. A toast shows which server was chosen.
 */
package com.mitavio.stunnel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.Server;
import de.blinkt.openvpn.Storage;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

public class StunnelConfigGenerator {
    private static String HEADER = "foreground=yes\n" +
            "socket=l:TCP_NODELAY=1\n" +
            "socket=r:TCP_NODELAY=1\n" +
            "pid = %s\n" +
            "cert=%s\n" +
            "client=yes\n";

    /**
     * Each service section gets its index, so 0 yields "[conf_header_0]".
     */
    private static String CONF_HEADER = "[conf_header_%d]\n";

    public static void generate(final Context context) {
        try {
            File file = new File(context.getCacheDir(), "stunnel.conf");
            if (file.exists()) {
                file.delete();
            }
            String pemPath = new File(context.getCacheDir(), "stunnel.pem").getCanonicalPath();
            String pidPath = new File(context.getCacheDir(), "pid").getCanonicalPath();
            // Argument order must match the HEADER placeholders: pid first, then cert.
            String header = String.format(HEADER, pidPath, pemPath);

            Storage storage = new Storage(context);
            // An empty server list makes nextInt(0) throw IllegalArgumentException, which the
            // IOException catch does not handle.
            final Server server = random(storage.getStunnelServers());
            show(context, server);
            String conf0 = String.format(CONF_HEADER, 0);
            String accept0 = String.format("accept=0.0.0.0:%d\n", 4000);
            String connect0 = String.format("connect=%s:%s\n", server.host, server.port);
            String conf1 = String.format(CONF_HEADER, 1);
            String accept1 = String.format("accept=0.0.0.0:%d\n", 4500);
            String connect1 = String.format("connect=%s:%s\n", "localhost", "2412");

            Helper.writeStringToFile(header + conf0 + accept0 + connect0 + conf1 + accept1 + connect1, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private static void show(final Context context, final Server server) {
        // Posting to the main looper lets generate be called from a background thread while the
        // toast still runs on the UI thread.
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                // substring(3) drops the first three characters of the host, so "ab.example.com"
                // shows as "example.com"; a host shorter than three characters throws here.
                Toast.makeText(context.getApplicationContext(), " SELECTION " + server.host.substring(3), Toast.LENGTH_LONG).show();
            }
        });

    }

    private static Server random(List<Server> servers) {
        return servers.get(new Random().nextInt(servers.size()));
    }


}
