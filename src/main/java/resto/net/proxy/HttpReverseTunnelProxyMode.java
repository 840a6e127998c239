/*
 * How requests to terminals behind NAT are sent (http-reverse-tunnel-proxy-mode): through the
 * reverse tunnel the terminal polls (ENABLED), directly even when tagged for the tunnel
 * (FORCE_DIRECT), or not at all for tagged requests (DISABLED).
 */
package resto.net.proxy;

import org.jetbrains.annotations.NotNull;

import resto.utils.exceptions.EnumNotImplementedException;

public enum HttpReverseTunnelProxyMode {
    ENABLED,
    FORCE_DIRECT,
    DISABLED;

    @NotNull
    public static EnumNotImplementedException newUnsupportedException(@NotNull HttpReverseTunnelProxyMode mode) {
        return new EnumNotImplementedException(mode);
    }
}
