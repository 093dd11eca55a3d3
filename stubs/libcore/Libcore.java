// Stand-in for the native core library libcore, which no package registry serves.
package libcore;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;

/** The core's static entry points: URL latency test and STUN test. */
public final class Libcore {

    private Libcore() {
    }

    /**
     * Milliseconds since start. Robolectric instruments this package (its own has the same name)
     * and then answers System.nanoTime and currentTimeMillis from its simulated clock, which stands
     * still while a socket waits; Instant.now runs inside the JDK and reads the real clock.
     */
    private static long millisSince(Instant start) {
        return Duration.between(start, Instant.now()).toMillis();
    }

    /**
     * Sends one GET to url, through instance's local mixed inbound (as SOCKS5) when an instance
     * is given, directly otherwise. Any HTTP response counts. Returns the milliseconds from the
     * start of the request to the response status, at least 1; throws on failure.
     */
    public static int urlTest(BoxInstance instance, String url, int timeout) throws Exception {
        Proxy proxy = instance == null ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", instance.mixedPort()));
        Instant start = Instant.now();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.getResponseCode();
            return (int) Math.max(1L, millisSince(start));
        } finally {
            connection.disconnect();
        }
    }

    private static final int MAGIC_COOKIE = 0x2112A442;

    /**
     * Sends a STUN binding request (RFC 5389) over UDP to server ("host", "host:port" or
     * "[v6]:port"; port 3478 by default) and reports the mapped address it answers with.
     */
    public static StunResult stunTest(String server) {
        try {
            String host = server.trim();
            int port = 3478;
            if (host.startsWith("[")) {
                int close = host.indexOf(']');
                if (close > 0 && host.startsWith(":", close + 1)) port = Integer.parseInt(host.substring(close + 2));
                host = host.substring(1, close);
            } else if (host.indexOf(':') > 0 && host.indexOf(':') == host.lastIndexOf(':')) {
                port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
                host = host.substring(0, host.indexOf(':'));
            }
            InetAddress address = InetAddress.getByName(host);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.connect(address, port);
                byte[] transaction = new byte[12];
                new SecureRandom().nextBytes(transaction);
                byte[] request = new byte[20];
                request[1] = 0x01; // Binding request, no attributes
                putInt(request, 4, MAGIC_COOKIE);
                System.arraycopy(transaction, 0, request, 8, 12);
                byte[] buffer = new byte[1500];
                // Retransmits with a doubling timeout (RFC 5389 7.2.1), five sends in all.
                int timeout = 500;
                for (int attempt = 0; attempt < 5; attempt++) {
                    Instant sent = Instant.now();
                    socket.send(new DatagramPacket(request, request.length));
                    socket.setSoTimeout(timeout);
                    try {
                        while (true) {
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            socket.receive(packet);
                            long rtt = millisSince(sent);
                            byte[] response = Arrays.copyOf(buffer, packet.getLength());
                            if (response.length < 20 || getInt(response, 4) != MAGIC_COOKIE
                                    || !Arrays.equals(Arrays.copyOfRange(response, 8, 20), transaction)) continue;
                            return report(server, address, port, socket, response, rtt);
                        }
                    } catch (SocketTimeoutException retry) {
                        timeout = Math.min(timeout * 2, 1600);
                    }
                }
                return new StunResult(false, "STUN 服务器 " + server + " 无响应");
            }
        } catch (Exception error) {
            return new StunResult(false, error.getMessage() == null ? error.toString() : error.getMessage());
        }
    }

    private static StunResult report(String server, InetAddress address, int port, DatagramSocket socket,
                                     byte[] response, long rtt) throws IOException {
        int type = ((response[0] & 0xff) << 8) | (response[1] & 0xff);
        int end = Math.min(response.length, 20 + (((response[2] & 0xff) << 8) | (response[3] & 0xff)));
        InetSocketAddress mapped = null;
        InetSocketAddress other = null;
        String error = null;
        for (int offset = 20; offset + 4 <= end; ) {
            int attribute = ((response[offset] & 0xff) << 8) | (response[offset + 1] & 0xff);
            int length = ((response[offset + 2] & 0xff) << 8) | (response[offset + 3] & 0xff);
            int value = offset + 4;
            if (value + length > end) break;
            if (attribute == 0x0020) mapped = address(response, value, true);
            else if (attribute == 0x0001 && mapped == null) mapped = address(response, value, false);
            else if (attribute == 0x802C) other = address(response, value, false);
            else if (attribute == 0x0009 && length >= 4)
                error = ((response[value + 2] & 0x7) * 100 + (response[value + 3] & 0xff)) + " "
                        + new String(response, value + 4, length - 4, "UTF-8");
            offset = value + ((length + 3) & ~3);
        }
        StringBuilder text = new StringBuilder()
                .append("STUN 服务器：").append(server).append(" (").append(address.getHostAddress())
                .append(':').append(port).append(")\n")
                .append("本机地址：").append(socket.getLocalAddress().getHostAddress()).append(':')
                .append(socket.getLocalPort()).append('\n');
        if (type != 0x0101 || mapped == null) {
            text.append("服务器拒绝绑定请求").append(error == null ? "" : "：" + error);
            return new StunResult(false, text.toString());
        }
        boolean natted = !mapped.getAddress().equals(socket.getLocalAddress());
        text.append("映射地址：").append(mapped.getAddress().getHostAddress()).append(':').append(mapped.getPort()).append('\n')
                .append("NAT：").append(natted
                        ? (mapped.getPort() == socket.getLocalPort() ? "经过 NAT（端口保持）" : "经过 NAT（端口改变）")
                        : "未经过 NAT").append('\n');
        if (other != null)
            text.append("备用地址：").append(other.getAddress().getHostAddress()).append(':').append(other.getPort()).append('\n');
        text.append("往返时延：").append(rtt).append(" ms");
        return new StunResult(true, text.toString());
    }

    /** Reads a (XOR-)MAPPED-ADDRESS style value: reserved, family, port, address. */
    private static InetSocketAddress address(byte[] data, int offset, boolean xor) throws IOException {
        int family = data[offset + 1] & 0xff;
        int port = ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
        byte[] ip = Arrays.copyOfRange(data, offset + 4, offset + 4 + (family == 2 ? 16 : 4));
        if (xor) {
            port ^= MAGIC_COOKIE >>> 16;
            // The address is XORed with the magic cookie followed by the transaction id.
            for (int i = 0; i < ip.length; i++) ip[i] ^= data[4 + i];
        }
        return new InetSocketAddress(InetAddress.getByAddress(ip), port);
    }

    private static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    private static int getInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }
}
