/*
 * Parses a JSON array of per-package traffic records, sums upload and download for each package
 * name, and returns up to five packages ordered by their combined total. Array items that aren't
 * objects are skipped, blank or missing package names merge into one "unknown" bucket, and
 * negative or missing counts count as zero. Sums go through the saturating add, so they stop at
 * Long.MAX_VALUE instead of wrapping. Packages whose total is zero are dropped before ranking.
 */
package io.nekohasekai.sagernet.ui;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppTrafficRanking {

    /**
     * Read-only ranking row whose total is computed once in the constructor with the saturating
     * add.
     */
    public static final class Entry {
        public final String packageName;
        public final long upload;
        public final long download;
        public final long total;

        Entry(String packageName, long upload, long download) {
            this.packageName = packageName;
            this.upload = upload;
            this.download = download;
            this.total = add(upload, download);
        }
    }

    public static java.util.List<Entry> topFive(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        // Each value is a two-slot array {upload, download} that gathers every record with the
        // same package name, so duplicate names merge into one entry.
        java.util.Map<String, long[]> sums = new java.util.HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject source = array.optJSONObject(i);
            if (source == null) continue;
            String packageName = source.optString("package", "").trim();
            if (packageName.isEmpty()) packageName = "unknown";
            long upload = Math.max(0L, source.optLong("upload", 0L));
            long download = Math.max(0L, source.optLong("download", 0L));
            long[] current = sums.get(packageName);
            if (current == null) {
                current = new long[2];
                sums.put(packageName, current);
            }
            current[0] = add(current[0], upload);
            current[1] = add(current[1], download);
        }
        java.util.List<Entry> entries = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, long[]> item : sums.entrySet()) {
            Entry entry = new Entry(
                    item.getKey(),
                    item.getValue()[0],
                    item.getValue()[1]
            );
            if (entry.total > 0L) entries.add(entry);
        }
        // Sorts by total descending, with ties broken by package name ascending: two entries "b"
        // and "a" with total 10 each come out as "a" then "b", so equal totals keep the same order
        // on every refresh.
        Collections.sort(entries, (left, right) -> {
            int byTotal = Long.compare(right.total, left.total);
            return byTotal == 0 ? left.packageName.compareTo(right.packageName) : byTotal;
        });
        // Copies at most the first five entries into a read-only list; an empty array or all-zero
        // traffic gives an empty list.
        return Collections.unmodifiableList(new java.util.ArrayList<>(
                entries.subList(0, Math.min(5, entries.size()))));
    }

    /**
     * Saturating sum for non-negative operands: add(Long.MAX_VALUE - 1, 5) returns Long.MAX_VALUE
     * rather than wrapping to a negative value.
     */
    private static long add(long left, long right) {
        return Long.MAX_VALUE - left >= right ? left + right : Long.MAX_VALUE;
    }
}
