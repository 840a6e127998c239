/*
 * Tells the schemes and ports the server is reached at over HTTP(S): the connectors of the Tomcat
 * the server runs in, read from the platform MBean server, http before https. Outside Tomcat (a
 * console run) the only entry is http on the broadcast server port (broadcast-server-port).
 */
package resto.net;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoCoreProperties;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public class NetSettingsRetriever {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String CONNECTORS_QUERY = "*:type=Connector,*";

    @NotNull
    private final RestoCoreProperties properties;

    public NetSettingsRetriever(@NotNull RestoCoreProperties properties) {
        this.properties = properties;
    }

    /**
     * Pairs of scheme ("http" or "https") and port; never empty.
     */
    @NotNull
    public List<Pair<String, Integer>> getNetSettings() {
        List<Pair<String, Integer>> result = new ArrayList<>();
        final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        try {
            final Set<ObjectName> connectors = mBeanServer.queryNames(new ObjectName(CONNECTORS_QUERY), null);
            for (ObjectName connector : connectors) {
                final Object scheme = mBeanServer.getAttribute(connector, "scheme");
                final Object port = mBeanServer.getAttribute(connector, "port");
                if (scheme != null && port instanceof Integer && (Integer) port > 0) {
                    final Pair<String, Integer> setting = Pair.create(scheme.toString(), (Integer) port);
                    if (!result.contains(setting)) {
                        result.add(setting);
                    }
                }
            }
        } catch (JMException e) {
            LOG.warn.format(e, "Cannot read the Tomcat connectors");
        }
        if (result.isEmpty()) {
            result.add(Pair.create("http", properties.getPortForMulticast()));
        }
        result.sort(Comparator.comparing((Pair<String, Integer> setting) -> setting.getFirstStrict())
                .thenComparing(Pair::getSecondStrict));
        return result;
    }
}
