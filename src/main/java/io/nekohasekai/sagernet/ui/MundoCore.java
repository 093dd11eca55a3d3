package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.util.Log;

import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.ktx.UtilsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import libcore.BoxInstance;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A second local core for one outbound on a loopback port (used through MundoEnsure), and the
 * global settings step of the config build.
 */
public final class MundoCore {

    private static final Object LOCK = new Object();
    private static BoxInstance core;

    private MundoCore() {
    }

    /** The monitor that serializes starting and stopping the local core. */
    public static Object lock() {
        return LOCK;
    }

    /** True when something accepts TCP connections on 127.0.0.1:port. */
    public static boolean portOpen(int port) {
        return MundoProbe.open(port);
    }

    /**
     * A config with one outbound, tagged "proxy", made from fields (each value is read as JSON
     * when it parses as a number, boolean, object or array, else kept as text) and a mixed inbound
     * on 127.0.0.1:port. Null when fields have no type or the config cannot be built.
     */
    public static String buildSingle(Map<String, String> fields, String key, int port) {
        try {
            if (fields == null || fields.get("type") == null || fields.get("type").isEmpty()) return null;
            JSONObject outbound = new JSONObject();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                outbound.put(field.getKey(), value(field.getValue()));
            }
            outbound.put("tag", "proxy");
            JSONObject root = new JSONObject()
                    .put("log", new JSONObject().put("level", "warn"))
                    .put("inbounds", new JSONArray().put(new JSONObject()
                            .put("type", "mixed").put("tag", "mixed-in")
                            .put("listen", "127.0.0.1").put("listen_port", port)))
                    .put("outbounds", new JSONArray().put(outbound)
                            .put(new JSONObject().put("type", "direct").put("tag", "direct")))
                    .put("route", new JSONObject().put("final", "proxy"));
            NativeCoreConfig.applyRoot(root);
            return root.toString();
        } catch (Exception error) {
            diag("build failed key=" + key + " " + error);
            return null;
        }
    }

    private static Object value(String text) {
        if (text == null) return JSONObject.NULL;
        try {
            Object parsed = new JSONTokener(text.trim()).nextValue();
            if (parsed instanceof Number || parsed instanceof Boolean || parsed instanceof JSONObject
                    || parsed instanceof JSONArray) return parsed;
        } catch (Exception ignored) {
        }
        return text;
    }

    /** Starts the local core on config, replacing the running one; "" only stops it. */
    public static boolean start(String config) {
        synchronized (LOCK) {
            if (core != null) {
                core.close();
                core = null;
            }
            if (config == null || config.isEmpty()) return true;
            try {
                BoxInstance instance = new BoxInstance(config);
                instance.start();
                core = instance;
                return true;
            } catch (Exception error) {
                diag("start failed " + error);
                return false;
            }
        }
    }

    /** Polls the port until it answers or timeoutMs passes. */
    public static boolean waitForPort(int port, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (portOpen(port)) return true;
            if (System.currentTimeMillis() >= deadline) return false;
            try {
                Thread.sleep(100L);
            } catch (InterruptedException interrupted) {
                return false;
            }
        }
    }

    /** Appends to the diagnostic log while diagnostic recording is switched on. */
    public static void diag(String message) {
        try {
            Context app = UtilsKt.getApp();
            File cache = app.getCacheDir();
            if (!new File(cache, "diagnostic-recording").exists()) return;
            try (FileOutputStream output = new FileOutputStream(new File(cache, "diagnostic.log"), true)) {
                output.write((System.currentTimeMillis() + " [Mundo] " + message + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception error) {
            Log.e("MundoCore", "Cannot record diagnostic line", error);
        }
    }

    /**
     * Applies the global settings to a built config: the global custom config
     * (DataStore.globalCustomConfig, a JSON object) is merged in, objects key by key and any other
     * value replacing the built one. An empty custom config leaves the config as it is.
     */
    public static String applyToConfig(String baseConfig, Object profile) {
        String custom = DataStore.INSTANCE.getGlobalCustomConfig();
        if (custom == null || custom.trim().isEmpty()) return baseConfig;
        try {
            JSONObject root = new JSONObject(baseConfig);
            merge(root, new JSONObject(custom));
            return root.toString();
        } catch (Exception error) {
            throw new IllegalArgumentException("全局自定义配置无效：" + error.getMessage(), error);
        }
    }

    private static void merge(JSONObject target, JSONObject source) throws Exception {
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = source.get(key);
            Object current = target.opt(key);
            if (value instanceof JSONObject && current instanceof JSONObject) {
                merge((JSONObject) current, (JSONObject) value);
            } else {
                target.put(key, value);
            }
        }
    }
}
