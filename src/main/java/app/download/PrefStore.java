/*
 * Persists one long in private SharedPreferences: get and set read and write it, and Listener
 * writes a fixed value when a dialog button is clicked, then dismisses the dialog.
 */
package app.download;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class PrefStore {
    private static final String KEY = StringDecoder.decode("");
    private static final String PREFS = StringDecoder.decode("");

    private PrefStore() {
    }

    public static long get(Context context) {
        // A null context reads as 0, the same as a value never set.
        if (context == null) return 0L;
        SharedPreferences prefs = context.getSharedPreferences(
                StringDecoder.decode(""),
                Context.MODE_PRIVATE
        );
        return prefs.getLong(StringDecoder.decode(""), 0L);
    }

    public static void set(Context context, long value) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(
                StringDecoder.decode(""),
                Context.MODE_PRIVATE
        );
        // apply writes to disk asynchronously, so get sees the value at once but it may not be on
        // disk yet.
        prefs.edit()
                .putLong(StringDecoder.decode(""), value)
                .apply();
    }

    public static final class Listener implements DialogInterface.OnClickListener {
        private final Context context;
        private final long code;

        public Listener(Context context, long code) {
            this.context = context;
            this.code = code;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            set(context, code);
            if (dialog != null) dialog.dismiss();
        }
    }
}
