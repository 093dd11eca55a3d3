/*
 * Builds a JSON graph for a globe view from the live connection list, a map from outbound tag to
 * proxy type, and the same status shape that GlobeQueryStatus reads. For each connection, the
 * destination country comes from the targets record keyed by destination IP. The exit comes from
 * the exits record keyed by the resolved outbound tag. Nodes and links are collected in TreeMaps
 * keyed by id and by "from|to", so output order is stable. Countries are sorted by connection
 * count.
 */
package io.nekohasekai.sagernet.ui;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GlobeTopology {

    /**
     * An explicit outbound wins. Otherwise chains are walked in order and the first entry is
     * returned whose type is known and is not a selector or urltest. For example, chains
     * ["auto","hk-1"] with types {auto: urltest, hk-1: trojan} gives "hk-1". Entries missing from
     * proxyTypes are skipped.
     */
    public static String tag(JSONObject conn, JSONObject proxyTypes) {
        String outbound = conn.optString("outbound");
        if (!outbound.isEmpty()) return outbound;
        JSONArray chains = conn.optJSONArray("chains");
        for (int index = 0; chains != null && index < chains.length(); index++) {
            String candidate = chains.optString(index);
            String type = proxyTypes.optString(candidate);
            if (!type.isEmpty() && !"selector".equals(type) && !"urltest".equals(type))
                return candidate;
        }
        return "";
    }

    /**
     * A non-empty outboundType field takes priority. Otherwise the type of the tag that tag()
     * resolves is looked up.
     */
    public static String type(JSONObject conn, JSONObject proxyTypes) {
        String outboundType = conn.optString("outboundType");
        return outboundType.isEmpty() ? proxyTypes.optString(tag(conn, proxyTypes))
                : outboundType;
    }

    /**
     * Returns null when the country has no known center, including the empty code. Callers treat
     * null as "not placeable". The count starts at 0 and is incremented by callers.
     */
    private static JSONObject point(String id, String role, String country) throws Exception {
        double[] center = GlobeCountries.center(country);
        if (center == null) return null;
        return new JSONObject().put("id", id).put("role", role).put("code", country)
                .put("lon", center[0]).put("lat", center[1]).put("count", 0);
    }

    /**
     * The && binds tighter than ||, so a record with an error is still accepted when it is stale,
     * keeping its last location. Any code without a known center also yields "".
     */
    private static String code(JSONObject item) {
        if (item == null || !"ip.sb".equals(item.optString("source"))
                || item.optString("ip").isEmpty()
                || !item.optString("error").isEmpty() && !item.optBoolean("stale")) return "";
        String code = item.optString("country_code").toUpperCase(Locale.ROOT);
        return GlobeCountries.center(code) == null ? "" : code;
    }

    /**
     * A null item gets code "" and returns null here before item is read. The country center is
     * replaced only when both coordinates are present and in range. A longitude of 200, for
     * example, keeps the center.
     */
    private static JSONObject locatedPoint(String id, String role, JSONObject item)
            throws Exception {
        JSONObject point = point(id, role, code(item));
        if (point == null) return null;
        double longitude = item.optDouble("longitude", Double.NaN);
        double latitude = item.optDouble("latitude", Double.NaN);
        if (!Double.isNaN(longitude) && !Double.isNaN(latitude) && Math.abs(longitude) <= 180
                && Math.abs(latitude) <= 90)
            point.put("lon", longitude).put("lat", latitude);
        return point.put("source", "ip.sb")
                .put("checkedAt", item.optLong("checked_at"))
                .put("stale", item.optBoolean("stale"));
    }

    // Node id derived from the first 16 bytes of the exit IP's SHA-256 digest
    private static String exitID(String ip) throws Exception {
        byte[] digest =
                MessageDigest.getInstance("SHA-256").digest(ip.getBytes("UTF-8"));
        StringBuilder out = new StringBuilder("exit:");
        // Two hex digits per byte give "exit:" plus 32 hex characters. Outbound tags that share
        // one exit IP therefore map to a single node.
        for (int index = 0; index < 16; index++)
            out.append(String.format(Locale.ROOT, "%02x", digest[index] & 0xff));
        return out.toString();
    }

    /**
     * The kind from the first call for a pair is kept. The first call leaves count at 1.
     */
    private static void link(Map<String, JSONObject> links, String from, String to, String kind)
            throws Exception {
        String key = from + "|" + to;
        JSONObject item = links.get(key);
        if (item == null) {
            item = new JSONObject().put("from", from).put("to", to).put("kind", kind)
                    .put("count", 0);
            links.put(key, item);
        }
        item.put("count", item.optInt("count") + 1);
    }

    public static JSONObject build(JSONArray connections, JSONObject proxyTypes, JSONObject status)
            throws Exception {
        if (connections == null) connections = new JSONArray();
        if (proxyTypes == null) proxyTypes = new JSONObject();
        if (status == null) status = new JSONObject();
        JSONObject self = status.optJSONObject("self");
        JSONObject exits = status.optJSONObject("exits");
        JSONObject targets = status.optJSONObject("targets");
        if (self == null) self = new JSONObject();
        if (exits == null) exits = new JSONObject();
        if (targets == null) targets = new JSONObject();
        String selfCountry = code(self);
        JSONObject origin = locatedPoint("self", "origin", self);
        Map<String, JSONObject> nodes = new TreeMap<>();
        Map<String, JSONObject> links = new TreeMap<>();
        Map<String, Integer> destinations = new HashMap<>();
        Map<String, Set<String>> exitTags = new HashMap<>();
        // pending and lookupFailed gather flags from self and from every target and exit record
        // that a connection touches.
        boolean pending = self.optBoolean("pending");
        boolean lookupFailed = !self.optString("error").isEmpty();
        if (origin != null) nodes.put("self", origin);
        int direct = 0, unknown = 0, missingExit = 0;
        for (int index = 0; index < connections.length(); index++) {
            JSONObject conn = connections.optJSONObject(index);
            // Entries that are not objects are skipped but still included in total and in the
            // origin count, which both use connections.length().
            if (conn == null) continue;
            JSONObject metadata = conn.optJSONObject("metadata");
            String destinationIP =
                    metadata == null ? "" : metadata.optString("destinationIP");
            JSONObject destinationStatus = targets.optJSONObject(destinationIP);
            if (destinationStatus != null) {
                pending |= destinationStatus.optBoolean("pending");
                lookupFailed |= !destinationStatus.optString("error").isEmpty();
            }
            String destinationCode = code(destinationStatus);
            // Connections to CN destinations are left out of the topology
            if ("CN".equals(destinationCode)) continue;
            String destinationID = "dest:" + destinationCode;
            JSONObject destination = point(destinationID, "destination", destinationCode);
            // An unlocated destination is counted as unknown, but the connection still goes on to
            // the exit handling below.
            if (destination == null) unknown++;
            else {
                destinations.put(destinationCode, destinations.containsKey(destinationCode)
                        ? destinations.get(destinationCode) + 1 : 1);
                if (!nodes.containsKey(destinationID)) nodes.put(destinationID, destination);
                nodes.get(destinationID).put("count", nodes.get(destinationID).optInt("count") + 1);
            }
            String protocol = type(conn, proxyTypes);
            String outboundTag = tag(conn, proxyTypes);
            // Direct connections never look at exits. A link is drawn only when both the origin
            // and the destination are placed.
            if ("direct".equals(protocol)) {
                direct++;
                if (origin != null && destination != null) link(links, "self", destinationID, "direct");
                continue;
            }
            JSONObject exit = exits.optJSONObject(outboundTag);
            if (exit != null) {
                pending |= exit.optBoolean("pending");
                lookupFailed |= !exit.optString("error").isEmpty();
            }
            String exitIP = exit == null ? "" : exit.optString("ip");
            String exitCode = code(exit);
            // A missing, IP-less or unlocated exit is counted here and adds no exit node or links.
            // The destination's count was still incremented above.
            if (exitIP.isEmpty() || exitCode.isEmpty()) {
                missingExit++;
                continue;
            }
            String exitID = exitID(exitIP);
            JSONObject exitNode = nodes.get(exitID);
            // exitCode is non-empty here, so locatedPoint cannot return null. exitTags is filled
            // at the same time, which makes the get on the set below non-null.
            if (exitNode == null) {
                exitNode = locatedPoint(exitID, "exit", exit);
                nodes.put(exitID, exitNode);
                exitTags.put(exitID, new HashSet<>());
            }
            exitNode.put("count", exitNode.optInt("count") + 1);
            exitTags.get(exitID).add(outboundTag);
            if (origin != null) link(links, "self", exitID, "uplink");
            if (destination != null) link(links, exitID, destinationID, "request");
        }
        for (Map.Entry<String, Set<String>> tags : exitTags.entrySet())
            nodes.get(tags.getKey()).put("members", tags.getValue().size());
        if (origin != null) origin.put("count", connections.length());
        List<String> countries = new ArrayList<>(destinations.keySet());
        // Sorts by descending count, with ties broken by ascending code. For example, {US:3, JP:3,
        // DE:5} gives DE, JP, US.
        Collections.sort(countries, (left, right) -> {
            int delta = Integer.compare(destinations.get(right), destinations.get(left));
            return delta == 0 ? left.compareTo(right) : delta;
        });
        JSONArray countryArray = new JSONArray(), nodeArray = new JSONArray(),
                linkArray = new JSONArray();
        for (String country : countries) {
            // center is non-null because only codes that produced a destination point were
            // counted.
            double[] center = GlobeCountries.center(country);
            countryArray.put(new JSONObject().put("code", country)
                    .put("name", GlobeCountries.name(country, Locale.getDefault()))
                    .put("count", destinations.get(country)).put("lon", center[0])
                    .put("lat", center[1]));
        }
        for (JSONObject node : nodes.values()) nodeArray.put(node);
        for (JSONObject item : links.values()) linkArray.put(item);
        // selfPending reflects only the self record, while pending also covers the exits and
        // targets that connections touched.
        return new JSONObject().put("countries", countryArray).put("nodes", nodeArray)
                .put("links", linkArray).put("total", connections.length()).put("unknown", unknown)
                .put("missingExits", missingExit).put("direct", direct)
                .put("selfCountry", selfCountry).put("selfPending", self.optBoolean("pending"))
                .put("exitCount", exitTags.size()).put("pending", pending)
                .put("lookupFailed", lookupFailed).put("provider", "ip.sb");
    }

}
