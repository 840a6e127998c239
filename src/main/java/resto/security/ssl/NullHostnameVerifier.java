/*
 * Host name verifier installed when disable-ssl-trust-check is set: it accepts every host name and
 * logs a warning for each connection.
 */
package resto.security.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import resto.utils.log4j.RestoLogger;

public class NullHostnameVerifier implements HostnameVerifier {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        LOG.warn.format("Host name check is disabled (disable-ssl-trust-check=true): %s", hostname);
        return true;
    }
}
