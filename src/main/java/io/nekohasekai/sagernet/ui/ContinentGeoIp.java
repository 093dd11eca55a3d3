/*
 * Reads a binary GeoIP database held in memory and maps IP address literals to two-letter country
 * codes and then to a row of COUNTRIES. The constructor finds the metadata marker near the end of
 * the file, decodes the metadata and derives the tree size and where the data section starts.
 * country() walks the search tree one address bit per level through child(), then decodes the
 * record it lands on with decode(). Results, empty ones included, go into an access-ordered map of
 * at most 4096 entries.
 */
package io.nekohasekai.sagernet.ui;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Dependency-free sing-geoip resolver for country/continent matching. */
public final class ContinentGeoIp {
    /**
     * Each string is one group of space-separated country codes; continent() returns the position
     * of the group holding a code.
     */
    private static final String[] COUNTRIES = {
            "AE AF AM AZ BD BH BN BT CN CY GE HK ID IL IN IQ IR JO JP KG KH KP KR KW KZ LA LB LK MM MN MO MV MY NP OM PH PK PS QA SA SG SY TH TJ TL TM TR TW UZ VN YE",
            "AD AL AT AX BA BE BG BY CH CZ DE DK EE ES FI FO FR GB GG GI GR HR HU IE IM " +
                    "IS IT JE LI LT LU LV MC MD ME MK MT NL NO PL PT RO RS RU SE SI SJ SK SM UA VA XK",
            "AO BF BI BJ BW CD CF CG CI CM CV DJ DZ EG EH ER ET GA GH GM GN GQ GW IO KE KM " +
                    "LR LS LY MA MG ML MR MU MW MZ NA NE NG RE RW SC SD SH SL SN SO SS ST SZ TD " +
                    "TF TG TN TZ UG YT ZA ZM ZW",
            "AG AI AW BB BL BM BQ BS BZ CA CR CU CW DM DO GD GL GP GT HN HT JM KN KY LC MF " +
                    "MQ MS MX NI PA PM PR SV SX TC TT US VC VG VI",
            "AR BO BR CL CO EC FK GF GY PE PY SR UY VE",
            "AS AU CC CK CX FJ FM GU HM KI MH MP NC NF NR NU NZ PF PG PN PW SB TK TO TV UM " +
                    "VU WF WS"
    };

    private final byte[] data;
    private final int ipVersion;
    private final int bits;
    private final int nodes;
    private final int dataBase;
    private final int treeBytes;

