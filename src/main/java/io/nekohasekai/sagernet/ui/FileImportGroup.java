/*
 * Carries an imported file's display name alongside its profile text in one string, then turns
 * that name into a new proxy group. wrap prepends a marker, the Base64 of the cleaned name and a
 * newline; content strips that header again, and group reads it back to create a uniquely named
 * basic group and return its id. Text without the marker passes through content unchanged, and
 * group then returns the data store's selected import group. Database access goes entirely through
 * reflection on the DataStore, SagerDatabase and ProxyGroup classes.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import io.nekohasekai.sagernet.GroupType;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Prefixes imported file content with its file name so a matching group can be created.
 */
public final class FileImportGroup {
    /**
     * Header marker; content and group treat any text not starting with it as plain profile text.
     */
    private static final String MARK = "\0JJFILE:";

    public static String wrap(Context context, Uri uri, String profileText) {
        String name = null;
        // Any failure of the display-name query is swallowed and handled by the path-segment
        // fallback below.
        try (Cursor c = context.getContentResolver()
                .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0 && !c.isNull(i)) name = c.getString(i);
            }
        } catch (Exception ignored) {}
        // getLastPathSegment can return null; clean maps null to an empty string and then to the
        // default label.
        if (name == null || name.trim().isEmpty()) name = uri.getLastPathSegment();
        String safe = clean(name);
        // Base64 without line wraps keeps the header on one line, so the first newline after the
        // marker always ends it even if the name held one.
        String head = Base64.encodeToString(safe.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return MARK + head + "\n" + profileText;
    }

    /**
     * Example: "C:\cfg\Home.YAML" keeps "Home.YAML" after the last slash or backslash, matches
     * ".yaml" case-insensitively and becomes "Home"; only the first matching suffix is removed,
     * names are cut to 48 characters, and an empty result becomes the default label.
     */
    static String clean(String raw) {
        String r = raw == null ? "" : raw.trim();
        int slash = Math.max(r.lastIndexOf('/'), r.lastIndexOf('\\'));
        if (slash >= 0) r = r.substring(slash + 1);
        String lower = r.toLowerCase(Locale.ROOT);
        for (String suffix : new String[]{".yaml", ".yml", ".txt", ".conf", ".json", ".ini"}) {
            if (lower.endsWith(suffix)) {
                r = r.substring(0, r.length() - suffix.length()).trim();
                break;
            }
        }
        if (r.length() > 48) r = r.substring(0, 48).trim();
        return r.isEmpty() ? "导入文件" : r;
    }

    public static String content(String imported) {
        if (!imported.startsWith(MARK)) return imported;
        int newline = imported.indexOf('\n', MARK.length());
        // A marked string with no newline is returned whole rather than cut.
        return newline >= 0 ? imported.substring(newline + 1) : imported;
    }

    public static long group(String imported) throws Exception {
        Class<?> dataStoreClass = Class.forName("io.nekohasekai.sagernet.database.DataStore");
        Object dataStore = dataStoreClass.getField("INSTANCE").get(null);
        if (!imported.startsWith(MARK)) {
            return ((Number) dataStoreClass.getMethod("selectedGroupForImport").invoke(dataStore)).longValue();
        }

        int newline = imported.indexOf('\n', MARK.length());
        // A marker without a terminating newline has no readable header, so import fails here.
        if (newline < 0) throw new IllegalArgumentException("文件名称无效");
        String head = imported.substring(MARK.length(), newline);
        // Cleaning again after decoding applies the same length and suffix rules even to a header
        // that did not come from wrap.
        String name = clean(new String(Base64.decode(head, Base64.NO_WRAP), StandardCharsets.UTF_8));

        Class<?> db = Class.forName("io.nekohasekai.sagernet.database.SagerDatabase");
        Object companion = db.getField("Companion").get(null);
        Object groupDao = companion.getClass().getMethod("getGroupDao").invoke(companion);
        Class<?> groupDaoClass = Class.forName("io.nekohasekai.sagernet.database.ProxyGroup$Dao");
        Class<?> groupClass = Class.forName("io.nekohasekai.sagernet.database.ProxyGroup");

        List<?> groups = (List<?>) groupDaoClass.getMethod("allGroups").invoke(groupDao);
        // Names compare case-insensitively: with "Home" and "home (2)" present, "Home" and "Home
        // (2)" are taken and "Home (3)" is chosen; every candidate rescans the full group list.
        String candidate = name;
        int suffix = 2;
        for (;;) {
            boolean used = false;
            for (Object g : groups) {
                Object old = groupClass.getMethod("getName").invoke(g);
                if (old != null && candidate.equalsIgnoreCase(old.toString())) {
                    used = true;
                    break;
                }
            }
            if (!used) break;
            candidate = name + " (" + suffix + ")";
            suffix++;
        }

        Object created = groupClass.getConstructor().newInstance();
        groupClass.getMethod("setName", String.class).invoke(created, candidate);
        groupClass.getMethod("setType", int.class).invoke(created, GroupType.BASIC);
        groupClass.getMethod("setUngrouped", boolean.class).invoke(created, false);
        Object order = groupDaoClass.getMethod("nextOrder").invoke(groupDao);
        groupClass.getMethod("setUserOrder", long.class)
                .invoke(created, order == null ? 1L : ((Number) order).longValue());
        return ((Number) groupDaoClass.getMethod("createGroup", groupClass).invoke(groupDao, created)).longValue();
    }
}
