/*
 * A thread that pumps bytes from one stream to another, flushing every chunk, and closes both
 * streams when the copy stops for any reason.
 */
package com.mitavio.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one direction of a proxied connection until its end, then closes both streams.
 */
public class Relay extends Thread {

    private InputStream in;
    private OutputStream out;

    public Relay(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    @Override
    public void run() {
        // Reads at most 4096 bytes at a time; read returns -1 only at end of stream, which ends
        // the loop normally.
        byte[] buf = new byte[4096];
        int len;
        try {
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                // Flushing after each chunk hands data on as soon as it arrives, even if the
                // output stream buffers.
                out.flush();
            }
        } catch (IOException e) {
            // the other direction closed the socket
        } finally {
            // Runs on end of stream and on an error alike, so the streams are closed once copying
            // stops either way.
            close();
        }
    }

    private void close() {
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