    /**
     * Access order means a get moves an entry to the end, so putting the 4097th entry evicts the
     * least recently used one.
     */
    private final Map<String, String> cache = new LinkedHashMap<String, String>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 4096;
        }
    };

    public ContinentGeoIp(byte[] data) throws IOException {
        this.data = data;
        byte[] marker = {(byte) 0xab, (byte) 0xcd, (byte) 0xef, 'M', 'a', 'x', 'M', 'i',
                'n', 'd', '.', 'c', 'o', 'm'};
        int metadata = -1;
        // Scans backward over at most the final 131072 bytes, so the last occurrence of the marker
        // wins.
        for (int index = this.data.length - marker.length;
             index >= Math.max(0, this.data.length - 131072); index--) {
            boolean found = true;
            for (int i = 0; i < marker.length; i++)
                if (this.data[index + i] != marker[i]) { found = false; break; }
            if (found) { metadata = index + marker.length; break; }
        }
        if (metadata < 0) throw new IOException("GeoIP metadata missing");
        Object decoded = decode(new Cursor(metadata, 0), 0);
        if (!(decoded instanceof Map)) throw new IOException("Invalid GeoIP metadata");
        Map<?, ?> map = (Map<?, ?>) decoded;
        if (!"sing-geoip".equals(map.get("database_type"))) throw new IOException("Unsupported GeoIP database");
        this.nodes = number(map, "node_count");
        this.bits = number(map, "record_size");
        this.ipVersion = number(map, "ip_version");
        if (nodes <= 0 || (bits != 24 && bits != 28 && bits != 32) ||
                (ipVersion != 4 && ipVersion != 6)) throw new IOException("Invalid GeoIP tree");
        // A node holds two records of bits each, so bits/4 bytes: 1000 nodes of 24 bits give 6000
        // tree bytes. The data section follows the tree and a 16-byte gap and must start before
        // the metadata.
        long treeSize = (long) nodes * bits / 4L;
        if (treeSize + 16L >= metadata || treeSize > Integer.MAX_VALUE)
            throw new IOException("Invalid GeoIP size");
        this.treeBytes = (int) treeSize;
        this.dataBase = treeBytes + 16;
    }

    private static int number(Map<?, ?> map, String key) throws IOException {
        Object value = map.get(key);
        if (!(value instanceof Number)) throw new IOException("Missing GeoIP field: " + key);
        return ((Number) value).intValue();
    }

    public static int continent(String value) {
        value = value.toUpperCase(Locale.ROOT);
        if (value.length() != 2) return -1;
        for (int index = 0; index < COUNTRIES.length; index++)
            if ((" " + COUNTRIES[index] + " ").contains(" " + value + " ")) return index;
        return -1;
    }

    public int locate(String address) {
        return continent(country(address));
    }

    /** Returns the ISO 3166-1 alpha-2 code, or an empty string. */
    public String country(String address) {
        String cached = cache.get(address);
        if (cached != null) return cached;
        String result = "";
        try {
            byte[] ip = literal(address);
            // IPv6 addresses cannot be looked up in an IPv4-only tree
            if (ip != null && (ip.length != 16 || ipVersion != 4)) {
                int node = 0;
                // An IPv4 address in an IPv6 tree starts below 96 left branches, the subtree for
                // ::/96.
                if (ip.length == 4 && ipVersion == 6)
                    for (int i = 0; i < 96 && node < nodes; i++) node = child(node, 0);
                // Takes bits from the most significant down, the right record on a 1; the walk
                // stops once node reaches nodes or more.
                for (int i = 0; i < ip.length * 8 && node < nodes; i++) {
                    int side = (ip[i / 8] >> (7 - i % 8)) & 1;
                    node = child(node, side);
                }
                // A record equal to nodes means no entry; a larger one points record - nodes - 16
                // bytes past dataBase, which is what treeBytes + node - nodes gives.
                if (node > nodes) {
                    Object value = decode(new Cursor(treeBytes + node - nodes, dataBase), 0);
                    if (value instanceof String) {
                        String code = ((String) value).toUpperCase(Locale.ROOT);
                        if (code.matches("[A-Z]{2}")) result = code;
                    }
                }
            }
        } catch (IOException | IllegalArgumentException ignored) {
        }
        // Empty results from failed or missing lookups are cached too, so they are not retried.
        cache.put(address, result);
        return result;
    }

    private int child(int node, int side) throws IOException {
        // With 24-bit records node 5 starts at byte 30: left record bytes 30..32, right 33..35.
        int nodeBytes = node * (bits / 4);
        if (bits == 24) return (int) unsigned(nodeBytes + side * 3, 3);
        if (bits == 32) {
            long value = unsigned(nodeBytes + side * 4, 4);
            if (value > Integer.MAX_VALUE) throw new IOException("GeoIP pointer overflow");
            return (int) value;
        }
        // 28-bit records share the middle byte: high nibble for the left, low nibble for the right
        int middle = data[nodeBytes + 3] & 0xff;
        int high = side == 0 ? middle >> 4 : middle & 0x0f;
        // For a middle byte 0x3A the left record is 0x3 above bytes 0..2 and the right is 0xA
        // above bytes 4..6.
        return high << 24 | (int) unsigned(nodeBytes + (side == 0 ? 0 : 4), 3);
    }

    private static byte[] literal(String address) throws IOException {
        // Returns null for anything but a public address literal. The character check and the
        // four-part test keep host names away from getByName; a part like "a" throws
        // NumberFormatException, which country() catches.
        if (address == null || address.isEmpty() || address.length() > 45) return null;
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            if ("0123456789abcdefABCDEF:.".indexOf(c) < 0) return null;
        }
        if (address.indexOf(':') < 0) {
            String[] parts = address.split("\\.", -1);
            if (parts.length != 4) return null;
            for (String part : parts) {
                if (part.isEmpty() || part.length() > 3 || Integer.parseInt(part) > 255) return null;
            }
        }
        InetAddress parsed = InetAddress.getByName(address);
        if (parsed.isAnyLocalAddress() || parsed.isLoopbackAddress() ||
                parsed.isLinkLocalAddress() || parsed.isSiteLocalAddress() ||
                parsed.isMulticastAddress()) return null;
        byte[] ip = parsed.getAddress();
        if (ip.length == 16 && (ip[0] & 0xfe) == 0xfc) return null;
        if (ip.length == 4 && (ip[0] & 0xff) == 198 &&
                ((ip[1] & 0xff) == 18 || (ip[1] & 0xff) == 19)) return null;
        return ip;
    }

    private long unsigned(int offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset > data.length - length) {
            throw new IOException("GeoIP offset outside file");
        }
        long value = 0;
        for (int index = 0; index < length; index++) {
            value = value << 8 | (data[offset + index] & 0xff);
        }
        return value;
    }

    private Object decode(Cursor cursor, int depth) throws IOException {
        if (depth > 32) throw new IOException("GeoIP value nesting limit");
        // The top three bits of the control byte give the type and the low five the size.
        int control = (int) unsigned(cursor.at++, 1);
        int type = control >>> 5;
        int size = control & 0x1f;
        if (type == 1) {
            // Pointers use 1 to 4 more bytes; below 4, the control's low three bits are prepended
            // and 2048 or 526336 added, so control 0x21 with byte 0x10 gives 0x110 = 272. The
            // target, relative to cursor.base, is decoded in place of the pointer.
            int extra = ((control >>> 3) & 3) + 1;
            long value = unsigned(cursor.at, extra);
            cursor.at += extra;
            if (extra < 4) {
                value |= (long) (control & 7) << extra * 8;
                if (extra == 2) value += 2048L;
                if (extra == 3) value += 526336L;
            }
            long target = value + cursor.base;
            if (target > Integer.MAX_VALUE) throw new IOException("GeoIP data pointer overflow");
            return decode(new Cursor((int) target, cursor.base), depth + 1);
        }
        // Type 0 is extended: the next byte plus 7 gives the type, so 0x04 means 11.
        if (type == 0) type = 7 + (int) unsigned(cursor.at++, 1);
        // Sizes 29, 30 and 31 add 1, 2 or 3 more bytes to 29, 285 or 65821; size 30 with bytes
        // 0x00 0x10 gives 301.
        if (size >= 29) {
            int extra = size - 28;
            int base = size == 29 ? 29 : size == 30 ? 285 : 65821;
            size = base + (int) unsigned(cursor.at, extra);
            cursor.at += extra;
        }
        if (size < 0 || size > 1048576) throw new IOException("GeoIP value too large");
        // Maps decode key then value from the same cursor; arrays are walked only to move the
        // cursor past them.
        if (type == 7) {
            if (size > 1024) throw new IOException("GeoIP map too large");
            Map<Object, Object> map = new HashMap<>();
            for (int index = 0; index < size; index++) {
                Object key = decode(cursor, depth + 1);
                map.put(key, decode(cursor, depth + 1));
            }
            return map;
        }
        if (type == 11) {
            if (size > 1024) throw new IOException("GeoIP array too large");
            for (int index = 0; index < size; index++) decode(cursor, depth + 1);
            return null;
        }
        if (type == 14) return size != 0;
        // Other types skip a payload of size bytes; strings are UTF-8 and the listed integer types
        // unsigned big-endian.
        if (cursor.at < 0 || cursor.at > data.length - size) throw new IOException("Truncated GeoIP value");
        int start = cursor.at;
        cursor.at += size;
        if (type == 2)
            return new String(data, start, size, StandardCharsets.UTF_8);
        if (type == 5 || type == 6 || type == 8 || type == 9) {
            if (size > 8) throw new IOException("GeoIP number too large");
            return unsigned(start, size);
        }
        return null;
    }

    /**
     * Read position plus the offset pointers are relative to: 0 for metadata, dataBase for
     * records.
     */
    private static final class Cursor {
        int at;
        final int base;

        Cursor(int at, int base) {
            this.at = at;
            this.base = base;
        }
    }
}
