/*
 * Keeps one local core running on a free port for the current key, and restarts it only when the
 * key changes or its port stops answering. All work runs under MundoCore.lock(), so only one
 * caller at a time reads or writes the two static fields that hold the last good port and key. A
 * new port is derived from a hash of the key and moved past busy ports. Then the old core is
 * stopped and the new configuration is started and awaited. The fields change only after the new
 * port answers.
 */
package io.nekohasekai.sagernet.ui;

import java.util.Map;

/** Starts the local core on a free port for the given key and reuses it while it stays open. */
public final class MundoEnsure {

    /**
     * Per-process salt from the low 10 bits of nanoTime (0 to 1023), so the same key can map to a
     * different starting port in each run.
     */
    private static final int SALT = (int) (System.nanoTime() & 0x3FFL);

    private static int currentPort = -1;
    private static String currentKey = null;

    public static int ensure(Map<String, String> fields, String key, int slot) {
        synchronized (MundoCore.lock()) {
            // Reuse depends on the key alone and the fields map is not compared, so a call with
            // the same key but different fields returns the running port without rebuilding.
            if (key != null && key.equals(currentKey) && currentPort > 0
                    && MundoCore.portOpen(currentPort)) {
                return currentPort;
            }

            // The start port falls in 22000..22999. Example: if SALT ^ hash is 5234, then 5234 %
            // 1000 = 234 gives 22234. If that port is busy the loop tries 22235, 22236 and so on,
            // wrapping from 23999 back to 22000, and after 1000 busy ports it keeps the last one
            // tried.
            int port = 22000 + Math.abs(SALT ^ (key == null ? 0 : key.hashCode())) % 1000;
            for (int attempt = 0; attempt < 1000 && MundoCore.portOpen(port); attempt++) {
                port = port + 1 >= 24000 ? 22000 : port + 1;
            }

            String configuration = MundoCore.buildSingle(fields, key, port);
            if (configuration == null) {
                MundoCore.diag("ensure build failed key=" + key);
                return -1;
            }

            long start = System.currentTimeMillis();
            // Stop the running core and wait briefly for its old port to close before starting the new one.
            if (currentPort > 0) {
                MundoCore.start("");
                long deadline = System.currentTimeMillis() + 2_000L;
                // Polls every 50 ms for up to 2 seconds; an interrupt ends the wait early and
                // startup goes ahead anyway.
                while (System.currentTimeMillis() < deadline
                        && MundoCore.portOpen(currentPort)) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ignored) {
                        break;
                    }
                }
            }

            if (!MundoCore.start(configuration)) {
                MundoCore.diag("ensure start failed key=" + key + " port=" + port);
                return -1;
            }
            if (!MundoCore.waitForPort(port, 8_000L)) {
                MundoCore.diag("ensure wait failed key=" + key + " port=" + port);
                return -1;
            }

            // Recorded only after the new port answers, so a failed call returns -1 and leaves the
            // previous key and port recorded.
            currentPort = port;
            currentKey = key;
            MundoCore.diag("ensure key=" + key + " fresh port=" + port
                    + " total_ms=" + (System.currentTimeMillis() - start));
            return port;
        }
    }
}
