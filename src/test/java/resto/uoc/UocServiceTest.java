/*
 * UocService.registerInUoc, which the runtime manager runs once after the start, against a local stand-in of
 * the transport service (uoc-server-url points at it): the handshake answers that the server is not
 * registered, so the server posts its entities to the registration path, asks for the settings again and
 * keeps the web address they give; the settings name no update period, so the next update waits for the
 * default period instead of following at once.
 */
package resto.uoc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.replication.dao.ReplicationDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;

class UocServiceTest {

    @Test
    void registersServerWhenTransportServiceDoesNotKnowIt() throws Exception {
        server();
        final AtomicInteger handshakes = new AtomicInteger();
        final List<String> registrations = new CopyOnWriteArrayList<>();
        final String webAddress = "http://127.0.0.1/web-" + System.nanoTime();
        final HttpServer standIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.createContext("/uoc/handshake", exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (handshakes.getAndIncrement() == 0) {
                exchange.getResponseHeaders().add("TrnExceptionType", "RmsNotFoundException");
                respond(exchange, 500, "");
            } else {
                respond(exchange, 200, "{\"lastRevision\":0,\"iikowebAddress\":\"" + webAddress + "\"}");
            }
        });
        standIn.createContext("/uoc/rms", exchange -> {
            registrations.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            respond(exchange, 200, "");
        });
        standIn.start();
        final Properties settings = RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties();
        settings.setProperty("uoc-server-url", "http://127.0.0.1:" + standIn.getAddress().getPort() + "/uoc/");
        try {
            RestoServiceLocator.get(UocService.class).registerInUoc();
            Thread.sleep(1_000);

            assertEquals(2, handshakes.get());
            assertTrue(!registrations.isEmpty() && registrations.get(0).startsWith("{"), "registrations: " + registrations);
            assertEquals(webAddress, read(() -> RestoServiceLocator.get(ReplicationDao.class).getUocReplicationState().getIikoWebAddress()));
        } finally {
            settings.remove("uoc-server-url");
            standIn.stop(0);
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
