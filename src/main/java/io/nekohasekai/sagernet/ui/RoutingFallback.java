/*
 * Filters routing rules, taking out any enabled rule whose name matches one of two fixed names
 * when its outbound id is not positive or has no proxy record. All database access goes through
 * reflection: dao reads an accessor from SagerDatabase's Companion, and call invokes a public
 * method by exact parameter types. Each rule that fails the check is disabled and saved through
 * updateRule before being left out of the returned list. sanitizeSaved runs the same pass over
 * every stored rule and throws away the list. Any reflective failure becomes an
 * IllegalStateException.
 */
package io.nekohasekai.sagernet.ui;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class RoutingFallback {

    /**
     * getMethod matches exact parameter types, so primitive parameters must be given as Long.TYPE
     * or Boolean.TYPE, not as wrapper classes.
     */
    private static Object call(Object target, String name, Class<?>[] types,
                               Object... args) throws Exception {
        return target.getClass().getMethod(name, types)
            .invoke(target, args);
    }

    private static Object dao(String accessor) throws Exception {
        Class<?> db = Class.forName(
            "io.nekohasekai.sagernet.database.SagerDatabase");
        // Companion is a static field, so it is read with a null target.
        Object companion = db.getField("Companion").get(null);
        return call(companion, accessor, new Class<?>[0]);
    }

    /**
     * The literals are the receivers, so a null name returns false instead of throwing.
     */
    public static boolean internal(String name) {
        return "\u6668\u661f \u00b7 \u4e3b\u6d41 AI \u805a\u5408\u5206\u6d41".equals(name)
            || "\u6668\u661f \u00b7 Telegram \u7edf\u4e00\u5206\u6d41"
            .equals(name);
    }

    public static List<?> sanitize(List<?> source) {
        try {
            Object proxyDao = dao("getProxyDao");
            Object rulesDao = dao("getRulesDao");
            List<Object> result = new ArrayList<>();
            for (Object rule : source) {
                String name = (String) call(rule, "getName",
                    new Class<?>[0]);
                // Rules with other names, and disabled matching rules, go straight to the result
                // whatever their outbound.
                if (internal(name)
                    && ((Boolean) call(rule, "getEnabled", new Class<?>[0]))) {
                    long outbound = (Long) call(rule, "getOutbound",
                        new Class<?>[0]);
                    // An outbound of 0 or -1 is rejected without a lookup; an outbound of 7 with
                    // no proxy row is rejected after getById returns null.
                    if (outbound <= 0 || call(proxyDao, "getById",
                        new Class<?>[]{Long.TYPE}, outbound) == null) {
                        call(rule, "setEnabled",
                            new Class<?>[]{Boolean.TYPE}, false);
                        // updateRule is looked up with the rule's runtime class and stores the
                        // disabled state, so the rule also stays off in the saved data.
                        call(rulesDao, "updateRule",
                            new Class<?>[]{rule.getClass()}, rule);
                        Log.w("RoutingFallback",
                            name + ": selected node missing; "
                                + "disabled split route, ordinary routing applies");
                        continue;
                    }
                }
                result.add(rule);
            }
            return result;
        } catch (Exception error) {
            throw new IllegalStateException(
                "\u65e0\u6cd5\u68c0\u67e5\u5355\u72ec\u5206\u6d41\u8282\u70b9",
                error);
        }
    }

    public static void sanitizeSaved() {
        try {
            // The returned list is ignored; the only effect is the updateRule writes done inside
            // sanitize.
            sanitize((List<?>) call(dao("getRulesDao"), "allRules",
                new Class<?>[0]));
        } catch (Exception error) {
            throw new IllegalStateException(
                "\u65e0\u6cd5\u68c0\u67e5\u5355\u72ec\u5206\u6d41\u8282\u70b9",
                error);
        }
    }
}
