/*
 * Downloads a subscription body over HTTP or HTTPS and returns it as an HTTPResponse held in
 * memory. execute reads the route and TLS settings from DataStore. When the service reports
 * connected, it uses a SOCKS proxy on loopback at the mixed port; otherwise it connects directly.
 * It wraps any failure in one IOException whose message names the route and a short cause. fetch
 * follows redirects itself, limits each hop's timeouts by one overall deadline, drops Basic
 * credentials when a redirect changes origin, and caps the body. Protocols limits every TLS socket
 * to the chosen versions. Response serves the buffered bytes and the first value of each header.
 */
package io.nekohasekai.sagernet.ui;

import android.util.Base64;

import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.database.SubscriptionBean;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import libcore.HTTPRequest;
import libcore.HTTPResponse;
import libcore.StringBox;

/** 订阅下载：单次响应体最多 64 MiB。 */
public final class SubscriptionDownload {

    /**
     * The cap applies to decompressed bytes, because the check runs on what the gzip stream yields
     * rather than on bytes read from the network.
     */
    private static final int MAX_BYTES = 64 * 1024 * 1024;

    private SubscriptionDownload() {}

    /**
     * Sent only when the subscription has no custom user agent, or only a blank one.
     */
    private static final String DEFAULT_UA = "JiajiaBox/Android/0.0.5";

    /** 单次连接 10 秒、读取 15 秒，整次下载（含重定向）最多 30 秒。 */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private static final int READ_TIMEOUT_MS = 15000;

    /**
     * Overall budget of 30 s, compared against System.nanoTime; each hop's connect and read
     * timeouts are clipped to whatever remains of it.
     */
    private static final long OVERALL_TIMEOUT_NANOS = 30_000_000_000L;

    /**
     * The loop makes at most MAX_REDIRECTS + 1 requests: the original one plus up to 10 followed
     * redirects.
     */
    private static final int MAX_REDIRECTS = 10;

    /**
     * TLS 1.3-only mode is chosen only when the app TLS version setting equals "1.3" exactly; any
     * other value also allows TLS 1.2.
     */
    public static HTTPResponse execute(HTTPRequest request, SubscriptionBean bean)
            throws Exception {
        DataStore dataStore = DataStore.INSTANCE;
        // A null service state counts as not connected, so the download goes direct.
        var vpnConnected =
                dataStore.getServiceState() != null
                        && dataStore.getServiceState().getConnected();
        var proxy =
                vpnConnected
                        ? new Proxy(
                                Proxy.Type.SOCKS,
                                new InetSocketAddress(
                                        "127.0.0.1", dataStore.getMixedPort()))
                        : Proxy.NO_PROXY;
        try {
            return fetch(
                    bean,
                    dataStore.getAllowInsecureOnRequest(),
                    "1.3".equals(dataStore.getAppTLSVersion()),
                    proxy);
        } catch (Exception e) {
            // Every exception is wrapped once, including ones that are already IOExceptions, and
            // the original stays as the cause; the prefix tells the user whether the proxied or
            // the direct attempt failed.
            throw new IOException(
                    (vpnConnected ? "代理更新订阅失败：" : "直连更新订阅失败：") + describe(e), e);
        }
    }

    /**
     * Three exception families, subclasses included, get fixed messages. Anything else uses its
     * own message, or the simple class name when the message is null; for example, an
     * IllegalArgumentException without a message yields "IllegalArgumentException".
     */
    private static String describe(Exception e) {
        if (e instanceof java.net.UnknownHostException) {
            return "域名解析失败";
        }
        if (e instanceof java.net.SocketTimeoutException) {
            return "网络连接或读取超时";
        }
        if (e instanceof javax.net.ssl.SSLException) {
            return "TLS 或证书验证失败";
        }
        var message = e.getMessage();
        return message == null ? e.getClass().getSimpleName() : message;
    }

