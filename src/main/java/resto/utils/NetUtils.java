/*
 * Network facts about the host the server runs on.
 */
package resto.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;

public final class NetUtils {

    private NetUtils() {
    }

    /**
     * The host's name, "unknown" when it can't be found.
     */
    @NotNull
    public static String getLocalHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "unknown";
        }
    }
}
