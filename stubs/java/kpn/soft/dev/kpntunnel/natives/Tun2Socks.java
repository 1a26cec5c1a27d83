/*
 * Stand-in for the native tun2socks library, which is not here. Start blocks until Stop is
 * called, as the native loop runs until it is stopped; no packet is moved.
 */
package kpn.soft.dev.kpntunnel.natives;

import android.os.ParcelFileDescriptor;

import java.util.concurrent.Semaphore;

public class Tun2Socks {

    private static final Semaphore stopped = new Semaphore(0);

    public static void Start(ParcelFileDescriptor vpnInterface, int mtu, String router, String netmask,
            String socksServer, String udpgwServer, String dnsgwServer, boolean transparentDns) {
        stopped.drainPermits();
        stopped.acquireUninterruptibly();
    }

    public static void Stop() {
        stopped.release();
    }
}
