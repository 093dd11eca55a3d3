// Stand-in for the native core library libcore, which no package registry serves.
package libcore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One running core, made from a config JSON. It serves the config's mixed inbound (SOCKS5, HTTP
 * CONNECT and plain HTTP proxy) on 127.0.0.1 and forwards every connection directly, counting
 * its bytes; it serves the config's clash_api controller with GET /connections and
 * GET /globe-egress. Routing, DNS and the outbounds of the config are not evaluated.
 */
public final class BoxInstance implements Closeable {

    private final int mixedPort;
    private final String controller;
    private final String secret;
    private final String directTag;
    private final ExecutorService threads = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "box-instance");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final AtomicLong upload = new AtomicLong();
    private final AtomicLong download = new AtomicLong();
    private ServerSocket inbound;
    private ServerSocket api;
    private volatile boolean closed;

    public BoxInstance(String config) throws Exception {
        JSONObject root = new JSONObject(config);
        int port = 0;
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject item = inbounds.optJSONObject(i);
            // Only the listen_port of the last mixed inbound is kept, and inbounds of other types
            // are skipped, whereas sing-box starts every inbound the config lists.
            if (item != null && "mixed".equals(item.optString("type"))) port = item.optInt("listen_port");
        }
        mixedPort = port;
        JSONObject experimental = root.optJSONObject("experimental");
        JSONObject clashApi = experimental == null ? null : experimental.optJSONObject("clash_api");
        controller = clashApi == null ? "" : clashApi.optString("external_controller");
        secret = clashApi == null ? "" : clashApi.optString("secret");
        String direct = "direct";
        JSONArray outbounds = root.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject item = outbounds.optJSONObject(i);
            if (item != null && "direct".equals(item.optString("type"))) {
                direct = item.optString("tag", direct);
                if ("direct".equals(direct)) break;
            }
        }
        directTag = direct;
    }

    /** Binds the mixed inbound and the controller and starts serving them. */
    public synchronized void start() throws IOException {
        try {
            if (mixedPort > 0) {
                inbound = listen("127.0.0.1", mixedPort);
                accept(inbound, this::proxy);
            }
            if (!controller.isEmpty()) {
                int colon = controller.lastIndexOf(':');
                String host = controller.substring(0, colon).replace("[", "").replace("]", "");
                api = listen(host.isEmpty() ? "127.0.0.1" : host, Integer.parseInt(controller.substring(colon + 1)));
                accept(api, this::controller);
            }
        } catch (IOException | RuntimeException error) {
            close();
            throw error;
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        quietly(inbound);
        quietly(api);
        for (Connection connection : connections.values()) {
            quietly(connection.client);
            quietly(connection.remote);
        }
        connections.clear();
        threads.shutdownNow();
    }

    /** Bytes sent from local clients out through the core since it was made. */
    public long getUploadTotal() {
        return upload.get();
    }

    /** Bytes received for local clients through the core since it was made. */
    public long getDownloadTotal() {
        return download.get();
    }

    int mixedPort() {
        return mixedPort;
    }

    private static ServerSocket listen(String host, int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(host), port), 128);
        return socket;
    }

    private interface Handler {
        void handle(Socket socket) throws Exception;
    }

    private void accept(ServerSocket server, Handler handler) {
        threads.execute(() -> {
            while (!closed) {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (IOException stopped) {
                    return;
                }
                threads.execute(() -> {
                    try {
                        handler.handle(socket);
                    } catch (Exception ignored) {
                    } finally {
                        quietly(socket);
                    }
                });
            }
        });
    }

    // Mixed inbound

    private static final class Connection {
        final String id = UUID.randomUUID().toString();
        final String start;
        final Socket client;
        final String type;
        final AtomicLong upload = new AtomicLong();
        final AtomicLong download = new AtomicLong();
        volatile Socket remote;
        String host = "";
        String destination = "";
        int port;

        Connection(Socket client, String type) {
            this.client = client;
            this.type = type;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            start = format.format(new Date());
        }
    }

    private void proxy(Socket client) throws Exception {
        client.setSoTimeout(30_000);
        InputStream in = new BufferedInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        in.mark(1);
        int first = in.read();
        in.reset();
        // A first byte of 4 is passed to the HTTP path, so SOCKS4 and SOCKS4a clients are not
        // served here, unlike sing-box's mixed inbound, which detects and accepts them.
        if (first == 5) socks(client, in, out);
        else if (first >= 0) http(client, in, out);
    }

    private void socks(Socket client, InputStream in, OutputStream out) throws Exception {
        in.read();
        readFully(in, in.read());
        // The no-authentication method is chosen whatever methods the client offered, and users
        // set on the inbound are never checked, unlike sing-box, which enforces configured users.
        out.write(new byte[]{5, 0}); // no authentication
        byte[] head = readFully(in, 4);
        String host;
        if (head[3] == 1) host = InetAddress.getByAddress(readFully(in, 4)).getHostAddress();
        else if (head[3] == 4) host = InetAddress.getByAddress(readFully(in, 16)).getHostAddress();
        else if (head[3] == 3) host = new String(readFully(in, in.read()), StandardCharsets.US_ASCII);
        else throw new IOException("SOCKS address type " + head[3]);
        byte[] portBytes = readFully(in, 2);
        int port = ((portBytes[0] & 0xff) << 8) | (portBytes[1] & 0xff);
        // UDP ASSOCIATE and BIND both get reply code 7 (command not supported) here, while
        // sing-box's mixed inbound does serve UDP ASSOCIATE.
        if (head[1] != 1) { // only CONNECT
            out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
            return;
        }
        Connection connection = new Connection(client, "socks5");
        try {
            connect(connection, host, port);
        } catch (IOException failed) {
            out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
            return;
        }
        out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        relay(connection, in, out, null);
    }

    private void http(Socket client, InputStream in, OutputStream out) throws Exception {
        String[] lines = readHeader(in).split("\r\n");
        String[] request = lines[0].split(" ");
        if (request.length != 3) throw new IOException("Bad request line");
        Connection connection = new Connection(client, "http");
        if ("CONNECT".equalsIgnoreCase(request[0])) {
            int colon = request[1].lastIndexOf(':');
            String host = request[1].substring(0, colon).replace("[", "").replace("]", "");
            try {
                connect(connection, host, Integer.parseInt(request[1].substring(colon + 1)));
            } catch (IOException failed) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            relay(connection, in, out, null);
            return;
        }
        URI target = new URI(request[1]);
        if (!"http".equalsIgnoreCase(target.getScheme()) || target.getHost() == null) {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        // The request goes on in origin form, one request per connection.
        StringBuilder forward = new StringBuilder()
                .append(request[0]).append(' ')
                .append(target.getRawPath() == null || target.getRawPath().isEmpty() ? "/" : target.getRawPath())
                .append(target.getRawQuery() == null ? "" : "?" + target.getRawQuery())
                .append(' ').append(request[2]).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            String name = lines[i].contains(":") ? lines[i].substring(0, lines[i].indexOf(':')).trim().toLowerCase(Locale.ROOT) : "";
            if (name.startsWith("proxy-") || name.equals("connection") || name.equals("keep-alive")) continue;
            forward.append(lines[i]).append("\r\n");
        }
        forward.append("Connection: close\r\n\r\n");
        String host = target.getHost().replace("[", "").replace("]", "");
        try {
            connect(connection, host, target.getPort() < 0 ? 80 : target.getPort());
        } catch (IOException failed) {
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        relay(connection, in, out, forward.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private void connect(Connection connection, String host, int port) throws IOException {
        Socket remote = new Socket();
        try {
            remote.connect(new InetSocketAddress(host, port), 10_000);
        } catch (IOException failed) {
            quietly(remote);
            throw failed;
        }
        String address = remote.getInetAddress().getHostAddress();
        connection.host = address.equals(host) ? "" : host;
        connection.destination = address;
        connection.port = port;
        connection.remote = remote;
    }

    /** Copies both ways until both sides end; head is sent to the remote first. */
    private void relay(Connection connection, InputStream in, OutputStream out, byte[] head) throws Exception {
        Socket client = connection.client;
        Socket remote = connection.remote;
        client.setSoTimeout(0);
        connections.put(connection.id, connection);
        try {
            OutputStream remoteOut = remote.getOutputStream();
            if (head != null) {
                remoteOut.write(head);
                count(connection.upload, upload, head.length);
            }
            Future<?> outgoing = threads.submit(() -> {
                try {
                    copy(in, remoteOut, connection.upload, upload);
                    remote.shutdownOutput();
                } catch (IOException broken) {
                    quietly(remote);
                    quietly(client);
                }
            });
            try {
                copy(remote.getInputStream(), out, connection.download, download);
                client.shutdownOutput();
            } catch (IOException broken) {
                quietly(remote);
                quietly(client);
            }
            outgoing.get();
        } finally {
            connections.remove(connection.id);
            quietly(remote);
        }
    }

    private static void copy(InputStream in, OutputStream out, AtomicLong connection, AtomicLong total)
            throws IOException {
        byte[] buffer = new byte[16 * 1024];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
            out.flush();
            count(connection, total, read);
        }
    }

    private static void count(AtomicLong connection, AtomicLong total, long bytes) {
        connection.addAndGet(bytes);
        total.addAndGet(bytes);
    }

    // Controller

    private void controller(Socket socket) throws Exception {
        socket.setSoTimeout(10_000);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] lines = readHeader(in).split("\r\n");
        String[] request = lines[0].split(" ");
        String authorization = "";
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase("Authorization"))
                authorization = lines[i].substring(colon + 1).trim();
        }
        int status = 200;
        JSONObject body;
        String path = request.length > 1 ? request[1] : "";
        if (!secret.isEmpty() && !authorization.equals("Bearer " + secret)) {
            status = 401;
            body = new JSONObject().put("message", "Unauthorized");
        } else if (request.length < 2 || !"GET".equals(request[0])) {
            status = 405;
            body = new JSONObject().put("message", "Method not allowed");
        } else if (path.equals("/connections")) {
            body = connectionsJson();
        } else if (path.startsWith("/globe-egress")) {
            body = globeEgress(path);
        } else {
            status = 404;
            body = new JSONObject().put("message", "Not found");
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private JSONObject connectionsJson() throws Exception {
        JSONArray list = new JSONArray();
        for (Connection connection : connections.values()) {
            Socket client = connection.client;
            // Every entry names the same directTag as its only chain and "final" as its rule, and
            // its network is always tcp. sing-box's clash API reports the outbound chain and the
            // rule that actually matched each connection.
            list.put(new JSONObject()
                    .put("id", connection.id)
                    .put("metadata", new JSONObject()
                            .put("network", "tcp")
                            .put("type", connection.type)
                            .put("sourceIP", client.getInetAddress().getHostAddress())
                            .put("sourcePort", String.valueOf(client.getPort()))
                            .put("destinationIP", connection.destination)
                            .put("destinationPort", String.valueOf(connection.port))
                            .put("host", connection.host))
                    .put("upload", connection.upload.get())
                    .put("download", connection.download.get())
                    .put("start", connection.start)
                    .put("chains", new JSONArray().put(directTag))
                    .put("rule", "final"));
        }
        return new JSONObject()
                .put("downloadTotal", download.get())
                .put("uploadTotal", upload.get())
                .put("connections", list);
    }

    /** Egress report from what is known locally; no address is looked up. */
    private static JSONObject globeEgress(String path) throws Exception {
        JSONObject exits = new JSONObject();
        JSONObject targets = new JSONObject();
        int query = path.indexOf('?');
        for (String pair : query < 0 ? new String[0] : path.substring(query + 1).split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            String value = URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            if (pair.startsWith("tag=")) exits.put(value, new JSONObject());
            else if (pair.startsWith("ip=")) targets.put(value, new JSONObject().put("ip", value));
        }
        return new JSONObject().put("api_version", 2).put("self", new JSONObject())
                .put("exits", exits).put("targets", targets);
    }

    // Helpers

    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int value = in.read();
            if (value < 0) throw new EOFException();
            header.write(value);
            matched = (value == '\r' && matched % 2 == 0) || (value == '\n' && matched % 2 == 1) ? matched + 1
                    : value == '\r' ? 1 : 0;
            if (header.size() > 64 * 1024) throw new IOException("Header too large");
        }
        return header.toString("ISO-8859-1").trim();
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        if (length < 0) throw new EOFException();
        byte[] data = new byte[length];
        for (int offset = 0; offset < length; ) {
            int read = in.read(data, offset, length - offset);
            if (read < 0) throw new EOFException();
            offset += read;
        }
        return data;
    }

    private static void quietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }
}
