/*
 * Logging category of the HTTP traffic with the UTM: the JDK logger that the Jersey logging
 * feature of EgaisUtmClient writes requests and responses to when HTTP logging is switched on.
 */
package resto.external.egais.transfer;

import java.util.logging.Logger;

public final class EgaisUtmClientHttp {

    public static final Logger UTIL_LOG = Logger.getLogger(EgaisUtmClientHttp.class.getName());

    private EgaisUtmClientHttp() {
    }
}
