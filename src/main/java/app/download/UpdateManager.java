/*
 * Checks a remote release feed once per process, offers the update on the main activity, downloads
 * the APK in the background, verifies it and hands it to the system installer. onCreate registers
 * lifecycle callbacks and schedules the background check. Worker threads post their results to the
 * main thread, where they land in static fields (pending, pendingError, pendingInstall,
 * downloading). deliver() reads these fields in a fixed priority order each time the main activity
 * resumes or a result arrives. install() may first send the user to the install-permission screen
 * and continue on the next resume; cancel is atomic because the download thread reads it.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.ui.AppMotion;
import io.nekohasekai.sagernet.ui.DialogTemplates;
import io.nekohasekai.sagernet.ui.ThemePalette;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateManager {
    private static final String BASE = StringDecoder.decode("");
    /**
     * Main-thread handler used by worker threads to post progress, results and errors back to the
     * UI.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Cancellation flag passed to FileDownloader.download; the progress dialog's cancel button
     * sets it and each start() resets it.
     */
    private static final AtomicBoolean cancel = new AtomicBoolean();
    /**
     * Set on the first onCreate and never cleared, so the release check runs at most once per
     * process.
     */
    private static boolean checked;
    private static boolean resumed;
    /**
     * Never reset, so the update offer dialog appears at most once per process, even for a version
     * the user skipped.
     */
    private static boolean prompted;
    private static boolean downloading;
    /**
     * Guards registration so repeated onCreate calls add only one lifecycle listener.
     */
    private static boolean registered;
    /**
     * Set when install() opens the permission screen, so the next deliver() rechecks the
     * permission before retrying.
     */
    private static boolean waitingPermission;
    /**
     * Records whether the last failure was a FileDownloader.Cancelled; deliver() uses it to pick
     * the error dialog's title.
     */
    private static boolean wasPaused;
    private static String pendingError;
    /**
     * Weak, so this static reference does not keep a destroyed activity alive.
     */
    private static WeakReference<Activity> owner = new WeakReference<>(null);
    /**
     * The dialog on screen, if any; deliver() uses it to avoid stacking a second progress dialog.
     */
    private static Dialog shown;
    private static ProgressBar progressBar;
    private static TextView progressText;
    /**
     * Release found by check(); it stays set after a failure so the error dialog's retry can
     * restart the same download.
     */
    private static Release pending;
    /**
     * Verified APK waiting for the installer; cleared once the installer starts or when launching
     * it fails.
     */
    private static File pendingInstall;

    private UpdateManager() {
    }

    public static void onCreate(Activity activity) {
        owner = new WeakReference<>(activity);
        if (!registered) {
            registered = true;
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity value, Bundle state) {
                }

                @Override
                public void onActivityStarted(Activity value) {
                }

                @Override
                public void onActivityResumed(Activity value) {
                    // Only the activity matched by isMain becomes owner; deliver is posted rather
                    // than called so it runs after the resume callback returns.
                    if (isMain(value)) {
                        owner = new WeakReference<>(value);
                        resumed = true;
                        MAIN.post(UpdateManager::deliver);
                    }
                }

                @Override
                public void onActivityPaused(Activity value) {
                    if (owner.get() == value) resumed = false;
                }

                @Override
                public void onActivityStopped(Activity value) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity value, Bundle state) {
                }

                @Override
                public void onActivityDestroyed(Activity value) {
                    // Drops the dialog and progress views of the destroyed owner, but downloading
                    // stays true, so the next resume's deliver() builds a fresh progress dialog.
                    if (owner.get() == value) {
                        owner.clear();
                        resumed = false;
                        if (shown != null) {
                            shown.dismiss();
                            shown = null;
                        }
                        progressBar = null;
                        progressText = null;
                    }
                }
            });
        }
        if (checked) return;
        checked = true;
        Context app = activity.getApplicationContext();
        // Runs the check on a background thread 300 ms after onCreate, holding only the
        // application context rather than the activity.
        MAIN.postDelayed(() -> new Thread(() -> {
            try {
                Release release = check(app);
                // A null release means no applicable update, so nothing is posted.
                if (release != null) MAIN.post(() -> {
                    pending = release;
                    deliver();
                });
            } catch (Exception e) {
                // Failures are only logged, with the exception class name; checked stays true, so
                // the check is not retried in this process.
                String message = StringDecoder.decode("") + e.getClass().getSimpleName();
                Log.w(StringDecoder.decode(""), message);
            }
        }, StringDecoder.decode("")).start(), 300);
    }

    private static boolean isMain(Activity activity) {
        return activity.getClass().getName().equals(StringDecoder.decode(""));
    }

    /**
     * Returns null unless the owner is resumed, not finishing and not destroyed, so callers skip
     * UI work otherwise.
     */
    private static Activity activity() {
        Activity activity = owner.get();
        if (!resumed || activity == null || activity.isFinishing() || activity.isDestroyed()) return null;
        return activity;
    }

    /**
     * Handles one state per call in priority order: a running download, then a pending error, then
     * a pending install, then the first update offer.
     */
    private static void deliver() {
        Activity activity = activity();
        if (activity == null) return;
        if (downloading) {
            if (shown == null) showProgress(activity);
            return;
        }
        if (pendingError != null) {
            String error = pendingError;
            pendingError = null;
            String title = wasPaused ? StringDecoder.decode("") : StringDecoder.decode("");
            String message = error + StringDecoder.decode("");
            // The retry button restarts the download with the release still held in pending.
            message(activity, title, message, () -> start(pending));
            return;
        }
        if (pendingInstall != null) {
            if (waitingPermission) {
                waitingPermission = false;
                // After returning from the permission screen, if the permission is still missing,
                // an explanation is shown whose retry calls install(), which opens the screen
                // again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                    message(activity, StringDecoder.decode(""), StringDecoder.decode(""), () -> install(activity));
                    return;
                }
            }
            install(activity);
            return;
        }
        // prompted is set before the skip-version check, so a skipped release is not offered again
        // later in this process.
        if (pending == null || prompted) return;
        prompted = true;
        Release release = pending;
        // The user chose to skip this exact version.
        if (PrefStore.get(activity) == release.code) return;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            long current = version(info);
            // Empty notes are replaced by a fixed text, and long notes are cut to 6000 characters
            // to keep the dialog bounded.
            String notes = release.notes.isEmpty() 
                    ? StringDecoder.decode("") 
                    : release.notes.substring(0, Math.min(6000, release.notes.length()));
            // The size is shown in MiB: release.size divided by 1048576, so 15728640 bytes becomes
            // 15.0 before formatting.
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                    .setTitle(StringDecoder.decode(""))
                    .setMessage(release.name + StringDecoder.decode("") + current + StringDecoder.decode("") + release.code + StringDecoder.decode("")
                            + String.format(Locale.CHINA, StringDecoder.decode(""), release.size / 1048576d) + StringDecoder.decode("") + notes);
            // The negative button only closes, the positive button starts the download, and the
            // neutral button hands release.code to PrefStore.Listener, whose stored value the skip
            // check above compares against.
            style(dialog.setNegativeButton(StringDecoder.decode(""), (d, w) -> {
            }).setPositiveButton(StringDecoder.decode(""), (d, w) -> start(release))
                    .setNeutralButton(StringDecoder.decode(""), new PrefStore.Listener(activity(), release.code)).create());
        } catch (Exception e) {
            // A failure while building the offer is only logged; prompted stays true, so the offer
            // is not shown again.
            Log.w(StringDecoder.decode(""), StringDecoder.decode(""), e);
        }
    }

    /**
     * Builds a dialog with a dismiss button, and adds a retry button only when retry is non-null.
     */
    private static void message(Activity activity, String title, String text, Runnable retry) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setNegativeButton(StringDecoder.decode(""), (d, w) -> {
                });
        if (retry != null) dialog.setPositiveButton(StringDecoder.decode(""), (d, w) -> retry.run());
        style(dialog.create());
    }

    /**
     * Makes the dialog non-cancelable and records it in shown, so deliver() and the destroy
     * callback can find it; a failure to adopt the window is only logged, since the dialog is
     * already showing.
     */
    private static void style(AlertDialog dialog) {
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        shown = dialog;
        AppMotion.show(dialog);
        try {
            DialogTemplates.adoptWindow(dialog.getWindow());
        } catch (Exception e) {
            Log.w(StringDecoder.decode(""), StringDecoder.decode(""), e);
        }
    }

    private static void showProgress(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels; for example, a density of 2.75 gives 66 px of padding.
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        progressText = new TextView(activity);
        progressText.setText(StringDecoder.decode(""));
        progressText.setTextColor(ThemePalette.text(activity));
        layout.addView(progressText);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 matches the percentage that start() computes.
        progressBar.setMax(100);
        layout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(StringDecoder.decode("")).setView(layout)
                .setNegativeButton(StringDecoder.decode(""), (d, w) -> cancel.set(true)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(d -> cancel.set(true));
        style(dialog);
    }

    private static void finishProgress() {
        // Clears downloading before the next deliver(), so that call reaches the error or install
        // branch instead of reopening the progress dialog.
        downloading = false;
        if (shown != null) {
            shown.dismiss();
            shown = null;
        }
        progressBar = null;
        progressText = null;
    }

    private static void install(Activity activity) {
        File apk = pendingInstall;
        if (apk == null) return;
        try {
            // pendingInstall stays set on this path, so deliver() can retry once the user returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                // Ask for the install permission first; deliver() resumes once the activity is back.
                waitingPermission = true;
                Intent intent = new Intent(StringDecoder.decode(""),
                        Uri.parse(StringDecoder.decode("") + activity.getPackageName()));
                activity.startActivity(intent);
                return;
            }
            // Builds a content URI from an authority made of the package name plus a fixed suffix;
            // the read-grant flag lets the installer open the cached file.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + StringDecoder.decode(""), apk);
            activity.startActivity(new Intent(StringDecoder.decode(""))
                    .setDataAndType(uri, StringDecoder.decode(""))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            pendingInstall = null;
        } catch (Exception e) {
            // Cleared before the error dialog so deliver() does not relaunch the installer by
            // itself; the retry restores the reference and calls install again.
            pendingInstall = null;
            message(activity, StringDecoder.decode(""), StringDecoder.decode(""), () -> {
                pendingInstall = apk;
                install(activity);
            });
        }
    }

    private static void start(Release release) {
        Activity activity = activity();
        // Ignored when there is no resumed owner or a download is already running.
        if (activity == null || downloading) return;
        downloading = true;
        cancel.set(false);
        showProgress(activity);
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            try {
                File directory = new File(app.getCacheDir(), StringDecoder.decode(""));
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException(StringDecoder.decode(""));
                // The version code and hash form a prefix shared by the partial and finished
                // files, so files from any other release or hash are told apart by name.
                String owned = release.code + StringDecoder.decode("") + release.sha;
                File part = new File(directory, owned + StringDecoder.decode(""));
                File finished = new File(directory, owned + StringDecoder.decode(""));
                // Drop cached files that belong to other releases.
                File[] existing = directory.listFiles();
                // Deletes each cached file whose name lacks this release's prefix; the current
                // release's files are kept.
                if (existing != null) for (File file : existing) {
                    if (!file.getName().startsWith(owned + StringDecoder.decode(""))) file.delete();
                }
                long[] lastPublished = {0};
                // A finished file whose hash already matches is reused without downloading.
                if (!finished.isFile() || !FileDownloader.valid(finished, release.sha)) {
                    FileDownloader.download(release.url, route(), part, release.size, release.sha, cancel, (downloaded, total) -> {
                        // Throttle UI updates, but always publish the final one.
                        long now = SystemClock.elapsedRealtime();
                        // Publishes at most once every 200 ms; for example, with callbacks 100 ms
                        // apart roughly every other one is shown, and the call where downloaded
                        // equals total always is.
                        if (now - lastPublished[0] < 200 && downloaded != total) return;
                        lastPublished[0] = now;
                        MAIN.post(() -> {
                            if (progressBar != null) {
                                // Percentage from bytes: 5242880 of 20971520 downloaded gives 25.
                                progressBar.setProgress((int) (downloaded * 100 / total));
                                progressText.setText(
                                        String.format(Locale.CHINA, StringDecoder.decode(""), downloaded / 1048576d,
                                                total / 1048576d));
                            }
                        });
                    });
                    // Any old finished file is removed first, so the rename does not collide with
                    // it.
                    if (finished.exists()) finished.delete();
                    if (!part.renameTo(finished)) throw new IOException(StringDecoder.decode(""));
                }
                // Runs even for a reused cached file, because verify checks more than the hash.
                verify(app, finished, release);
                MAIN.post(() -> {
                    finishProgress();
                    // Set after finishProgress, so deliver() falls through to the install branch.
                    pendingInstall = finished;
                    deliver();
                });
            } catch (Exception e) {
                // A null exception message is replaced by fixed text, so the error dialog always
                // has content.
                String message = e.getMessage() == null ? StringDecoder.decode("") : e.getMessage();
                MAIN.post(() -> {
                    finishProgress();
                    pendingError = message;
                    wasPaused = e instanceof FileDownloader.Cancelled;
                    deliver();
                });
            }
        }, StringDecoder.decode("")).start();
    }

    private static Release check(Context context) throws Exception {
        // Fetches the feed directly without a proxy and without following redirects, with
        // 12-second connect and read timeouts; it returns null when no release applies and throws
        // when fields are malformed.
        HttpURLConnection connection = (HttpURLConnection) new URL(StringDecoder.decode("")).openConnection(Proxy.NO_PROXY);
        try {
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            connection.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException(StringDecoder.decode(""));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the body at 1 MiB: it throws before writing a chunk that would take the
                    // total past 1048576 bytes.
                    if (output.size() + read > 1024 * 1024) throw new IOException(StringDecoder.decode(""));
                    output.write(buffer, 0, read);
                }
            }
            JSONObject response = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            JSONObject body = response.optJSONObject(StringDecoder.decode(""));
            if (body == null) return null;
            Release release = new Release();
            release.code = body.getLong(StringDecoder.decode(""));
            long current = version(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
            if (!FileDownloader.newer(current, release.code)) return null;
            // A missing minimum SDK defaults to 21; releases needing a newer SDK than the device
            // are skipped.
            if (body.optInt(StringDecoder.decode(""), 21) > Build.VERSION.SDK_INT) return null;
            // A missing or empty ABI list means the release fits every device.
            JSONArray abi = body.optJSONArray(StringDecoder.decode(""));
            boolean abiAllowed = abi == null || abi.length() == 0;
            // The release is allowed if any listed ABI equals any entry of Build.SUPPORTED_ABIS.
            if (abi != null) for (int i = 0; i < abi.length(); i++) {
                for (String local : Build.SUPPORTED_ABIS)
                    if (local.equals(abi.getString(i))) abiAllowed = true;
            }
            if (!abiAllowed) return null;
            release.size = body.getLong(StringDecoder.decode(""));
            release.sha = body.getString(StringDecoder.decode(""));
            release.name = body.getString(StringDecoder.decode(""));
            release.notes = body.optString(StringDecoder.decode(""), StringDecoder.decode(""));
            String urlPath = body.getString(StringDecoder.decode(""));
            if (!urlPath.matches(StringDecoder.decode("")))
                throw new IOException(StringDecoder.decode(""));
            // The size must be between 1 byte and 256 MiB (268435456 bytes), and the hash must
            // match a fixed pattern, before the release is accepted.
            if (release.size <= 0 || release.size > 256L * 1024 * 1024 || !release.sha.matches(StringDecoder.decode("")))
                throw new IOException(StringDecoder.decode(""));
            release.url = new URL(StringDecoder.decode("") + urlPath);
            return release;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Checks size, hash, package name, version and signing certificates of the downloaded APK
     * against the release and the installed app; deletes the file on mismatch.
     */
    @SuppressWarnings("deprecation")
    private static void verify(Context context, File apk, Release release) throws Exception {
        if (apk.length() != release.size || !FileDownloader.valid(apk, release.sha)) {
            apk.delete();
            throw new IOException(StringDecoder.decode(""));
        }
        PackageManager manager = context.getPackageManager();
        PackageInfo candidate = manager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        // The archive must have this app's package name and exactly the advertised version code,
        // must be newer than the installed version, and must have the same set of
        // signing-certificate digests.
        if (candidate == null || !context.getPackageName().equals(candidate.packageName) || version(candidate) != release.code
                || !FileDownloader.newer(version(installed), version(candidate))
                || !signatures(installed.signatures).equals(signatures(candidate.signatures))) {
            apk.delete();
            throw new IOException(StringDecoder.decode(""));
        }
    }

    /**
     * Hashes each signature and Base64-encodes the digest into a set, so the comparison ignores
     * order and duplicates; null or empty arrays throw.
     */
    private static Set<String> signatures(Signature[] values) throws Exception {
        if (values == null || values.length == 0) throw new IOException(StringDecoder.decode(""));
        Set<String> result = new HashSet<>();
        for (Signature value : values)
            result.add(Base64.encodeToString(MessageDigest.getInstance(StringDecoder.decode("")).digest(value.toByteArray()), Base64.NO_WRAP));
        return result;
    }

    // Routes the download through the local mixed proxy while the service is connected.
    private static Proxy route() {
        DataStore store = DataStore.INSTANCE;
        if (store.getServiceState() != null && store.getServiceState().getConnected())
            return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(StringDecoder.decode(""), store.getMixedPort()));
        return Proxy.NO_PROXY;
    }

    @SuppressWarnings("deprecation")
    private static long version(PackageInfo info) {
        // Uses the long version code on API 28 and later, and the int versionCode before that.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Filled by check(): code is the version code compared with the installed app, size is in
     * bytes, and sha both names the cache files and validates the download.
     */
    private static class Release {
        long code;
        String name;
        String notes;
        String sha;
        long size;
        URL url;
    }
}
