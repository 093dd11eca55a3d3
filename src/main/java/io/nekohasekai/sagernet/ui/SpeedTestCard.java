/*
 * Shows a tappable card that opens a speed-test dialog; confirming runs a latency stage and then a
 * single-stream download stage on a shared background executor. Results are posted back to the
 * main thread through a Handler. Every background step and every posted update first checks a
 * generation number, the cancelled flag and whether the dialog is still showing, so a dismissed or
 * restarted run stops quietly and never writes into the UI. The open download connection is kept
 * in a shared field so cancellation from the main thread can disconnect it and break a blocked
 * read.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.ktx.AsyncsKt;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SpeedTestCard extends LinearLayout {

    private static final String TAG = "SpeedTestCard";
    /**
     * Test work runs here so the network calls in runTest stay off the main thread.
     */
    private static final ExecutorService WORKER = AsyncsKt.SHARED_EXECUTOR;
    private static final String PING_URL = "http://cp.cloudflare.com/";
    private static final String DOWNLOAD_URL = "https://proof.ovh.net/files/100Mb.dat";

    /**
     * The latency stage needs 20 successful samples within 30 attempts, so it tolerates at most 10
     * failed pings.
     */
    private static final int LATENCY_SAMPLES = 20;
    private static final int LATENCY_MAX_ATTEMPTS = 30;
    /**
     * Used in two ways: the download stage is tried this many times, and the latency stage gives
     * up if its first this-many attempts all fail.
     */
    private static final int STAGE_ATTEMPTS = 2;
    /**
     * Tries per download request until one of them yields at least one byte.
     */
    private static final int DOWNLOAD_CHUNK_ATTEMPTS = 3;
    private static final int PING_TIMEOUT_MS = 1000;
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Fifteen-second measuring window, counted from the first byte received rather than from the
     * first request.
     */
    private static final long TEST_WINDOW_NS = 15_000_000_000L;
    /**
     * Throttles live download updates to at most one every 200 ms.
     */
    private static final long REPORT_INTERVAL_NS = 200_000_000L;

    private final TextView action;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set while a test runs; it blocks a second start and stops the card from opening another
     * dialog.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    private Dialog dialog;
    private TextView confirm;
    private TextView downloadValue;
    private TextView latencyValue;
    private TextView jitterValue;
    private TextView status;
    /**
     * Read by the worker thread and written from the UI side, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * Most recently opened download connection; cancelTest disconnects it so a worker blocked in
     * read() fails at once.
     */
    private volatile HttpURLConnection connection;
    /**
     * Raised on every start and every cancel; each worker keeps the value it started with, and any
     * mismatch marks that run as stale.
     */
    private volatile int epoch;

    public SpeedTestCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.bg_jj_card);
        // Fourteen dp converted to pixels for the current screen density.
        int pad = Math.round(14f * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        LinearLayout head = new LinearLayout(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(context);
        title.setText("节点测速");
        title.setTextSize(15f);
        title.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setIncludeFontPadding(false);
        UiComponents.text(title);
        head.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        action = new TextView(context);
        action.setText("↗");
        action.setTextSize(17f);
        UiComponents.secondary(action);
        head.addView(action, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView subtitle = new TextView(context);
        subtitle.setText("选中节点单线程测速");
        subtitle.setTextSize(11f);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setIncludeFontPadding(false);
        UiComponents.secondary(subtitle);
        LayoutParams subtitleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = UiComponents.dp(context, 8);
        addView(subtitle, subtitleParams);

        setClickable(true);
        setFocusable(true);
        setContentDescription("节点测速");
        setOnClickListener(view -> showDialog());
    }

    private void showDialog() {
        // Taps are ignored while a test runs or while a dialog is already on screen.
        if (running.get() || dialog != null && dialog.isShowing()) return;
        Context context = getContext();
        Dialog created = new MorphDialog(context, this);
        // Stored before the test can start, because isCurrent treats a missing or hidden dialog as
        // a cancelled run.
        dialog = created;
        action.setText("…");

        LinearLayout root = UiComponents.column(context);
        UiComponents.panel(root);
        root.addView(UiComponents.title(context, "节点测速"), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView subtitle = new TextView(context);
        subtitle.setText("选中节点单线程测速");
        subtitle.setTextSize(13f);
        subtitle.setIncludeFontPadding(false);
        UiComponents.secondary(subtitle);
        LayoutParams subtitleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = UiComponents.dp(context, 10);
        root.addView(subtitle, subtitleParams);

        // Primary metric: download speed
        LinearLayout downloadSection = new LinearLayout(context);
        downloadSection.setOrientation(VERTICAL);
        downloadSection.setGravity(Gravity.CENTER);
        TextView downloadLabel = new TextView(context);
        downloadLabel.setText("下行速率");
        downloadLabel.setTextSize(11f);
        downloadLabel.setGravity(Gravity.CENTER);
        downloadLabel.setIncludeFontPadding(false);
        UiComponents.secondary(downloadLabel);
        downloadSection.addView(downloadLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        downloadValue = metricValue(context, 30);
        LayoutParams downloadValueParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        downloadValueParams.topMargin = UiComponents.dp(context, 6);
        downloadSection.addView(downloadValue, downloadValueParams);
        LayoutParams downloadParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        downloadParams.topMargin = UiComponents.dp(context, 14);
        root.addView(downloadSection, downloadParams);

        View divider = new View(context);
        divider.setBackgroundColor(ThemePalette.border(context));
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, UiComponents.dp(context, 1));
        dividerParams.topMargin = UiComponents.dp(context, 14);
        root.addView(divider, dividerParams);

        // Secondary metrics: latency and jitter
        LinearLayout metrics = new LinearLayout(context);
        metrics.setOrientation(HORIZONTAL);
        metrics.setGravity(Gravity.CENTER);
        latencyValue = metricValue(context, 17);
        jitterValue = metricValue(context, 17);
        metrics.addView(metricSection(context, "延迟", latencyValue), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        metrics.addView(metricDivider(context));
        metrics.addView(metricSection(context, "抖动", jitterValue), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        LayoutParams metricsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        metricsParams.topMargin = UiComponents.dp(context, 14);
        root.addView(metrics, metricsParams);

        status = new TextView(context);
        status.setText("等待确认");
        status.setTextSize(11f);
        status.setGravity(Gravity.CENTER);
        status.setIncludeFontPadding(false);
        UiComponents.secondary(status);
        LayoutParams statusParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = UiComponents.dp(context, 12);
        root.addView(status, statusParams);

        LinearLayout bar = UiComponents.actions(context);
        TextView close = new TextView(context);
        close.setText("关闭");
        close.setOnClickListener(view -> closeDialog());
        UiComponents.plainAction(close);
        LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, UiComponents.dp(context, 48));
        closeParams.setMarginEnd(UiComponents.dp(context, 8));
        bar.addView(close, closeParams);

        confirm = new TextView(context);
        confirm.setText("确认");
        confirm.setOnClickListener(view -> startTest());
        UiComponents.addAction(bar, confirm);
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        barParams.topMargin = UiComponents.dp(context, 16);
        root.addView(bar, barParams);
        // Written through setValue so the unit text is drawn smaller than the number.
        setValue(downloadValue, "0.0 Mbps");
        setValue(latencyValue, "-- ms");
        setValue(jitterValue, "-- ms");

        created.setContentView(root);
        // Back presses and outside touches cannot close the dialog, so the Close button or
        // cancel() is the way out.
        created.setCancelable(false);
        created.setCanceledOnTouchOutside(false);
        // Clears the field only if it still points at this dialog, restores the arrow, and cancels
        // any running test so the worker stops.
        created.setOnDismissListener(dialog -> {
            if (this.dialog == dialog) this.dialog = null;
            action.setText("↗");
            cancelTest();
        });
        Window window = created.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.35f);
            // Dialog width is 86 percent of the screen, for example 1080 px wide gives
            // round(928.8) = 929 px.
            int maxWidth = Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.86f);
            window.setLayout(maxWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        AppMotion.showMorph(created);
    }

    /**
     * Builds a large value label; tabular digits keep the text from shifting sideways as the
     * numbers update.
     */
    private TextView metricValue(Context context, int textSp) {
        TextView value = new TextView(context);
        value.setTextSize(textSp);
        value.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        value.setGravity(Gravity.CENTER);
        value.setIncludeFontPadding(false);
        value.setLetterSpacing(-0.03f);
        value.setFontFeatureSettings("tnum");
        UiComponents.text(value);
        return value;
    }

    private LinearLayout metricSection(Context context, String label, TextView valueView) {
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(VERTICAL);
        section.setGravity(Gravity.CENTER);
        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextSize(11f);
        labelView.setGravity(Gravity.CENTER);
        labelView.setIncludeFontPadding(false);
        UiComponents.secondary(labelView);
        section.addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams valueParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        valueParams.topMargin = UiComponents.dp(context, 7);
        section.addView(valueView, valueParams);
        return section;
    }

    /**
     * Thin vertical rule with 8 dp margins placed between the latency and jitter sections.
     */
    private View metricDivider(Context context) {
        View divider = new View(context);
        divider.setBackgroundColor(ThemePalette.border(context));
        LayoutParams params = new LayoutParams(UiComponents.dp(context, 1), UiComponents.dp(context, 30));
        params.setMarginStart(UiComponents.dp(context, 8));
        params.setMarginEnd(UiComponents.dp(context, 8));
        divider.setLayoutParams(params);
        return divider;
    }

    private void startTest() {
        // Atomic test-and-set, so a double tap on Confirm starts only one run.
        if (!running.compareAndSet(false, true)) return;
        cancelled = false;
        // New generation; any older worker or pending post now fails isCurrent and is dropped.
        int generation = ++epoch;
        // Confirm is created only in showDialog, so another run needs the dialog to be closed and
        // opened again.
        confirm.setVisibility(GONE);
        status.setText("测试中");
        setValue(downloadValue, "0.0 Mbps");
        setValue(latencyValue, "-- ms");
        setValue(jitterValue, "-- ms");
        WORKER.execute(() -> runTest(generation));
    }

    /**
     * Latency runs first, then download; the generation is checked between stages so a cancelled
     * run posts nothing further.
     */
    private void runTest(int generation) {
        try {
            averageLatency(generation);
            if (!isCurrent(generation)) return;
            postStatus(generation, "下行测速中…");
            downloadMbps(generation);
            if (!isCurrent(generation)) return;
            postStatus(generation, "测速完成");
            // Cleared only on normal completion by the current run; on cancellation cancelTest has
            // already cleared it.
            running.set(false);
        } catch (Exception exception) {
            Log.w(TAG, "Speed test failed", exception);
            // A stale run must not clear running, because a newer run may have set it in the
            // meantime.
            if (isCurrent(generation)) {
                running.set(false);
                postStatus(generation, "测速失败");
            }
        }
    }

    /**
     * Mean latency is the sum over successful samples divided by their count; jitter is the mean
     * absolute gap between consecutive successful samples. For samples 40, 50, 45 the mean is 135
     * / 3 = 45 and the jitter is (10 + 5) / 2 = 7.5.
     */
    private void averageLatency(int generation) throws Exception {
        long sum = 0L;
        int success = 0;
        long prev = -1L;
        long jitterSum = 0L;
        for (int attempt = 1; attempt <= LATENCY_MAX_ATTEMPTS && success < LATENCY_SAMPLES; attempt++) {
            // Thrown rather than returned so runTest's catch ends the run; isCurrent is already
            // false there, so no status is shown.
            if (!isCurrent(generation)) throw new IllegalStateException("cancelled");
            try {
                long sample = pingOnce();
                sum += sample;
                success++;
                // prev moves only on success, so a failed ping between two samples does not break
                // the chain of differences.
                if (prev >= 0) jitterSum += Math.abs(sample - prev);
                prev = sample;
            } catch (Exception exception) {
                if (!isCurrent(generation)) throw exception;
                // Fails fast when the first two attempts both fail; once any sample succeeds,
                // later failures are only logged until the attempts run out.
                if (success == 0 && attempt >= STAGE_ATTEMPTS) throw exception;
                Log.w(TAG, "Latency sample failed, retrying", exception);
            }
        }
        // Only a full set of 20 samples counts, which also rules out dividing by zero on the next
        // line.
        if (success < LATENCY_SAMPLES) throw new IllegalStateException("latency test failed");
        double average = (double) sum / success;
        double jitter = success > 1 ? (double) jitterSum / (success - 1) : 0.0;
        postLatency(generation, average, jitter);
    }

    /**
     * Calls libcore.Libcore.urlTest by reflection with a null BoxInstance, the ping URL and a
     * timeout; the returned number is shown as milliseconds and clamped to at least 1.
     */
    private long pingOnce() throws Exception {
        try {
            long elapsed = ((Number) Class.forName("libcore.Libcore")
                    .getMethod("urlTest", Class.forName("libcore.BoxInstance"), String.class, int.class)
                    .invoke(null, null, PING_URL, PING_TIMEOUT_MS)).longValue();
            return Math.max(1L, elapsed);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            throw cause instanceof Exception ? (Exception) cause : new IllegalStateException(cause);
        }
    }

    /**
     * Returns the rate from the first attempt that succeeds; runTest ignores the value because
     * downloadMbpsOnce has already posted it. The display is reset to 0.0 before a retry.
     */
    private double downloadMbps(int generation) throws Exception {
        Exception last = null;
        for (int attempt = 1; attempt <= STAGE_ATTEMPTS; attempt++) {
            try {
                return downloadMbpsOnce(generation);
            } catch (Exception exception) {
                last = exception;
                if (!isCurrent(generation)) throw last;
                Log.w(TAG, "Download attempt " + attempt + " failed", exception);
                if (attempt < STAGE_ATTEMPTS) {
                    postDownload(generation, 0.0);
                }
            }
        }
        // last is never null here, since every pass through the loop either returns or stores the
        // exception it caught.
        throw last;
    }

    /**
     * Requests the file again and again until the window since the first byte expires; total and
     * start carry over between requests, so the rate covers all bytes across every response.
     */
    private double downloadMbpsOnce(int generation) throws Exception {
        long start = 0L;
        long total = 0L;
        long lastReport = 0L;
        while (isCurrent(generation)) {
            if (!isCurrent(generation)) throw new IllegalStateException("cancelled");
            // The window is checked between requests too, but only once the first byte has set
            // start.
            if (start != 0L && System.nanoTime() - start >= TEST_WINDOW_NS) break;
            Exception lastChunk = null;
            long chunkBytes = 0L;
            // Each request gets up to three tries and stops after the first try that reads any
            // byte.
            for (int chunk = 1; chunk <= DOWNLOAD_CHUNK_ATTEMPTS && chunkBytes == 0L; chunk++) {
                HttpURLConnection localConnection = open(DOWNLOAD_URL, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
                boolean drained = false;
                try {
                    localConnection.setRequestMethod("GET");
                    localConnection.setRequestProperty("Accept-Encoding", "identity");
                    localConnection.setRequestProperty("Connection", "keep-alive");
                    int code = localConnection.getResponseCode();
                    // Status codes outside 200 to 399 count as a failed try.
                    if (code < 200 || code >= 400) throw new IllegalStateException("HTTP " + code);
                    int read;
                    try (InputStream input = localConnection.getInputStream()) {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        while ((read = input.read(buffer)) != -1) {
                            // Disconnecting from cancelTest also makes read throw; the catch below
                            // rethrows it because the run is no longer current.
                            if (!isCurrent(generation)) throw new IllegalStateException("cancelled");
                            long now = System.nanoTime();
                            // Timing starts at the first byte, so connection setup and the first
                            // server reply are left out of the rate.
                            if (start == 0L) start = now;
                            total += read;
                            chunkBytes += read;
                            if (now - lastReport >= REPORT_INTERVAL_NS) {
                                postDownload(generation, total, start, now);
                                lastReport = now;
                            }
                            // Leaving mid-stream means read is not -1, so the connection is
                            // disconnected instead of being kept for reuse.
                            if (now - start >= TEST_WINDOW_NS) break;
                        }
                    }
                    drained = read == -1;
                } catch (Exception exception) {
                    lastChunk = exception;
                    if (!isCurrent(generation)) throw lastChunk;
                    Log.w(TAG, "Download chunk attempt " + chunk + " failed", exception);
                } finally {
                    // A fully read response keeps its connection open for reuse
                    if (drained) release(localConnection);
                    else clear(localConnection);
                }
                // Waits 300 ms between empty tries, but not after the last one.
                if (chunkBytes == 0L && chunk < DOWNLOAD_CHUNK_ATTEMPTS) {
                    Thread.sleep(300);
                }
            }
            // If all three tries were empty, the stage fails only when nothing was received at
            // all; otherwise it stops and reports what it measured.
            if (chunkBytes == 0L) {
                if (total <= 0L) {
                    if (lastChunk != null) throw lastChunk;
                    throw new IllegalStateException("empty download chunk");
                }
                break;
            }
        }
        long finished = System.nanoTime();
        if (total == 0L || start == 0L || finished <= start) throw new IllegalStateException("no data");
        // The final rate spans first byte to now, so gaps between requests lower it.
        double mbps = mbps(total, start, finished);
        postDownload(generation, mbps);
        return mbps;
    }

    /**
     * Stores the connection in the shared field before any I/O, so a cancel can disconnect it even
     * during connect.
     */
    private HttpURLConnection open(String target, int connectTimeout, int readTimeout) throws Exception {
        HttpURLConnection localConnection = (HttpURLConnection) new URL(target).openConnection();
        localConnection.setConnectTimeout(connectTimeout);
        localConnection.setReadTimeout(readTimeout);
        localConnection.setUseCaches(false);
        localConnection.setInstanceFollowRedirects(true);
        localConnection.setRequestProperty("Cache-Control", "no-cache");
        localConnection.setRequestProperty("User-Agent", "JiajiaBox-SpeedTest/1.0");
        connection = localConnection;
        return localConnection;
    }

    /**
     * Disconnects the socket and forgets it only if the shared field still refers to it.
     */
    private void clear(HttpURLConnection current) {
        if (connection == current) connection = null;
        current.disconnect();
    }

    /**
     * Drops the reference without disconnecting, leaving the drained connection available for
     * reuse.
     */
    private void release(HttpURLConnection current) {
        if (connection == current) connection = null;
    }

    /**
     * A run is live only if no cancel happened, its generation still matches, and its dialog is
     * still showing.
     */
    private boolean isCurrent(int generation) {
        if (!cancelled && generation == epoch) {
            Dialog current = dialog;
            return current != null && current.isShowing();
        }
        return false;
    }

    /**
     * The check is repeated when the posted task runs, because a cancel may come between posting
     * and running.
     */
    private void postStatus(int generation, String value) {
        main.post(() -> {
            if (isCurrent(generation) && status != null) status.setText(value);
        });
    }

    private void postLatency(int generation, double avg, double jitter) {
        main.post(() -> {
            if (isCurrent(generation)) {
                if (latencyValue != null) setValue(latencyValue, Math.round(avg) + " ms");
                if (jitterValue != null) setValue(jitterValue, Math.round(jitter) + " ms");
            }
        });
    }

    private void postDownload(int generation, long bytes, long first, long latest) {
        postDownload(generation, mbps(bytes, first, latest));
    }

    private void postDownload(int generation, double mbps) {
        main.post(() -> {
            if (isCurrent(generation) && downloadValue != null) {
                setValue(downloadValue, formatMbps(mbps));
            }
        });
    }

    /**
     * Locale.US keeps the decimal point a dot; negative input shows as 0.0.
     */
    private static String formatMbps(double mbps) {
        return String.format(Locale.US, "%.1f Mbps", Math.max(0.0, mbps));
    }

    /**
     * Finds the first letter and shrinks from there to the end; for "12.3 Mbps" that is index 5,
     * so "Mbps" is drawn at 62 percent size, and text without letters stays unchanged.
     */
    private static void setValue(TextView view, String value) {
        SpannableString text = new SpannableString(value);
        // English unit: smaller span from first letter to end of string
        int unitStart = -1;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isLetter(value.charAt(i))) {
                unitStart = i;
                break;
            }
        }
        if (unitStart >= 0) {
            text.setSpan(
                    new RelativeSizeSpan(0.62f),
                    unitStart,
                    value.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        view.setText(text);
    }

    private void closeDialog() {
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Stops the test and then dismisses the dialog; the dismiss listener calls cancelTest again,
     * which only raises the generation once more.
     */
    public void cancel() {
        cancelTest();
        closeDialog();
    }

    /**
     * The flags are set before disconnecting, so when the blocked read fails the worker already
     * sees a stale run and posts nothing.
     */
    private void cancelTest() {
        cancelled = true;
        epoch++;
        running.set(false);
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A card leaving its window ends any running test and closes its dialog.
        cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Bytes times 8 over nanoseconds gives gigabits per second, and multiplying by 1000 gives
     * Mbps; 12,500,000 bytes in 1,000,000,000 ns is 100,000,000 / 1e9 × 1000 = 100 Mbps. A start
     * of 0 means no byte was timed yet and yields 0.
     */
    private static double mbps(long bytes, long start, long finish) {
        if (bytes <= 0L || start <= 0L || finish <= start) return 0.0;
        return bytes * 8.0 / (finish - start) * 1000.0;
    }
}
