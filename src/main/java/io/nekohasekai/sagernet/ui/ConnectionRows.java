/*
 * Built once per snapshot, it holds the four filtered lists the card shows. Connections are taken
 * in ConnectionInspector.ordered order, and each is tested against every filter with an empty
 * query. A match counts toward that filter, and the connection joins its page until the page holds
 * LIMIT entries, so one connection can appear on several pages.
 */
package io.nekohasekai.sagernet.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A read-only snapshot split into the four filter pages, each holding at most LIMIT connections. */
final class ConnectionRows {
    static final int LIMIT = 150;
    final List<JSONObject>[] pages = new List[4];
    /**
     * Totals before the page limit: 200 matches leave counts at 200 and the page at 150.
     */
    final int[] counts = new int[4];

    ConnectionRows(JSONArray input, JSONObject types) {
        for (int i = 0; i < 4; i++) pages[i] = new ArrayList<>();
        JSONArray ordered = ConnectionInspector.ordered(input);
        for (int i = 0; i < ordered.length(); i++) {
            JSONObject connection = ordered.optJSONObject(i);
            // Entries that are not JSON objects are skipped and counted nowhere.
            if (connection == null) continue;
            for (int filter = 0; filter < 4; filter++) {
                if (!ConnectionInspector.matches(connection, types, filter, "")) continue;
                counts[filter]++;
                if (pages[filter].size() < LIMIT) pages[filter].add(connection);
            }
        }
        // Wrapped read-only because ConnectionCard hands these lists straight to its adapter
        // without copying.
        for (int i = 0; i < 4; i++) pages[i] = Collections.unmodifiableList(pages[i]);
    }
}
