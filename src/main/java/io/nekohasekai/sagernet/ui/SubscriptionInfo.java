/*
 * Holds a subscription's used, total and remaining traffic and its expiry, with -1 meaning
 * unknown. parse starts from supplied defaults and overrides them with fields from a
 * semicolon-separated "key=value" header. from reads both the defaults and the header reflectively
 * from public fields of any result object. formatBytes, trafficRatio and timeRatio turn these
 * values into display text and fractions between 0 and 1.
 */
package io.nekohasekai.sagernet.ui;

import java.util.Locale;

/** 解析 subscription-userinfo 头及订阅结果中的流量与到期信息。 */
public final class SubscriptionInfo {
    public long used = -1;
    public long total = -1;
    public long remaining = -1;
    public long expiry = -1;

    /**
     * Divides by 1024 until the value is below 1024 or the unit reaches EiB. It shows up to two
     * decimals, with a dot separator regardless of locale: 1536 gives "1.5 KiB", 1023 gives "1023
     * B", and negative input gives a dash.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 0) return "—";
        var units = new String[] {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};
        var value = (double) bytes;
        var unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        var pattern = unit == 0 ? "0" : "0.##";
        return new java.text.DecimalFormat(
                        pattern, java.text.DecimalFormatSymbols.getInstance(Locale.ROOT))
                        .format(value)
                + " "
                + units[unit];
    }

    /**
     * Reads a public field by reflection. A missing field, a null source, or a value that is not a
     * Number all yield -1; Integer and Long fields both widen to long.
     */
    public static long number(Object source, String field) {
        try {
            var value = source.getClass().getField(field).get(source);
            return value instanceof Number number ? number.longValue() : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** 两个非负数相加，溢出时取 Long.MAX_VALUE；任一为负返回 -1。 */
    public static long add(long left, long right) {
        if (left < 0 || right < 0) return -1;
        return left <= Long.MAX_VALUE - right ? left + right : Long.MAX_VALUE;
    }

    /**
     * total starts as defaultUsed + defaultRemaining. Header keys are lowercased, and negative or
     * non-numeric values are dropped; for duplicate keys, the last one wins. For example,
     * "upload=100; download=200; total=1000" gives used 300, total 1000 and remaining 700.
     */
    public static SubscriptionInfo parse(String header, long defaultUsed, long defaultRemaining, long defaultExpiry) {
        var info = new SubscriptionInfo();
        info.used = defaultUsed;
        info.remaining = defaultRemaining;
        info.total = add(defaultUsed, defaultRemaining);
        info.expiry = defaultExpiry;
        var values = new java.util.HashMap<String, Long>();
        if (header != null) {
            for (var field : header.split(";")) {
                var parts = field.trim().split("=", 2);
                if (parts.length != 2) continue;
                try {
                    var value = Long.parseLong(parts[1].trim());
                    if (value >= 0) values.put(parts[0].trim().toLowerCase(Locale.ROOT), value);
                } catch (NumberFormatException ignored) {
                    // 非法数字按缺失处理。
                }
            }
        }
        // used is replaced only when both upload and download are present; one of them alone
        // leaves the default.
        if (values.containsKey("upload") && values.containsKey("download"))
            info.used = add(values.get("upload"), values.get("download"));
        if (values.containsKey("total")) {
            info.total = values.get("total");
            // remaining is clamped at 0, so used 1200 with total 1000 gives 0; it becomes -1 when
            // used is unknown.
            info.remaining = info.total > 0 && info.used >= 0 ? Math.max(0, info.total - info.used) : -1;
        }
        if (values.containsKey("expire")) info.expiry = values.get("expire");
        // A zero or unknown total, whether from the header or the defaults, always makes remaining
        // unknown.
        if (info.total <= 0) info.remaining = -1;
        return info;
    }

    public static SubscriptionInfo from(Object result) {
        String header;
        try {
            // A missing field or a non-String value both end in the catch, which treats the header
            // as absent.
            header = (String) result.getClass().getField("subscriptionUserinfo").get(result);
        } catch (Exception ignored) {
            header = null;
        }
        return parse(
                header,
                number(result, "bytesUsed"),
                number(result, "bytesRemaining"),
                number(result, "expiryDate"));
    }

    /**
     * The remaining share of the total, clamped to 0..1, so remaining 700 of 1000 gives 0.7; -1
     * when either value is unknown.
     */
    public double trafficRatio() {
        return total > 0 && remaining >= 0
                ? Math.max(0, Math.min(1, remaining / (double) total))
                : -1;
    }

    public double timeRatio(long now) {
        // The divisor is 30 days in seconds, so expiry and now must both be in seconds. 15 days
        // left gives 0.5, more than 30 days gives 1, and a past expiry gives 0.
        return expiry > 0 ? Math.max(0, Math.min(1, (expiry - now) / 2_592_000d)) : -1;
    }
}
