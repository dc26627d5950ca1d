/*
 * Runs a local proxy listener on loopback port 2412 that hands each accepted client to a
 * ProxyHandler aimed at a randomly chosen stunnel server from Storage. startInstance and
 * closeInstance manage one shared instance. run loops on its own thread until closeInstance clears
 * the volatile flag and closes the socket.
 */
package com.mitavio.proxy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import de.blinkt.openvpn.Server;
import de.blinkt.openvpn.Storage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

public class ProxyServer implements Runnable {
    private static int PORT = 2412;
    private static ProxyServer proxyServer;
    private ServerSocket serverSocket;
    private volatile boolean run = true;
    private Context context;


    public ProxyServer(){
        try {
            // A bind failure is only printed and leaves serverSocket null, which startInstance
            // checks for.
            serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void startInstance(Context context){
        // Only the first call creates a server; later calls return while an instance is held.
        // One whose port could not be bound is not held, so a later call tries again.
        if(proxyServer == null){
            proxyServer = new ProxyServer();
            if (proxyServer.serverSocket == null) { proxyServer = null; return; }
            proxyServer.context = context;
            new Thread(proxyServer).start();
        }
    }

    public static void closeInstance(){
        if(proxyServer != null){
            try {
                proxyServer.run = false;
                // Closing the socket makes a blocked accept throw; the exception is caught, the
                // loop then sees run is false, and it ends.
                proxyServer.serverSocket.close();
                proxyServer = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    private int randomNumber(int max){
        return new Random().nextInt(max);
    }

    @Override
    public void run() {
        while (run) {
            try {
                Socket socket = serverSocket.accept();
                // Storage is read again for each connection, so a change to the server list
                // applies to the next client; nextInt needs a positive bound, so the list must not
                // be empty.
                Storage storage = new Storage(context);
                int index = randomNumber(storage.getStunnelServers().size()) ;
                Server server = storage.getStunnelServers().get(index);
                show(this.context, server);
                // Each client gets its own handler thread, so accept returns to waiting at once.
                new ProxyHandler(socket, server.host, this.context).start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void show(final Context context, final Server server){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), "size " + server.host, Toast.LENGTH_LONG).show();
            }
        });
    }

}
