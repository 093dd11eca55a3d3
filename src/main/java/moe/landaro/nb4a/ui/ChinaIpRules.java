package moe.landaro.nb4a.ui;

import org.json.JSONObject;

/** Rule-set definitions of the China IP sets (cn-ip-v4, cn-ip-v6) that the route rules name. */
public final class ChinaIpRules {

    private ChinaIpRules() {
    }

    /**
     * The route.rule_set entry for tag: a local binary rule set read from the file named after
     * the tag in the core's working directory, like the other China sets.
     */
    public static JSONObject ruleSet(String tag) throws Exception {
        return new JSONObject().put("type", "local").put("tag", tag).put("format", "binary").put("path", tag);
    }
}