    /** 不经代理直接下载订阅。 */
    static HTTPResponse direct(SubscriptionBean bean, boolean allowInsecure, boolean tls13)
            throws Exception {
        // Same download without a proxy; the caller passes the TLS flags instead of having them
        // read from DataStore.
        return fetch(bean, allowInsecure, tls13, Proxy.NO_PROXY);
    }

    /**
     * Each loop pass is one hop. A 200 response is read fully and returned, a redirect moves url
     * on to the next pass, and any other status throws "HTTP <code>".
     */
    private static HTTPResponse fetch(
            SubscriptionBean bean, boolean allowInsecure, boolean tls13, Proxy proxy)
            throws Exception {
        var url = new URL(bean.link);
        var userAgent = bean.customUserAgent;
        // A blank custom agent is treated as absent, so the default agent is sent rather than an
        // empty header.
        if (userAgent != null && userAgent.trim().isEmpty()) {
            userAgent = null;
        }
        // One wrapped factory serves every hop of this download. With allowInsecure it wraps a
        // context that accepts any certificate; otherwise it wraps the platform default.
        var socketFactory = new Protocols(socketFactory(allowInsecure), tls13);
        // Credentials come only from the user info of the original link; user info in redirect
        // targets is never read.
        var authorization = basicAuth(url);
        var deadlineNanos = System.nanoTime() + OVERALL_TIMEOUT_NANOS;
        for (var redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            // The scheme is checked on every hop, so a redirect to a non-HTTP scheme fails here
            // instead of being opened.
            if (!"http".equalsIgnoreCase(url.getProtocol())
                    && !"https".equalsIgnoreCase(url.getProtocol()))
                throw new java.io.IOException("订阅地址必须是 HTTP 或 HTTPS");
            // Kept so the redirect target can be compared with the URL that produced it.
            var sourceOrigin = url;
            var connection = (HttpURLConnection) url.openConnection(proxy);
            try {
                // remaining() throws SocketTimeoutException once the deadline has passed or the
                // thread is interrupted, so no hop starts after the budget is spent. With 4 s
                // left, the connect timeout becomes 4 s instead of 10 s.
                connection.setConnectTimeout(Math.min(CONNECT_TIMEOUT_MS, remaining(deadlineNanos)));
                connection.setReadTimeout(Math.min(READ_TIMEOUT_MS, remaining(deadlineNanos)));
                connection.setUseCaches(false);
                // Redirects are followed by the loop, so the scheme and credentials can be checked
                // on each hop.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", userAgent != null ? userAgent : DEFAULT_UA);
                // The body is decompressed below, but only when the response reports gzip content
                // encoding.
                connection.setRequestProperty("Accept-Encoding", "gzip");
                if (authorization != null) connection.setRequestProperty("Authorization", authorization);
                if (connection instanceof HttpsURLConnection https) {
                    https.setSSLSocketFactory(socketFactory);
                    // Together with the trust-all factory, this makes any certificate and any host
                    // name acceptable.
                    if (allowInsecure) https.setHostnameVerifier((host, session) -> true);
                }
                // This call sends the request and blocks until the status line arrives.
                var statusCode = connection.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_MOVED_PERM
                        || statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || statusCode == HttpURLConnection.HTTP_SEE_OTHER
                        || statusCode == 307
                        || statusCode == 308) {
                    // A relative Location is resolved against the current URL, taking its scheme,
                    // host and port.
                    var location = connection.getHeaderField("Location");
                    if (location == null || location.isEmpty())
                        throw new java.io.IOException("HTTP " + statusCode + "：重定向缺少地址");
                    // Checked before following the redirect, so the redirect that would need an
                    // eleventh follow fails here with a specific message.
                    if (redirect == MAX_REDIRECTS) throw new java.io.IOException("订阅重定向次数过多");
                    url = new URL(url, location);
                    // Once cleared, authorization stays null for the rest of the chain, even if a
                    // later hop returns to the original origin.
                    if (!sameOrigin(sourceOrigin, url)) authorization = null;
                    continue;
                }
                if (statusCode != HttpURLConnection.HTTP_OK)
                    throw new java.io.IOException("HTTP " + statusCode);
                // A case-insensitive map lets getHeader("content-type") find "Content-Type". Only
                // each header's first value is kept, and the null key that HttpURLConnection uses
                // for the status line is skipped.
                var headers =
                        new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                for (var entry : connection.getHeaderFields().entrySet()) {
                    if (entry.getKey() != null
                            && entry.getValue() != null
                            && !entry.getValue().isEmpty())
                        headers.put(entry.getKey(), entry.getValue().get(0));
                }
                try (var networkInput = connection.getInputStream();
                        var input =
                                "gzip".equalsIgnoreCase(connection.getContentEncoding())
                                        ? new java.util.zip.GZIPInputStream(networkInput)
                                        : networkInput;
                        var output = new java.io.ByteArrayOutputStream()) {
                    var buffer = new byte[16 * 1024];
                    for (; ; ) {
                        // The read timeout is reset before every read, so a slow trickle of data
                        // cannot outlast the overall deadline; each read waits at most min(15 s,
                        // time left).
                        connection.setReadTimeout(Math.min(READ_TIMEOUT_MS, remaining(deadlineNanos)));
                        var read = input.read(buffer);
                        if (read < 0) break;
                        // Written as a subtraction so it cannot overflow. With 67,108,854 bytes
                        // buffered, 10 bytes are left, so an 11-byte read throws.
                        if (read > MAX_BYTES - output.size())
                            throw new java.io.IOException("订阅内容超过 64 MiB");
                        output.write(buffer, 0, read);
                    }
                    // The headers are those of the final 200 hop only.
                    return new Response(output.toByteArray(), headers);
                }
            } finally {
                // Runs on every hop, including redirect hops before the next pass and after the
                // body has been read.
                connection.disconnect();
            }
        }
        throw new java.io.IOException("订阅重定向次数过多");
    }

    /**
     * Converts the remaining nanoseconds to whole milliseconds with a floor of 1, because a
     * timeout of 0 would mean waiting forever; for example, 999,999 ns left gives 1 ms rather than
     * 0.
     */
    private static int remaining(long deadlineNanos) throws java.net.SocketTimeoutException {
        var remaining = deadlineNanos - System.nanoTime();
        if (remaining <= 0 || Thread.currentThread().isInterrupted())
            throw new java.net.SocketTimeoutException("订阅下载超时或已中断");
        return (int) Math.max(1, remaining / 1_000_000L);
    }

    /**
     * An origin is scheme, host and effective port, so a URL with an explicit port 80 matches the
     * same http URL without one.
     */
    private static boolean sameOrigin(URL left, URL right) {
        return left.getProtocol().equalsIgnoreCase(right.getProtocol())
                && left.getHost().equalsIgnoreCase(right.getHost())
                && port(left) == port(right);
    }

    private static int port(URL url) {
        return url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
    }

    /**
     * '+' is escaped before percent-decoding so that URLDecoder keeps it as a literal plus instead
     * of turning it into a space; "user:p+w%40" becomes "user:p+w@". NO_WRAP keeps the header
     * value on one line.
     */
    private static String basicAuth(URL url) throws Exception {
        if (url.getUserInfo() == null) return null;
        var credentials =
                java.net.URLDecoder.decode(url.getUserInfo().replace("+", "%2B"), "UTF-8");
        return "Basic "
                + Base64.encodeToString(
                        credentials.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                        Base64.NO_WRAP);
    }

    /**
     * With allowInsecure, the trust manager accepts every chain without checks, and a TLS context
     * is built on it with default key managers and randomness.
     */
    private static javax.net.ssl.SSLSocketFactory socketFactory(boolean allowInsecure)
            throws java.security.GeneralSecurityException {
        if (!allowInsecure) return HttpsURLConnection.getDefaultSSLSocketFactory();
        var trustAll =
                new javax.net.ssl.X509TrustManager() {
                    @Override
                    public void checkClientTrusted(
                            java.security.cert.X509Certificate[] chain, String authentication) {}

                    @Override
                    public void checkServerTrusted(
                            java.security.cert.X509Certificate[] chain, String authentication) {}

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new java.security.cert.X509Certificate[0];
                    }
                };
        var context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(null, new javax.net.ssl.TrustManager[] {trustAll}, null);
        return context.getSocketFactory();
    }

    /** 只启用所选的 TLS 协议版本。 */
    private static final class Protocols extends javax.net.ssl.SSLSocketFactory {
        /**
         * Creates every socket; each create call passes its result through configure before
         * returning it.
         */
        private final javax.net.ssl.SSLSocketFactory delegate;
        private final boolean tls13;

        Protocols(javax.net.ssl.SSLSocketFactory delegate, boolean tls13) {
            this.delegate = delegate;
            this.tls13 = tls13;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public java.net.Socket createSocket() throws java.io.IOException {
            return configure(delegate.createSocket());
        }

        @Override
        public java.net.Socket createSocket(
                java.net.Socket socket, String host, int port, boolean autoClose)
                throws java.io.IOException {
            return configure(delegate.createSocket(socket, host, port, autoClose));
        }

        @Override
        public java.net.Socket createSocket(String host, int port) throws java.io.IOException {
            return configure(delegate.createSocket(host, port));
        }

        @Override
        public java.net.Socket createSocket(String host, int port, java.net.InetAddress localHost, int localPort)
                throws java.io.IOException {
            return configure(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public java.net.Socket createSocket(java.net.InetAddress host, int port)
                throws java.io.IOException {
            return configure(delegate.createSocket(host, port));
        }

        @Override
        public java.net.Socket createSocket(
                java.net.InetAddress address, int port, java.net.InetAddress localAddress, int localPort)
                throws java.io.IOException {
            return configure(delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Enables TLSv1.3 whenever the socket supports it, and TLSv1.2 only when tls13 is off; no
         * older version is ever enabled. If nothing remains, for example TLS 1.3 only on a system
         * without it, the socket is closed and an SSLException is thrown, which describe reports
         * as a TLS failure. Sockets that are not SSLSockets pass through unchanged.
         */
        private java.net.Socket configure(java.net.Socket socket) throws java.io.IOException {
            if (socket instanceof javax.net.ssl.SSLSocket sslSocket) {
                java.util.List<String> enabled = new java.util.ArrayList<>();
                for (var protocol : sslSocket.getSupportedProtocols()) {
                    if ("TLSv1.3".equals(protocol) || (!tls13 && "TLSv1.2".equals(protocol)))
                        enabled.add(protocol);
                }
                if (enabled.isEmpty()) {
                    socket.close();
                    throw new javax.net.ssl.SSLException("当前系统不支持所选 TLS 版本");
                }
                sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
            }
            return socket;
        }
    }

    /** 已完整读入内存的订阅响应。 */
    private static final class Response implements HTTPResponse {
        /**
         * getContent and writeTo use this array as it is, without copying it.
         */
        private final byte[] content;
        private final java.util.Map<String, String> headers;

        Response(byte[] content, java.util.Map<String, String> headers) {
            this.content = content;
            this.headers = headers;
        }

        /**
         * A null header becomes an empty string, so a missing header yields an empty StringBox
         * rather than null.
         */
        private static StringBox box(String value) {
            var result = new StringBox();
            result.setValue(value == null ? "" : value);
            return result;
        }

        @Override
        public byte[] getContent() {
            return content;
        }

        @Override
        public StringBox getContentString() {
            // Always decodes as UTF-8, whatever charset the response headers declare.
            return box(new String(content, java.nio.charset.StandardCharsets.UTF_8));
        }

        @Override
        public StringBox getHeader(String name) {
            return box(headers.get(name));
        }

        @Override
        public void writeTo(String path) throws java.io.IOException {
            // Creates or overwrites the file at path with the whole body.
            try (var output = new java.io.FileOutputStream(path)) {
                output.write(content);
            }
        }
    }
}
