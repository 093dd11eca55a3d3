package io.nekohasekai.sagernet.ui;

import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

/** TCP probe executed away from the caller and bounded by a short join. */
public final class MundoProbe implements Runnable {

    /**
     * Ports already probed once; guarded by its own lock because open() may be called from several
     * threads.
     */
    private static final Set<Integer> SEEN = new HashSet<>();

    private final int port;
    /**
     * Volatile because the caller may read these while the worker is still running after a
     * timed-out join; ok stays false in that case.
     */
    private volatile boolean ok;
    private volatile Throwable err;

    private MundoProbe(int port) {
        this.port = port;
    }

    @Override
    public void run() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 400);
            ok = true;
        } catch (Throwable throwable) {
            err = throwable;
        } finally {
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean open(int port) {
        Thread caller = Thread.currentThread();
        boolean first;
        synchronized (SEEN) {
            first = SEEN.add(port);
        }
        if (first) {
            boolean main = Looper.myLooper() == Looper.getMainLooper();
            MundoCore.diag("probe port=" + port + " thread=" + caller.getName() + " main=" + main);
        }

        MundoProbe probe = new MundoProbe(port);
        Thread worker = new Thread(probe, "MundoProbe");
        worker.setDaemon(true);
        worker.start();
        try {
            // If the connect has not finished within 700 ms, or the caller is interrupted, the
            // result reads as not open.
            worker.join(700L);
        } catch (InterruptedException ignored) {
        }
        if (first && !probe.ok && probe.err != null) {
            MundoCore.diag("probe port=" + port + " failed " + probe.err);
        }
        return probe.ok;
    }
}
