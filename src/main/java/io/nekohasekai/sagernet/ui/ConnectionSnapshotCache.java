/*
 * Keeps one snapshot of the /connections reply for two seconds and has concurrent callers share a
 * single read. The first caller that finds no fresh snapshot creates a FutureTask, runs it on its
 * own thread and stores the result, while callers arriving meanwhile wait on that same task. The
 * fields cached, cachedAt and inFlight are only read or written under LOCK.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConnectionSnapshotCache {
    /**
     * Replaces a null reply, a missing connections array or null types with empty JSON values, so
     * readers need no null checks.
     */
    static final class Snapshot {
        final JSONObject root;
        final JSONArray connections;
        final JSONObject types;

        Snapshot(JSONObject root, JSONObject types) {
            this.root = root == null ? new JSONObject() : root;
            JSONArray value = this.root.optJSONArray("connections");
            this.connections = value == null ? new JSONArray() : value;
            this.types = types == null ? new JSONObject() : types;
        }
    }

    private static final long TTL_MS = 2000L;
    private static final long WAIT_MS = 3000L;
    private static final Object LOCK = new Object();
    private static Snapshot cached;
    private static long cachedAt;
    private static FutureTask<Snapshot> inFlight;

    private ConnectionSnapshotCache() {
    }

    static Snapshot load(Context context) throws Exception {
        long now = SystemClock.elapsedRealtime();
        FutureTask<Snapshot> task;
        boolean owner = false;
        synchronized (LOCK) {
            // cachedAt is stamped when a read finishes, so a read that ends at t=5000 serves calls
            // up to t=6999.
            if (cached != null && now - cachedAt < TTL_MS) return cached;
            task = inFlight;
            if (task == null) {
                Context app = context.getApplicationContext();
                // Captures only the application context, so the shared task holds no reference to
                // the caller's context.
                task = new FutureTask<>(() -> read(app));
                inFlight = task;
                owner = true;
            }
        }
        if (owner) {
            task.run();
            try {
                Snapshot value = task.get();
                synchronized (LOCK) {
                    cached = value;
                    cachedAt = SystemClock.elapsedRealtime();
                    inFlight = null;
                }
                return value;
            } catch (Throwable throwable) {
                synchronized (LOCK) {
                    inFlight = null;
                }
                throw unwrap(throwable);
            }
        }
        // A timeout here does not cancel the owner's task, and the owner still stores its result.
        try { return task.get(WAIT_MS, TimeUnit.MILLISECONDS); }
        catch (TimeoutException e) { throw new IOException("读取连接信息超时"); }
        catch (ExecutionException e) { throw unwrap(e); }
        catch (InterruptedException e) { Thread.currentThread().interrupt();
            throw new IOException("读取连接信息被中断", e); }
    }

    private static Snapshot read(Context context) throws Exception {
        JSONObject endpoint = ConnectionInspector.endpoint(context);
        JSONObject root = ConnectionInspector.request(endpoint, "/connections");
        return new Snapshot(root, endpoint.optJSONObject("types"));
    }

    /**
     * Reports the cause of an ExecutionException, and wraps throwables that are not Exceptions in
     * an IOException.
     */
    private static Exception unwrap(Throwable throwable) {
        if (throwable instanceof ExecutionException && throwable.getCause() != null)
            throwable = throwable.getCause();
        if (throwable instanceof Exception) return (Exception) throwable;
        return new IOException(throwable);
    }
}
