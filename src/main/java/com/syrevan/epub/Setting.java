package com.syrevan.epub;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The ports of the two content servers, and whether debug messages are logged.
 */
public class Setting {
    private static int port0 = -1;
    private static int port1 = -1;

    /** The content server's port: a free loopback port, the same on each call until resetPorts(). */
    public static synchronized int getPort0() {
        if (port0 == -1) port0 = findFreePort(port1);
        return port0;
    }

    /** The cache server's port, chosen as getPort0() is and never equal to it. */
    public static synchronized int getPort1() {
        if (port1 == -1) port1 = findFreePort(getPort0());
        return port1;
    }

    public static synchronized void resetPorts() {
        port0 = -1;
        port1 = -1;
    }

    /** True when the "EPub" log tag is enabled for debug messages. */
    public static boolean isDebug() {
        return Log.isLoggable("EPub", Log.DEBUG);
    }

    private static int findFreePort(int taken) {
        while (true) {
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                if (socket.getLocalPort() != taken) return socket.getLocalPort();
            } catch (IOException e) {
                throw new IllegalStateException("no free loopback port", e);
            }
        }
    }
}
