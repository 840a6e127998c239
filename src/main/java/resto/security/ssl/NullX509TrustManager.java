/*
 * Trust manager added when disable-ssl-trust-check is set: it trusts every certificate chain and
 * logs the chains it lets through.
 */
package resto.security.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import resto.utils.log4j.RestoLogger;

/**
 * Both check methods return without throwing CertificateException, which is how an
 * X509TrustManager signals acceptance, so any chain passes whatever its content, and authType is
 * never consulted. Each call only logs the chain through X509CertificateUtil.formatChain.
 */
public class NullX509TrustManager implements X509TrustManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        LOG.warn.format("Certificate check is disabled (disable-ssl-trust-check=true), client chain trusted: %s",
                X509CertificateUtil.formatChain(chain));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        LOG.warn.format("Certificate check is disabled (disable-ssl-trust-check=true), server chain trusted: %s",
                X509CertificateUtil.formatChain(chain));
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A fresh empty array on each call, so no particular issuer is named.
        return new X509Certificate[0];
    }
}
