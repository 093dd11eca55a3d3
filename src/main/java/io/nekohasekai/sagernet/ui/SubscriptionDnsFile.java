/*
 * Stores each group's DNS JSON as a UTF-8 file named after the group id under
 * files/subscription_dns, writing to a temporary file and then renaming it. read falls back to
 * scanning the shared_prefs XML directly and then to the SharedPreferences API, and logs which
 * source answered. migrate copies prefs entries into files, and splitFinal supplies merge's
 * default final.
 */
package io.nekohasekai.sagernet.ui;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订阅分组 DNS 的文件存储。
 *
 * 读取顺序为 文件 → 直接读 shared_prefs XML → SharedPreferences 键；
 * 写入采用临时文件加改名替换。
 */
public final class SubscriptionDnsFile {

    private static File dir(android.content.Context context) {
        return new File(context.getFilesDir(), "subscription_dns");
    }

    /**
     * 把 SharedPreferences 里各分组的 DNS（不含 unapplied_ 键）写到文件。
     * 按 id 覆盖写，重复执行无害。
     */
    public static void migrate(android.content.Context context) {
        // write throws UncheckedIOException, so one failed entry stops the remaining ones; the
        // catch keeps that failure from reaching the caller.
        try {
            for (java.util.Map.Entry<String, ?> e : context
                    .getSharedPreferences("subscription_dns", android.content.Context.MODE_PRIVATE)
                    .getAll().entrySet()) {
                String k = e.getKey();
                if (k.startsWith("unapplied_")) continue; // 未应用的 DNS 不迁
                Object v = e.getValue();
                if (!(v instanceof String)) continue;
                write(context, k, (String) v);
            }
        } catch (Exception ignored) {
            // 迁移失败不阻断：read() 仍会回退到 SharedPreferences
        }
    }

    /**
     * Source codes: 1 file, 2 raw XML, 3 SharedPreferences, 0 none. An empty file counts as
     * missing.
     */
    public static String read(android.content.Context context, String id) {
        File d = dir(context);
        String value = readFile(new File(d, id));
        int source = 1;
        if (value == null) {
            value = readPrefsXml(context, id);
            source = 2;
        }
        if (value == null) {
            android.content.SharedPreferences prefs =
                    context.getSharedPreferences("subscription_dns", android.content.Context.MODE_PRIVATE);
            value = prefs.getString(id, null);
            source = value != null ? 3 : 0;
        }
        String msg = "v495 read id=" + id + " src=" + source;
        android.util.Log.i("SubDnsFile", msg);
        // Written to logcat and, when recording is enabled, to the diagnostic log.
        record(context, msg);
        return value;
    }

    private static String readFile(File f) {
        try {
            if (!f.isFile()) return null;
            int len = (int) f.length();
            if (len <= 0) return null;
            byte[] buf = new byte[len];
            try (java.io.FileInputStream fis = new java.io.FileInputStream(f)) {
                fis.read(buf);
            }
            return new String(buf, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // 直接读底层 shared_prefs XML，绕过 SharedPreferences 的内存缓存。
    private static String readPrefsXml(android.content.Context context, String id) {
        try {
            String path = context.getApplicationInfo().dataDir + "/shared_prefs/subscription_dns.xml";
            String xml = readFile(new File(path));
            if (xml == null) return null;
            int from = 0;
            while (true) {
                // Scans each entry of the form <string name="...">value</string>. Names are
                // compared exactly, so "unapplied_7" never matches id "7".
                int idx = xml.indexOf("<string name=\"", from);
                if (idx < 0) break;
                int s = idx + "<string name=\"".length();
                int e = xml.indexOf('"', s);
                if (e < 0) break;
                String name = xml.substring(s, e);
                // Skips the closing quote and the '>' of the opening tag.
                int start = e + 2; // 跳过 ">
                int end = xml.indexOf("</string>", start);
                if (end < 0) break;
                String value = xml.substring(start, end);
                if (name.equals(id)) return unescape(value);
                from = end + 1;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static void record(android.content.Context context, String msg) {
        try {
            java.io.File cacheDir = context.getCacheDir();
            // Appends only while the marker file exists; any I/O error is ignored.
            if (new java.io.File(cacheDir, "diagnostic-recording").exists()) {
                java.io.FileOutputStream fos = new java.io.FileOutputStream(
                        new java.io.File(cacheDir, "diagnostic.log"), true);
                String line = System.currentTimeMillis() + " [SubDnsFile] " + msg + "\n";
                fos.write(line.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                fos.close();
            }
        } catch (Exception ignored) {
        }
    }

    // 分组 DNS 有规则却没设 final 时，final 用 dns-direct。
    public static String splitFinal(JSONObject dns) {
        // Returns the base's dns-direct tag without a prefix, so fixResolves leaves resolve rules
        // alone for such groups.
        JSONArray rules = dns.optJSONArray("rules");
        if (rules != null && rules.length() > 0) {
            return "dns-direct";
        }
        return null;
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
     */
    private static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }

    /**
     * 写入某分组的 DNS 文件；null 删除文件（清 DNS = 恢复默认）。
     */
    public static void write(android.content.Context context, String id, String value) {
        File d = dir(context);
        if (value == null) {
            // The delete result is ignored, so a file that is already missing is fine.
            new File(d, id).delete();
        } else {
            writeFile(d, id, value);
        }
    }

    // 先写临时文件再改名替换，读者不会看到写了一半的内容。
    // A failed write or rename throws, so the caller does not take the old file for the saved value.
    private static void writeFile(File d, String id, String value) {
        try {
            d.mkdirs();
            File target = new File(d, id);
            File tmp = new File(d, id + ".tmp");
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp)) {
                fos.write(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                fos.flush();
            }
            // The rename replaces an existing target. On failure the .tmp file is left and the old
            // target stays.
            if (!tmp.renameTo(target)) throw new java.io.IOException("rename failed: " + tmp);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
