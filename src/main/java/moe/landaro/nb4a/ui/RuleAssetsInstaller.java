/*
 * Copies the bundled geoip.db and geosite.db assets into destination when a copy is missing or
 * empty. Each file is written to a temporary file in the same directory, synced to disk, then
 * renamed into place, so a half-written file never appears under the final name.
 */
package moe.landaro.nb4a.ui;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class RuleAssetsInstaller {
    private static final String GEOIP = "geoip.db";
    private static final String GEOSITE = "geosite.db";

    /**
     * Synchronized on the class, so concurrent calls in one process install one at a time; a
     * failure on one file is logged and the loop goes on to the next.
     */
    public static synchronized void install(Context context, File destination) {
        //noinspection ResultOfMethodCallIgnored
        destination.mkdirs();
        for (var name : new String[]{GEOIP, GEOSITE}) {
            var target = new File(destination, name);
            var current = target.isFile() && target.length() > 0;
            // Existing non-empty copies are kept as they are.
            if (current) continue;
            File temp = null;
            try {
                temp = File.createTempFile(name, ".tmp", destination);
                try (var input = context.getAssets().open(name);
                        var output = new FileOutputStream(temp)) {
                    var buffer = new byte[32 * 1024];
                    while (true) {
                        var count = input.read(buffer);
                        if (count == -1) break;
                        output.write(buffer, 0, count);
                    }
                    output.getFD().sync();
                }
                if (!temp.renameTo(target)) throw new IOException("Cannot install " + name);
            } catch (Exception e) {
                Log.e("RuleAssetsInstaller", "Cannot install " + name, e);
            } finally {
                // After a successful rename the temp path no longer exists; after a failure this
                // removes the partial copy.
                if (temp != null) temp.delete();
            }
        }
    }
}
