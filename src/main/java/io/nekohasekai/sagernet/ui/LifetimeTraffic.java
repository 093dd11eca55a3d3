/*
 * Keeps a lifetime total of proxied bytes, upload plus download, as one 8-byte long in a file in
 * no-backup storage. record turns cumulative samples into deltas, adds them to the in-memory total
 * under the class lock and schedules one delayed flush on a single-thread executor. flush writes
 * the total through AtomicFile. cachedRead returns a volatile cache at once and refreshes it from
 * the file on that same executor.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import io.nekohasekai.sagernet.aidl.SpeedDisplayData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cumulative proxy traffic accounting.
 *
 * <p>Each sample adds only the positive difference from the previous sample of the same
 * session, so the persisted total is not double-counted. The total is persisted with a short
 * coalescing delay.</p>
 */
public final class LifetimeTraffic {

    private static final String FILE_NAME = "jj-lifetime-proxy-traffic.bin";
    private static final long WRITE_DELAY_SECONDS = 5L;
    private static final long READ_CACHE_INTERVAL_MILLIS = 1_000L;

    /**
     * A single thread runs both cache refreshes and delayed writes, so these tasks never overlap
     * each other.
     */
    private static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Only the caller that flips this from false to true submits a refresh, so at most one refresh
     * is queued at a time.
     */
    private static final AtomicBoolean reading = new AtomicBoolean();

    // Volatile: updated on the read worker and read by callers of cachedRead without locking.
    private static volatile long cachedTotal;
    private static volatile long lastRead;

    // Guarded by LifetimeTraffic.class:
    private static boolean initialized;
    private static Object session;
    private static long previousUpload;
    private static long previousDownload;
    private static long serviceTotal;
    private static boolean dirty;
    private static boolean writePending;

    /**
     * Read the cumulative total without blocking the caller. The file is re-read in the
     * background at most once per interval; the last cached value is returned immediately.
     */
    public static long cachedRead(Context context) {
        long now = SystemClock.uptimeMillis();
        // A lastRead of 0 means no refresh has finished yet, so the first call always starts one.
        if ((lastRead == 0L || now - lastRead >= READ_CACHE_INTERVAL_MILLIS)
                && reading.compareAndSet(false, true)) {
            Context appContext = context.getApplicationContext();
            worker.execute(() -> {
                try {
                    try (DataInputStream in = new DataInputStream(
                            new FileInputStream(
                                    new File(appContext.getNoBackupFilesDir(), FILE_NAME)))) {
                        // Takes the larger value, so the cache never moves backwards and a
                        // negative stored value counts as 0. For example, a cache of 500 and a
                        // file holding 300 keeps 500.
                        cachedTotal = Math.max(cachedTotal, Math.max(0L, in.readLong()));
                    } catch (FileNotFoundException ignored) {
                    } catch (Exception e) {
                        Log.e("LifetimeTraffic",
                                "Cannot refresh cumulative proxy traffic", e);
                    }
                    // Set even when the file is missing or unreadable, so the next attempt waits a
                    // full interval.
                    lastRead = SystemClock.uptimeMillis();
                } finally {
                    // Cleared in finally, so an unexpected throwable cannot block all later
                    // refreshes.
                    reading.set(false);
                }
            });
        }
        return cachedTotal;
    }

    /**
     * Record one traffic sample. A different {@code owner} than the previous call resets the
     * upload and download baselines to zero.
     */
    public static synchronized void record(
            Context context, Object owner, SpeedDisplayData stats) {
        if (!initialized) {
            // Loads the saved total on the first sample, so new deltas add to it instead of
            // starting from 0.
            serviceTotal = read(context);
            initialized = true;
        }

        long upload = Math.max(0L, stats.getTxTotal());
        long download = Math.max(0L, stats.getRxTotal());
        // Owners are compared by identity; a new owner starts its baselines at zero.
        if (session != owner) {
            previousUpload = 0L;
            previousDownload = 0L;
            session = owner;
        }

        // A counter that drops is treated as restarted. Previous 1000 and now 300 gives a delta of
        // 300, not -700. Previous 1000 and now 1500 gives 500.
        long deltaUpload = upload >= previousUpload
                ? upload - previousUpload
                : upload;
        long deltaDownload = download >= previousDownload
                ? download - previousDownload
                : download;
        previousUpload = upload;
        previousDownload = download;

        long delta = add(deltaUpload, deltaDownload);
        if (delta == 0L) return;

        serviceTotal = add(serviceTotal, delta);
        dirty = true;
        // Coalesces writes: samples within the next 5 seconds only raise serviceTotal, and a
        // single flush stores the latest value. writePending is cleared under the lock before
        // flushing, so a sample that arrives during the flush schedules a new write.
        if (!writePending) {
            writePending = true;
            Context appContext = context.getApplicationContext();
            worker.schedule(() -> {
                synchronized (LifetimeTraffic.class) {
                    writePending = false;
                }
                flush(appContext);
            }, WRITE_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    public static synchronized void flush(Context context) {
        // Before initialization serviceTotal is not loaded, and writing it would replace the
        // stored total.
        if (!initialized || !dirty) return;

        AtomicFile file = file(context);
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            DataOutputStream data = new DataOutputStream(out);
            data.writeLong(serviceTotal);
            data.flush();
            file.finishWrite(out);
            dirty = false;
        } catch (Exception e) {
            // On failure the partial write is discarded and dirty stays true, so a later flush
            // writes the total again.
            if (out != null) file.failWrite(out);
            Log.e("LifetimeTraffic", "Cannot save cumulative proxy traffic", e);
        }
    }

    /**
     * A missing or unreadable file reads as 0, and a negative stored value is clamped to 0.
     */
    public static synchronized long read(Context context) {
        try (DataInputStream in = new DataInputStream(file(context).openRead())) {
            return Math.max(0L, in.readLong());
        } catch (FileNotFoundException ignored) {
            return 0L;
        } catch (Exception e) {
            Log.e("LifetimeTraffic", "Cannot read cumulative proxy traffic", e);
            return 0L;
        }
    }

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), FILE_NAME));
    }

    // Saturating addition.
    private static long add(long first, long second) {
        // The check avoids overflow. For example, first = MAX_VALUE - 10 and second = 20 gives
        // MAX_VALUE instead of wrapping to a negative number.
        return Long.MAX_VALUE - first >= second
                ? first + second
                : Long.MAX_VALUE;
    }
}
