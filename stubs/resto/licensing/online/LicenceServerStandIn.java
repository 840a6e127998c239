/*
 * Stand-in for the online licensing server, which can't be had: a tiny HTTPS server that a test starts on this
 * machine's loopback address and points license-server-url at (url()). It serves the certificate of the key store
 * beside this file (licence-server-stand-in.p12, for CN=localhost), the one certificate the shipped trust store
 * resto/licensing/online/licensing.jks holds, and refuses every request with 403 Forbidden: it never hands out a
 * licence.
 */
package resto.licensing.online;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.jetbrains.annotations.NotNull;

public final class LicenceServerStandIn implements AutoCloseable {

    /** Relative to the project directory, where the tests run. */
    private static final String KEY_STORE = "stubs/resto/licensing/online/licence-server-stand-in.p12";
    private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();
    private static final byte[] REFUSAL = "Licence refused".getBytes(StandardCharsets.UTF_8);

    private final HttpsServer server;
    private final List<URI> requests = new CopyOnWriteArrayList<>();

    public LicenceServerStandIn() throws IOException, GeneralSecurityException {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI());
            exchange.sendResponseHeaders(403, REFUSAL.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(REFUSAL);
            }
        });
        server.start();
    }

    /** The value of license-server-url that leads the client here (its "licensing" scheme, with this port). */
    @NotNull
    public String url() {
        return "licensing://localhost:" + server.getAddress().getPort() + "/api/1/License";
    }

    /** The requests received so far, in order. */
    @NotNull
    public List<URI> requests() {
        return requests;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
