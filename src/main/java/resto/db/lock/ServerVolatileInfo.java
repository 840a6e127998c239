/*
 * Immutable embeddable record of the changing facts about a running server: the client address it
 * was seen from, host name, HTTP port, version and start time. It is stored with the DB lock and with
 * system events.
 */
package resto.db.lock;

import java.util.Date;

import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;

@Embeddable
@DataClass
public class ServerVolatileInfo {

    @Nullable
    private final String clientIpAddress;

    @Nullable
    private final String hostname;

    /**
     * Zero in an instance made by the no-argument constructor.
     */
    private final int httpPort;

    @Nullable
    private final String serverVersion;

    @Nullable
    private final Date startupDate;

    /**
     * The persistence provider needs this constructor for an embeddable: every field starts empty,
     * the strings and date null and the port 0, until the provider sets them from the columns.
     */
    @ConstructorWithoutArgs
    protected ServerVolatileInfo() {
        clientIpAddress = null;
        hostname = null;
        httpPort = 0;
        serverVersion = null;
        startupDate = null;
    }

    public ServerVolatileInfo(@Nullable String clientIpAddress,
                              @Nullable String hostname,
                              int httpPort,
                              @Nullable String serverVersion,
                              @Nullable Date startupDate) {
        this.clientIpAddress = clientIpAddress;
        this.hostname = hostname;
        this.httpPort = httpPort;
        this.serverVersion = serverVersion;
        this.startupDate = DateUtils.copyDate(startupDate);
    }

    @Nullable
    public String getClientIpAddress() {
        return clientIpAddress;
    }

    @Nullable
    public String getHostname() {
        return hostname;
    }

    public int getHttpPort() {
        return httpPort;
    }

    @Nullable
    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * Returns the held Date itself, so a caller that changes it changes this record too.
     */
    @Nullable
    public Date getStartupDate() {
        return startupDate;
    }

    @Override
    public String toString() {
        // Adds the client part only when an address is known; other null fields print as null.
        // Host srv1, port 8080 and no client address give ServerVolatileInfo{srv1:8080, version
        // <version>, started <date>}.
        return "ServerVolatileInfo{" + hostname + ':' + httpPort + ", version " + serverVersion
                + ", started " + startupDate + (clientIpAddress != null ? ", client " + clientIpAddress : "") + '}';
    }
}
