/*
 * Holds a snapshot of the running server's identity, filled in at construction. It captures the
 * company name, edition, version description, host name and runtime state name. Only protocol can
 * be changed through this class; address, sub-URL, port and presence keep the defaults declared
 * here.
 */
package resto.config;

import java.net.InetAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.Version;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.customization.EditionManager;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.utils.log4j.RestoLogger;

@DataClass
public class ServerInfo {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private String serverName;
    @Nullable
    @DefaultNull
    private String edition;
    @NotNull
    private String version;
    @NotNull
    private String computerName;
    @Nullable
    @DefaultNull
    private String serverState;
    @Nullable
    @DefaultNull
    private String protocol;
    @Nullable
    @DefaultNull
    private String serverAddr = null;
    @Nullable
    @DefaultNull
    private String serverSubUrl = null;
    @DefaultNumber(0)
    private int port = 0;
    @DefaultBool(false)
    private boolean isPresent = false;

    /**
     * Reads every value once, so a later change of state or edition is not reflected in an
     * existing instance.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected ServerInfo() {
        final RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
        this.serverName = runtimeManager.getCompanyName();
        this.edition = EditionManager.INSTANCE.getEdition();
        this.version = Version.getCurrentVersion().getShortDescription();
        // Any failure to resolve the local host falls back to "unknown", so computerName is never
        // null. The exception is logged only at trace level.
        try {
            computerName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (final Exception ex) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Cannot get own hostname", ex);
            }
            computerName = "unknown";
        }
        // Stores the enum constant's name rather than the enum itself.
        serverState = runtimeManager.getState().name();
    }

    public static ServerInfo newInstance() {
        return new ServerInfo();
    }

    @NotNull
    public String getServerName() {
        return serverName;
    }

    @Nullable
    public String getEdition() {
        return edition;
    }

    @NotNull
    public String getVersion() {
        return version;
    }

    @NotNull
    public String getComputerName() {
        return computerName;
    }

    @Nullable
    public String getServerState() {
        return serverState;
    }

    @Nullable
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(@Nullable String protocol) {
        this.protocol = protocol;
    }

    @Nullable
    public String getServerAddr() {
        return serverAddr;
    }

    @Nullable
    public String getServerSubUrl() {
        return serverSubUrl;
    }

    public int getPort() {
        return port;
    }

    public boolean isPresent() {
        return isPresent;
    }
}
