/*
 * Accepts every host name during HTTPS host checks, both through the JSSE HostnameVerifier method
 * and through the three HttpClient X509HostnameVerifier overloads. Each call logs the host name at
 * warn level with the configured reason. The session, socket, certificate and name arrays are
 * never inspected.
 */
package resto.security.ssl.httpclient;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.log4j.RestoLogger;

/**
 * Стратегия доверия сертификатам сервера,
 * которая эмулирует вариант, когда проверка сертификатов при HTTPS-соединении отсутствует.
 * Получаемые данные логируются.
 *
 */
public class NullX509HostnameVerifier implements HostnameVerifier, X509HostnameVerifier {
    public static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Пояснение, почему проверка сертификатов отключена.
     */
    @NotNull
    private final String reason;

    public NullX509HostnameVerifier(@NotNull String reason) {
        this.reason = reason;
    }

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        logWarning(hostname);
        return true;
    }

    @Override
    public void verify(String hostname, SSLSocket sslSocket) {
        // The HttpClient overloads report a mismatch by throwing, so returning normally accepts
        // the host while still leaving a log entry.
        logWarning(hostname);
    }

    @Override
    public void verify(String hostname, X509Certificate x509Certificate) {
        logWarning(hostname);
    }

    @Override
    public void verify(String hostname, String[] commonNames, String[] subjectAlts) {
        logWarning(hostname);
    }

    /**
     * Only the host name and the reason are logged here, unlike the full chain that
     * NullTrustStrategy writes.
     */
    private void logWarning(@Nullable String hostname) {
        LOG.warn.format(
            "Certificate check is disabled (%s)! Certificate check may fail otherwise: %s",
            reason,
            hostname);
    }
}
