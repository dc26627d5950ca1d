package com.mitavio.proxy;

import android.content.Context;

import java.io.IOException;
import java.net.Socket;

public class ProxyHandler extends Thread {

    private Socket clientSocket;
    private Socket serverSocket;
    private String vpnServerIp;

    public  ProxyHandler(Socket clientSocket, String vpnServerIp, Context context){
        this.clientSocket = clientSocket;
        this.vpnServerIp = vpnServerIp;
    }

    @Override
    public void run() {
        try {
            // Each accepted client gets its own upstream connection to port 7000 on the given
            // host. On failure, nothing is relayed and the client is closed.
            this.serverSocket = new Socket(this.vpnServerIp, 7000);
            sendFakeData() ;
            // Two Relay threads copy each direction independently; run() returns once both have
            // started.
            Relay frontToBack = new Relay(this.clientSocket.getInputStream(), this.serverSocket.getOutputStream());
            Relay backToFront = new Relay(this.serverSocket.getInputStream(), this.clientSocket.getOutputStream());
            frontToBack.start();
            backToFront.start();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                this.clientSocket.close();
            } catch (IOException closeFailed) {
                closeFailed.printStackTrace();
            }
        }
    }


    // Writes filler bytes to the server before relaying real traffic
    public void sendFakeData(){
        try {
            // Sends 25 writes of the 10-byte string, 250 bytes in all, before any client data.
            for(int i = 0; i< 25 ; i ++){
                this.serverSocket.getOutputStream().write("1234567890".getBytes());
                this.serverSocket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
