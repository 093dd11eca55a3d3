/*
 * Holds the selected package names, read from and written as newline-separated text. It also keeps
 * a package-to-uid map from the last load, so packages sharing a uid are selected or cleared
 * together.
 */
package moe.landaro.nb4a.ui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class AppProxySelection {
    private final Set<String> selected = new HashSet<>();
    private final Map<String, Integer> uids = new HashMap<>();

    public AppProxySelection(String raw) {
        // For example, "b\n\na" gives {a, b}; the empty entry is removed, and null gives an empty
        // set.
        if (raw != null) selected.addAll(Arrays.asList(raw.split("\n")));
        selected.remove("");
    }

    public void applications(Map<String, Integer> applicationUids) {
        uids.clear();
        uids.putAll(applicationUids);
    }

    public boolean contains(String packageName) {
        return selected.contains(packageName);
    }

    public int size() {
        return selected.size();
    }

    public void clear() {
        selected.clear();
    }

    public void toggle(String packageName) {
        // The new state comes from the tapped package. Only packages in the uid map are changed,
        // so nothing changes before the first load.
        boolean enabled = !selected.contains(packageName);
        Integer uid = uids.get(packageName);
        // Packages sharing the same uid are toggled together.
        for (Map.Entry<String, Integer> entry : uids.entrySet()) {
            if (entry.getKey().equals(packageName)
                    || (uid != null && uid.equals(entry.getValue()))) {
                if (enabled) selected.add(entry.getKey());
                else selected.remove(entry.getKey());
            }
        }
    }

    public String saved() {
        StringBuilder builder = new StringBuilder();
        // Sorted so the saved text is stable; {b, a} saves as "a\nb".
        for (String packageName : new TreeSet<>(selected)) {
            if (builder.length() > 0) builder.append('\n');
            builder.append(packageName);
        }
        return builder.toString();
    }
}
