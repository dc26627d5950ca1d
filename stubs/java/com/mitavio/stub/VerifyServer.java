// Stand-in for the verify server, the licence server that decides whether a bought key is valid.
// A small HTTP server on loopback that refuses every request, for every key and device, with
// 403 and a short message. Port from the first argument, else the setting "verify.port".
package com.mitavio.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VerifyServer {

    static final byte[] REFUSAL = "Key not accepted".getBytes(StandardCharsets.UTF_8);

    /** Port 0 takes a free one: see getAddress().getPort(). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, REFUSAL.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(REFUSAL);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("verify.port", 8080);
        System.out.println("verify stand-in refusing every key on http://127.0.0.1:" + start(port).getAddress().getPort());
    }
}
