/*
 * Finds the identifiers of this computer's hardware: the MAC addresses of its physical network
 * interfaces ("AA-BB-CC-DD-EE-FF") and the hardware ids built from them (the same hex digits
 * without separators), which a license must name to be valid on this host.
 */
package resto.licensing.hardware;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

public final class HardwareIdHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private HardwareIdHelper() {
    }

    /** MAC addresses of the physical network interfaces, sorted, without duplicates. */
    @NotNull
    public static List<String> getAvailableMacAddresses() {
        final TreeSet<String> result = new TreeSet<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isLoopback() || networkInterface.isVirtual() || networkInterface.isPointToPoint()) {
                    continue;
                }
                final byte[] address = networkInterface.getHardwareAddress();
                if (address == null || address.length == 0 || isAllZeros(address)) {
                    continue;
                }
                final StringBuilder mac = new StringBuilder();
                for (byte b : address) {
                    if (mac.length() > 0) {
                        mac.append('-');
                    }
                    mac.append(String.format("%02X", b));
                }
                result.add(mac.toString());
            }
        } catch (SocketException e) {
            LOG.error.format(e, "Can't enumerate network interfaces");
        }
        return new ArrayList<>(result);
    }

    /** Hardware ids of this computer, one per MAC address, in the order of the addresses. */
    @NotNull
    public static List<String> buildAvailableIdsList() {
        final List<String> result = new ArrayList<>();
        for (String mac : getAvailableMacAddresses()) {
            result.add(mac.replace("-", ""));
        }
        return result;
    }

    private static boolean isAllZeros(byte[] address) {
        for (byte b : address) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }
}
