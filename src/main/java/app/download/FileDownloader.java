/*
 * Downloads a file over HTTP, resuming from bytes already on disk, and keeps it only if its digest
 * matches. download vets its arguments and the existing file, may ask to continue at the current
 * length, and checks the status and length headers against size. It then streams chunks while
 * polling cancel and reporting progress. Finally valid hashes the file and compares the result
 * with digest.
 */
package app.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FileDownloader {
    private FileDownloader() {}

    public static void download(URL url,
                                Proxy proxy,
                                File out,
                                long size,
                                String digest,
                                AtomicBoolean cancel,
                                Progress progress) throws Exception {
        // size must be 1..268435456 (256 MiB) and digest must match the decoded pattern.
        if (size <= 0 || size > 256L * 1024L * 1024L || !digest.matches(
                StringDecoder.decode("")
        )) throw new IOException(StringDecoder.decode(""));
        // A file longer than size cannot be a prefix of the target, so it is removed.
        if (out.length() > size && !out.delete()) throw new IOException(StringDecoder.decode(""));
        // A file of exactly size is either done, returning with no network call, or corrupt and
        // restarted from zero.
        if (out.length() == size) {
            if (valid(out, digest)) return;
            out.delete();
        }

        long offset = out.length();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            connection.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            connection.setRequestProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            if (offset > 0) {
                connection.setRequestProperty(
                        StringDecoder.decode(""),
                        StringDecoder.decode("") + offset + StringDecoder.decode("")
                );
            }

            int status = connection.getResponseCode();
            // Status 200 means a full body: offset 0 also makes the output stream truncate instead
            // of append.
            if (status == HttpURLConnection.HTTP_OK) {
                offset = 0;
            } else if (status == HttpURLConnection.HTTP_PARTIAL) {
                String range = connection.getHeaderField(StringDecoder.decode(""));
                // 206 is accepted only after asking to continue, and its header must name offset,
                // size - 1 and size, e.g. 1000, 4999 and 5000 for a 5000-byte file.
                if (offset == 0 || !(StringDecoder.decode("") + offset + StringDecoder.decode("") + (size - 1) + StringDecoder.decode("") + size)
                        .equals(range)) throw new IOException(StringDecoder.decode(""));
            } else {
                throw new IOException(StringDecoder.decode("") + status);
            }

            String length = connection.getHeaderField(StringDecoder.decode(""));
            // A missing header skips the check below, which expects exactly the missing bytes,
            // e.g. 4000 for size 5000 at offset 1000.
            long remaining = length == null ? -1 : Long.parseLong(length);
            if (remaining >= 0 && remaining != size - offset) {
                throw new IOException(StringDecoder.decode(""));
            }

            progress.update(offset, size);
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(out, offset > 0)) {
                byte[] buffer = new byte[65536];
                while (true) {
                    // Cancellation is checked before every read
                    if (cancel.get()) throw new Cancelled();
                    int read = input.read(buffer);
                    if (read < 0) break;
                    // Rejects a chunk that would grow the file past size before it is written.
                    if (read > size - offset) throw new IOException(StringDecoder.decode(""));
                    output.write(buffer, 0, read);
                    offset += read;
                    progress.update(offset, size);
                }
            }
            // An early end of stream leaves the partial file on disk for a later resume.
            if (offset != size) throw new IOException(StringDecoder.decode(""));
            // A full but mismatching file is deleted so the next call starts over.
            if (!valid(out, digest)) {
                out.delete();
                throw new IOException(StringDecoder.decode(""));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * True only when target is strictly greater; equal values give false.
     */
    public static boolean newer(long current, long target) {
        return target > current;
    }

    public static boolean valid(File file, String digest) throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance(StringDecoder.decode(""));
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) messageDigest.update(buffer, 0, read);
        }
        StringBuilder builder = new StringBuilder();
        // Each byte is formatted as its unsigned value (b & 255) with the decoded pattern, and the
        // joined text must equal digest exactly, case included.
        for (byte b : messageDigest.digest()) builder.append(
                String.format(
                        Locale.ROOT,
                        StringDecoder.decode(""),
                        b & 255
                )
        );
        return builder.toString().equals(digest);
    }

    public interface Progress {
        void update(long done, long total);
    }

    /**
     * Extends IOException, so callers must test for this type to tell cancellation from failure.
     */
    public static final class Cancelled extends IOException {
        Cancelled() {
            super(StringDecoder.decode(""));
        }
    }
}
