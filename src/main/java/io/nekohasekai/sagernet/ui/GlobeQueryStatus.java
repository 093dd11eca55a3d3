/*
 * Turns a lookup status JSON object into short and long text for the UI. The status may hold a
 * "self" record plus "exits" and "targets" objects that map keys to further records. summary folds
 * the flags of all these records into one line using a fixed precedence. report builds a
 * multi-line text from a header, that summary and one block per record written by append. error
 * turns error codes into fixed message strings for both.
 */
package io.nekohasekai.sagernet.ui;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class GlobeQueryStatus {

    private GlobeQueryStatus() {
    }

    /**
     * A code starting with "http_" is checked before the switch, so "http_429" becomes "HTTP 429"
     * and never reaches it. The empty string has its own message, and any unlisted code gets the
     * default message. A null code throws from startsWith.
     */
    public static String error(String code) {
        if (code.startsWith("http_")) return "HTTP " + code.substring(5);
        switch (code) {
            case "core_mismatch":
                return "\u8BF7\u91CD\u8FDE\u52A0\u8F7D\u65B0\u5185\u6838";
            case "timeout":
                return "\u67E5\u8BE2\u8D85\u65F6";
            case "controller_timeout":
                return "\u8BFB\u53D6\u5185\u6838\u8D85\u65F6";
            case "controller_error":
                return "\u5185\u6838\u63A5\u53E3\u4E0D\u53EF\u7528\uFF0C\u8BF7\u91CD\u8FDE";
            case "tls":
                return "\u8BC1\u4E66\u9A8C\u8BC1\u5931\u8D25";
            case "rate_limited":
                return "\u63A5\u53E3\u9650\u6D41\uFF0C\u7B49\u5F85\u91CD\u8BD5";
            case "connection_closed":
                return "\u8FDE\u63A5\u88AB\u4E2D\u65AD";
            case "dns":
                return "DNS \u89E3\u6790\u5931\u8D25";
            case "invalid_response":
                return "\u54CD\u5E94\u4E0D\u662F\u6709\u6548 JSON";
            case "invalid_location":
                return "IP \u6216\u5730\u533A\u54CD\u5E94\u4E0D\u5339\u914D";
            case "":
                return "\u672A\u5B9A\u4F4D";
            default:
                return "\u7F51\u7EDC\u8FDE\u63A5\u5931\u8D25";
        }
    }

    /**
     * Builds the list in a fixed order: self first, then every exits entry, then every targets
     * entry. summary relies on this order when it picks the first error. Missing maps and entries
     * that are not objects are skipped.
     */
    private static List<JSONObject> records(JSONObject status) {
        List<JSONObject> records = new ArrayList<>();
        JSONObject self = status.optJSONObject("self");
        if (self != null) records.add(self);
        String[] maps = {"exits", "targets"};
        for (String name : maps) {
            JSONObject map = status.optJSONObject(name);
            if (map == null) continue;
            Iterator<String> keys = map.keys();
            while (keys.hasNext()) {
                JSONObject item = map.optJSONObject(keys.next());
                if (item != null) records.add(item);
            }
        }
        return records;
    }

    /**
     * Precedence, checked top to bottom: a client_error; then api_version not being 2, where a
     * missing version reads as 0; then any stale record; then any error; then pending; then an
     * ip.sb-sourced record; otherwise the waiting text. For example, one stale exit plus a target
     * with error "dns" yields the stale text, not the DNS message.
     */
    public static String summary(JSONObject status) {
        if (!status.optString("client_error").isEmpty())
            return error(status.optString("client_error"));
        if (status.optInt("api_version") != 2)
            return error("core_mismatch");
        boolean stale = false, pending = false, located = false;
        String error = "";
        for (JSONObject item : records(status)) {
            pending |= item.optBoolean("pending");
            stale |= item.optBoolean("stale");
            located |=
                    "ip.sb".equals(item.optString("source"));
            // Only the first non-empty error is kept, so an error on self outranks errors on exits
            // and targets.
            if (error.isEmpty()) error = item.optString("error");
        }
        if (stale) return "\u4FDD\u7559\u4E0A\u6B21\u7ED3\u679C";
        // An error while other lookups are still pending shows the partial-failure text instead of
        // the specific error message.
        if (!error.isEmpty()) return pending ? "\u90E8\u5206\u5931\u8D25\uFF0C\u70B9\u6B64\u67E5\u770B"
                : error(error);
        if (pending) return "\u67E5\u8BE2\u4E2D";
        if (located) return "\u5728\u7EBF";
        return "\u7B49\u5F85\u5B9A\u4F4D";
    }

    /**
     * Each block starts with a blank line, then the label and a separator. A null item writes a
     * placeholder line and nothing else.
     */
    private static void append(StringBuilder out, String label, JSONObject item) {
        out.append('\n').append(label).append('\uFF1A');
        if (item == null) {
            out.append("\u672A\u53D6\u5F97\u7ED3\u679C\n");
            return;
        }
        String ip = item.optString("ip");
        out.append(ip.isEmpty() ? "\u516C\u7F51 IP \u5C1A\u672A\u53D6\u5F97" : ip).append('\n');
        String country = item.optString("country_code");
        if (!country.isEmpty())
            out.append("\u5730\u533A\uFF1A")
                    .append(GlobeCountries.name(country, Locale.getDefault()))
                    .append('\n');
        String error = item.optString("error");
        if (!error.isEmpty())
            out.append("\u5931\u8D25\u539F\u56E0\uFF1A").append(error(error)).append('\n');
        if (item.optBoolean("pending"))
            out.append("\u72B6\u6001\uFF1A\u6392\u961F\u6216\u67E5\u8BE2\u4E2D\n");
        if (item.optBoolean("stale"))
            out.append("\u72B6\u6001\uFF1A\u4E0A\u6B21\u5728\u7EBF\u7ED3\u679C\uFF0C\u5F53\u524D\u5237\u65B0\u672A\u6210\u529F\n");
        // Date takes checked_at as epoch milliseconds. Zero or a missing value skips the line.
        long checked = item.optLong("checked_at");
        if (checked > 0)
            out.append("\u4E0A\u6B21\u6210\u529F\uFF1A")
                    .append(DateFormat.getDateTimeInstance()
                            .format(new Date(checked)))
                    .append('\n');
    }

    public static String report(JSONObject status) {
        StringBuilder out = new StringBuilder();
        out.append("\u672C\u5730\u6D4B\u8BD5\u7248 308").append('\n');
        out.append("\u67E5\u8BE2\u670D\u52A1\uFF1AIP.SB").append('\n');
        out.append("\u72B6\u6001\uFF1A").append(summary(status)).append('\n');
        // This hint is added on top of the mismatch text that summary already returns when the
        // version is wrong.
        if (status.optInt("api_version") != 2)
            out.append(
                    "\u5B89\u88C5\u540E\u8BF7\u65AD\u5F00\u5E76\u91CD\u65B0\u8FDE\u63A5\u4EE3\u7406\uFF0C\u4EE5\u52A0\u8F7D\u5BF9\u5E94\u5185\u6838\u3002")
                    .append('\n');
        append(out, "\u672C\u673A", status.optJSONObject("self"));
        JSONObject exits = status.optJSONObject("exits");
        int count = 0;
        if (exits != null) {
            Iterator<String> keys = exits.keys();
            // Exits are numbered 1, 2, … in iteration order, and their keys are not printed.
            // Entries beyond 32 are dropped without any note, unlike targets.
            while (keys.hasNext() && count < 32) {
                append(out, "\u51FA\u53E3 " + (++count), exits.optJSONObject(keys.next()));
            }
        }
        JSONObject targets = status.optJSONObject("targets");
        if (targets != null) {
            Iterator<String> keys = targets.keys();
            count = 0;
            while (keys.hasNext() && count < 32) {
                String key = keys.next();
                append(out, "\u8BF7\u6C42\u76EE\u6807 " + key, targets.optJSONObject(key));
                count++;
            }
            // With 40 targets, 32 blocks are written and the note reports 8 more.
            if (targets.length() > 32)
                out.append("\u53E6\u6709 ").append(targets.length() - 32)
                        .append(" \u4E2A\u8BF7\u6C42 IP\n");
        }
        out.append('\n').append(
                "\u672C\u673A\uFF0F\u51FA\u53E3\u7EA6 30 \u79D2\u5237\u65B0\uFF1B\u76EE\u6807\u7ED3\u679C\u590D\u7528 60 \u79D2\u3002\u65B0 IP \u6309\u63A5\u53E3\u9650\u5236\u9010\u6B65\u67E5\u8BE2\u3002\u6B64\u62A5\u544A\u4EC5\u5728\u672C\u673A\u663E\u793A\u3002");
        return out.toString();
    }
}
