/*
 * Accepts every server certificate chain that HttpClient passes to it. Each chain goes to the warn
 * log together with the configured reason, so the handshakes that a real check would have judged
 * can still be traced.
 */
package resto.security.ssl.httpclient;

import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;
import org.jetbrains.annotations.NotNull;

import resto.security.ssl.X509CertificateUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Стратегия доверия сертификатам сервера,
 * которая эмулирует вариант когда проверка сертификатов отсутствует.
 * Полученные цепочки сертификатов логируются.
 *
 */
public class NullTrustStrategy implements TrustStrategy {
    public static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Пояснение, почему проверка сертификатов отключена.
     */
    @NotNull
    private final String reason;

    public NullTrustStrategy(@NotNull String reason) {
        this.reason = reason;
    }

    @Override
    public boolean isTrusted(X509Certificate[] x509Certificates, String s) {
        // Logging comes first and the answer is fixed: the auth type argument is ignored, and the
        // result does not depend on the chain.
        logWarning(x509Certificates);

        return true;
    }

    private void logWarning(X509Certificate[] x509Certificates) {
        LOG.warn.format(
            "Certificate check is disabled (%s)! Following server chain may fail otherwise: %s",
            reason,
            X509CertificateUtil.formatChain(x509Certificates));
    }
}
