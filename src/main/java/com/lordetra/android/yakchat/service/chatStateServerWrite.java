package com.lordetra.android.yakchat.service;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class chatStateServerWrite extends Thread {
    private Socket client = null;
    private OutputStream wr = null;
    private boolean endNow = false;

    /**
     * Prepares this thread for working.
     *
     * @param client   The Socket connection to the client.
     */
    public chatStateServerWrite(Socket client) {
        this.client = client;
    }

    /**
     * Idles until this thread is interrupted.
     */
    @Override
    public void run() {
        // The thread only idles; the socket is closed here only when sleep is interrupted, which
        // throws and ends the loop.
        try {
            while (true) {
                Thread.sleep(1000L); // Sleep this thread for 1 sec
                // interrupted() also clears the flag; an interrupt that arrives during sleep is
                // raised as an exception instead.
                if (Thread.interrupted()) {// Check for interruption
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeSocket();
            Log.d("YakChat", "THE SERVER IS DISCONNECTED.");
        }
        Log.d("YakChat", "ChatStateServerWrite Thread: DONE");

    }

    public void setEndNow(boolean val) {
        this.endNow = val;
    }

    public boolean write(String data) {
        boolean written = false;
        // The stream is fetched on every call; after closeSocket() client is null and the write fails.
        Socket socket = client;
        if (socket == null) {
            return written;
        }
        try {
            this.wr = socket.getOutputStream();
        } catch (UnsupportedEncodingException e) {
            closeSocket();
            return written;
        } catch (IOException e) {
            closeSocket();
            return written;
        }

        try {
            // Uses the platform default charset, so the bytes sent depend on the device.
            byte[] bytes = data.getBytes();
            this.wr.write(bytes, 0, bytes.length);
            written = true;
        } catch (IOException e) {
            closeSocket();
        }

        return written;
    }

    /**
     * Returns true also when the socket was already closed; false only when close() failed.
     */
    boolean closeSocket() {
        boolean closed = false;
        try {
            if (null != client) {
                client.close();
                client = null;
            }
            closed = true;

        } catch (IOException e) {
        }
        return closed;
    }
}
