/*
 * Recognizes trojan-go, mieru and nowhere/newhere share links, parses each with java.net.URI into
 * a JSON outbound configuration string, and appends a reflectively created bean holding that JSON
 * to the caller's list. add picks a parser by scheme prefix. Each parser checks host, port and
 * user info, overlays query parameters on its defaults, builds the JSON and passes it to addBean,
 * which names the bean from the link fragment or the host. Every parser catches all exceptions and
 * returns false, so a malformed link or a missing bean class leaves the list unchanged.
 */
package io.nekohasekai.sagernet.ui;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public final class NowhereImport {
    /**
     * Prefix matching is case-sensitive and happens outside any try block, so a null link throws
     * here; any other scheme returns false without touching the list.
     */
    public static boolean add(String link, ArrayList<Object> out) {
        if (link.startsWith("trojan-go://")) {
            return addTrojanGo(link, out);
        }
        if (link.startsWith("mieru://")) {
            return addMieru(link, out);
        }
        if (!link.startsWith("nowhere://") && !link.startsWith("newhere://")) {
            return false;
        }
        return addNowhere(link, out);
    }

    private static boolean addNowhere(String link, ArrayList<Object> out) {
        try {
            var uri = new URI(link);
            var host = uri.getHost();
            // The raw user info is the password, not percent-decoded, and it must be exactly 32
            // lowercase hex characters, so an escaped or uppercase value is rejected.
            var password = uri.getRawUserInfo();
            var port = uri.getPort();
            // getPort returns -1 when the link has no port, so a link without an explicit port
            // fails this check.
            if (host == null || port < 1 || port > 65535 || password == null
                || !password.matches("[0-9a-f]{32}")) {
                return false;
            }
            var query = uri.getRawQuery();
            var network = "tcp";
            var morph = true;
            // Only the first net and morph entries are checked and used; later duplicates are
            // skipped unread, so "net=udp&net=x" gives udp, while an invalid first value rejects
            // the whole link.
            var networkSeen = false;
            var morphSeen = false;
            if (query != null) {
                for (var entry : query.split("&")) {
                    // The limit of 2 keeps any further '=' inside the value; an entry with no '='
                    // gets an empty value, which fails the net and morph checks.
                    var values = entry.split("=", 2);
                    var name = URLDecoder.decode(values[0], "UTF-8");
                    var value = URLDecoder.decode(values.length == 2 ? values[1] : "", "UTF-8");
                    if (name.equals("net") && !networkSeen) {
                        if (!value.equals("tcp") && !value.equals("udp")) return false;
                        network = value;
                        networkSeen = true;
                    }
                    if (name.equals("morph") && !morphSeen) {
                        if (!value.equals("0") && !value.equals("1")) return false;
                        morph = value.equals("1");
                        morphSeen = true;
                    }
                }
            }
            var json = new JSONObject();
            json.put("type", "nowhere");
            json.put("server", host);
            json.put("server_port", port);
            json.put("password", password);
            json.put("net", network);
            json.put("morph", morph);
            // TLS is always enabled with the link host as server name; no query parameter changes
            // it.
            var tls = new JSONObject();
            tls.put("enabled", true);
            tls.put("server_name", host);
            json.put("tls", tls);
            return addBean(json.toString(), uri, host, out);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean addMieru(String link, ArrayList<Object> out) {
        try {
            var uri = new URI(link);
            var host = uri.getHost();
            var port = uri.getPort();
            var user = uri.getRawUserInfo();
            if (host == null || port < 1 || port > 65535 || user == null || user.isEmpty()) {
                return false;
            }
            // The split is at the first colon, so "alice:p:w" gives user alice and password "p:w";
            // without a colon the password is empty unless the query supplies one.
            var separator = user.indexOf(':');
            var authUser = separator >= 0 ? user.substring(0, separator) : user;
            var authPassword = separator >= 0 ? user.substring(separator + 1) : "";
            // '+' becomes %2B before decoding so a literal plus survives instead of turning into a
            // space.
            var username = URLDecoder.decode(authUser.replace("+", "%2B"), "UTF-8");
            var password = URLDecoder.decode(authPassword.replace("+", "%2B"), "UTF-8");
            var protocol = "TCP";
            var multiplexing = "";
            var handshake = "";
            var mtu = "1400";
            var query = uri.getRawQuery();
            if (query != null) {
                for (var entry : query.split("&")) {
                    var values = entry.split("=", 2);
                    var name = URLDecoder.decode(values[0], "UTF-8");
                    var value = URLDecoder.decode(values.length == 2 ? values[1] : "", "UTF-8");
                    // Later duplicates overwrite earlier ones. An empty protocol or mtu keeps the
                    // default, while an empty multiplexing or handshake is stored and then left
                    // out of the JSON.
                    if (name.equals("protocol") && !value.isEmpty()) {
                        protocol = value;
                    } else if (name.equals("multiplexing")) {
                        multiplexing = value;
                    } else if (name.equals("handshake") || name.equals("handshake_mode")) {
                        handshake = value;
                    } else if (name.equals("mtu") && !value.isEmpty()) {
                        mtu = value;
                    } else if (name.equals("password")) {
                        password = value;
                    }
                }
            }
            // Rejects the link when neither the user info nor the query leaves a non-empty
            // password.
            if (password.isEmpty()) return false;
            var json = new JSONObject();
            json.put("type", "mieru");
            json.put("server", host);
            json.put("server_port", port);
            json.put("username", username);
            json.put("password", password);
            json.put("protocol", protocol);
            // A non-numeric mtu throws NumberFormatException, caught below as false; the number's
            // range is not checked.
            json.put("mtu", Integer.parseInt(mtu));
            if (!multiplexing.isEmpty()) json.put("multiplexing", multiplexing);
            if (!handshake.isEmpty()) json.put("handshake_mode", handshake);
            return addBean(json.toString(), uri, host, out);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean addTrojanGo(String link, ArrayList<Object> out) {
        try {
            var uri = new URI(link);
            var host = uri.getHost();
            var password = uri.getRawUserInfo();
            var port = uri.getPort();
            if (host == null || port < 1 || port > 65535 || password == null || password.isEmpty()) {
                return false;
            }
            // Unlike the nowhere password, this password is percent-decoded; a literal '+' stays.
            password = URLDecoder.decode(password.replace("+", "%2B"), "UTF-8");
            var query = uri.getRawQuery();
            var network = "tcp";
            var sni = "";
            var hostName = "";
            var path = "";
            var serviceName = "";
            var insecure = false;
            if (query != null) {
                for (var entry : query.split("&")) {
                    var values = entry.split("=", 2);
                    var name = URLDecoder.decode(values[0], "UTF-8");
                    var value = URLDecoder.decode(values.length == 2 ? values[1] : "", "UTF-8");
                    // An empty type keeps tcp; any type other than ws or grpc adds no transport
                    // block. For repeated keys the last value wins, and sni and peer are treated
                    // as the same key.
                    if (name.equals("type") && !value.isEmpty()) {
                        network = value;
                    } else if (name.equals("sni") || name.equals("peer")) {
                        sni = value;
                    } else if (name.equals("host")) {
                        hostName = value;
                    } else if (name.equals("path")) {
                        path = value;
                    } else if (name.equals("serviceName")) {
                        serviceName = value;
                    } else if (name.equals("allowInsecure")) {
                        // Only "1" or a case-insensitive "true" enables insecure; the last
                        // allowInsecure entry decides.
                        insecure = value.equals("1") || value.equalsIgnoreCase("true");
                    }
                }
            }
            // A missing or empty sni falls back to the link host.
            if (sni.isEmpty()) sni = host;
            var json = new JSONObject();
            json.put("type", "trojan");
            json.put("server", host);
            json.put("server_port", port);
            json.put("password", password);
            var tls = new JSONObject();
            tls.put("enabled", true);
            tls.put("server_name", sni);
            if (insecure) tls.put("insecure", true);
            json.put("tls", tls);
            // path and host only reach the JSON for ws, and each only when non-empty.
            if (network.equals("ws")) {
                var transport = new JSONObject();
                transport.put("type", "ws");
                if (!path.isEmpty()) transport.put("path", path);
                if (!hostName.isEmpty()) {
                    var headers = new JSONObject();
                    headers.put("Host", hostName);
                    transport.put("headers", headers);
                }
                json.put("transport", transport);
            } else if (network.equals("grpc")) {
                var transport = new JSONObject();
                transport.put("type", "grpc");
                // Precedence is serviceName, then path, then "MService"; for example
                // "type=grpc&path=/svc" with no serviceName gives "/svc".
                transport.put("service_name", serviceName.isEmpty() ? path.isEmpty() ? "MService" : path : serviceName);
                json.put("transport", transport);
            }
            return addBean(json.toString(), uri, host, out);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reflection failures propagate as exceptions to the parsers, which turn them into false; the
     * bean is added only once every field is set.
     */
    private static boolean addBean(String config, URI uri, String host, ArrayList<Object> out) throws Exception {
        var beanClass = Class.forName("moe.landaro.nb4a.proxy.config.ConfigBean");
        var bean = beanClass.getConstructor().newInstance();
        // Defaults are initialized before the fields below are assigned, so the assigned values
        // are the ones left in place.
        beanClass.getMethod("initializeDefaultValues").invoke(bean);
        beanClass.getField("type").set(bean, 1);
        beanClass.getField("config").set(bean, config);
        // With no fragment the host becomes the name; an empty fragment "#" gives an empty name.
        // '+' is protected from becoming a space, as in the parsers.
        var name = uri.getRawFragment();
        beanClass.getField("name").set(
            bean,
            name == null ? host : URLDecoder.decode(name.replace("+", "%2B"), "UTF-8")
        );
        out.add(bean);
        return true;
    }
}
