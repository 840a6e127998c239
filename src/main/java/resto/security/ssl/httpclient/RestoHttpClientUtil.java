/*
 * Builds Apache HttpClient instances on a pooled ThreadSafeClientConnManager. Its scheme registry
 * serves plain HTTP on port 80 and HTTPS on port 443, using the SSLContext from the
 * SSLContextFactory that the service locator supplies. newDefaultHttpClient first fills in missing
 * timeouts on the caller's params, then creates a new manager and registry. Each call builds fresh
 * objects and queries the locator again, so the locator must already hold an SSLContextFactory
 * whenever a client or registry is built.
 */
package resto.security.ssl.httpclient;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.security.ssl.SSLContextFactory;

/**
 * Утилитные методы для работы с `HttpClient`.
 *
 */
public class RestoHttpClientUtil {
    /**
     * Создаёт HTTP-клиент с пулом, управляемым при помощи `ThreadSafeClientConnManager`,
     * с умолчальным `SchemeRegistry`.
     */
    @NotNull
    public static HttpClient newDefaultHttpClient(HttpParams httpParams) {
        // This changes the caller's HttpParams object itself, so if those params are reused later
        // they carry the filled-in timeouts.
        trySetDefaultTimeouts(httpParams);

        return new DefaultHttpClient(newDefaultConnectionManager(), httpParams);
    }

    /**
     * Задаёт умолчальные значения таймаутов, если они не были заданы.
     */
    public static void trySetDefaultTimeouts(HttpParams httpParams) {
        // Zero counts as unset, and the JVM-wide system property is read instead. For example,
        // -Dsun.net.client.defaultConnectTimeout=5000 gives a 5000 ms connect timeout. An absent
        // or non-numeric property yields 0 again, which HttpClient treats as no timeout.
        if (HttpConnectionParams.getConnectionTimeout(httpParams) == 0) {
            int defaultConnectTimeout = Integer.getInteger("sun.net.client.defaultConnectTimeout", 0);
            HttpConnectionParams.setConnectionTimeout(httpParams, defaultConnectTimeout);
        }

        // Same rule for the socket read timeout, taken from sun.net.client.defaultReadTimeout.
        if (HttpConnectionParams.getSoTimeout(httpParams) == 0) {
            int defaultReadTimeout = Integer.getInteger("sun.net.client.defaultReadTimeout", 0);
            HttpConnectionParams.setSoTimeout(httpParams, defaultReadTimeout);
        }
    }

    /**
     * Создаёт `ThreadSafeClientConnManager` с умолчальным `SchemeRegistry`.
     *
     * @return `ThreadSafeClientConnManager` с умолчальным `SchemeRegistry`.
     */
    @NotNull
    public static ThreadSafeClientConnManager newDefaultConnectionManager() {
        return new ThreadSafeClientConnManager(newDefaultSchemeRegistry());
    }

    @NotNull
    public static SchemeRegistry newDefaultSchemeRegistry() {
        SchemeRegistry registry = new SchemeRegistry();

        registry.register(new Scheme("http", 80, new PlainSocketFactory()));

        SSLContextFactory sslContextFactory = RestoServiceLocator.get(SSLContextFactory.class);
        SSLSocketFactory socketFactory = new SSLSocketFactory(sslContextFactory.getSSLContext());

        registry.register(new Scheme("https", 443, socketFactory));

        return registry;
    }
}
