/*
 * Decides whether to keep a requested IPv6 mode or fall back to 0, based on whether some non-VPN
 * network with internet capability has both a global IPv6 address and an IPv6 default route.
 */
package moe.landaro.nb4a.ui;

/**
 * 网络栈兼容性工具:按本机实际 IPv6 连通性调整 IPv6 模式。
 */
public final class NetworkCompatibility {
    /**
     * 没有任何非 VPN 联网网络同时具备全局 IPv6 地址与 IPv6 默认路由时返回 0;
     * 模式 0、3 及检测出错时原样返回。
     */
    public static int ipv6Mode(int prefer) {
        // Modes 0 and 3 skip the probe entirely.
        if (prefer == 0 || prefer == 3) return prefer;
        try {
            // The app context is reached by reflection; if the class or method is missing, or any
            // later call throws, the catch returns prefer unchanged.
            Class<?> ktx = Class.forName("io.nekohasekai.sagernet.ktx.UtilsKt");
            android.content.Context app = (android.content.Context) ktx.getMethod("getApp").invoke(null);
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                    app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            for (android.net.Network network : cm.getAllNetworks()) {
                android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                // VPN networks are skipped so a tunnel's own IPv6 does not count as real
                // connectivity.
                if (caps == null || caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) continue;
                if (!caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                android.net.LinkProperties lp = cm.getLinkProperties(network);
                if (lp == null) continue;
                boolean globalIpv6 = false;
                boolean defaultIpv6 = false;
                for (android.net.LinkAddress addr : lp.getLinkAddresses()) {
                    // Global here means not link-local, loopback or site-local.
                    if (addr.getAddress() instanceof java.net.Inet6Address
                            && !addr.getAddress().isLinkLocalAddress()
                            && !addr.getAddress().isLoopbackAddress()
                            && !addr.getAddress().isSiteLocalAddress()) {
                        globalIpv6 = true;
                    }
                }
                for (android.net.RouteInfo route : lp.getRoutes()) {
                    if (route.isDefaultRoute() && route.getDestination().getAddress() instanceof java.net.Inet6Address) {
                        defaultIpv6 = true;
                    }
                }
                // One qualifying network is enough to keep the requested mode.
                if (globalIpv6 && defaultIpv6) return prefer;
            }
            // No network qualified. For example, prefer 2 on Wi-Fi with only a link-local IPv6
            // address returns 0.
            return 0;
        } catch (Exception ignored) {
            return prefer;
        }
    }
}
