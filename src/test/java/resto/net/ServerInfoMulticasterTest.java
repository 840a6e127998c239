/*
 * ServerInfoMulticaster (started by the runtime manager unless disabled; disabled in the test server): on its UDP
 * port it answers a datagram with the server's description as properties text; once stopped it answers no more.
 */
package resto.net;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ServerInfoMulticasterTest {

    @BeforeAll
    static void startServer() throws Exception {
        // The multicaster below reads the server's settings through the service locator, so the
        // server must be running. Its own multicaster is disabled, so the one built here is the
        // only one answering.
        ServerFixture.start();
    }

    @Test
    void answersDatagramWithServerInfo() throws Exception {
        final int port;
        // Binding to port 0 picks a free port. The socket is closed at once so the multicaster can
        // bind to that port.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        // the server's settings, but the free port instead of broadcast-udp-port
        final RestoCoreProperties settings = RestoServiceLocator.get(RestoCoreProperties.class);
        // A dynamic proxy over the RestoCoreProperties interface sends every call to the real
        // settings except getBroadcastUdpPort, which returns the free port.
        final RestoCoreProperties onFreePort = (RestoCoreProperties) Proxy.newProxyInstance(
                RestoCoreProperties.class.getClassLoader(), new Class<?>[]{RestoCoreProperties.class},
                (proxy, method, args) -> {
                    if ("getBroadcastUdpPort".equals(method.getName())) {
                        return port;
                    }
                    try {
                        return method.invoke(settings, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflective wrapper, so callers see the exception the real
                        // settings threw.
                        throw e.getCause();
                    }
                });
        final ServerInfoMulticaster multicaster = new ServerInfoMulticaster(onFreePort);
        multicaster.start();
        try (DatagramSocket client = new DatagramSocket()) {
            // Ten seconds give the new multicaster time to start answering before the first reply
            // is due.
            client.setSoTimeout(10_000);
            final Properties answer = ask(client, port);
            assertEquals("STARTED_SUCCESSFULLY", answer.getProperty("serverState"));
            assertEquals(String.valueOf(settings.getPortForMulticast()), answer.getProperty("port"));
            assertEquals(settings.getServerPathForMulticast(), answer.getProperty("path"));

            multicaster.stop();
            // After stop no reply is expected, so a one-second timeout is enough for receive to
            // throw SocketTimeoutException.
            client.setSoTimeout(1_000);
            assertThrows(SocketTimeoutException.class, () -> ask(client, port));
        } finally {
            // On the passing path stop runs a second time here, so a repeated stop must not fail.
            multicaster.stop();
        }
    }

    /**
     * Sends a question to the loopback port and parses the one reply datagram as properties text.
     */
    private static Properties ask(DatagramSocket client, int port) throws Exception {
        final byte[] question = "server?".getBytes(StandardCharsets.UTF_8);
        client.send(new DatagramPacket(question, question.length, InetAddress.getLoopbackAddress(), port));
        // The reply must fit in 4096 bytes, because a longer datagram is cut to the buffer length.
        final byte[] buffer = new byte[4096];
        final DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
        client.receive(reply);
        final Properties answer = new Properties();
        // Only the received length is decoded, not the whole buffer, so the unused zero bytes are
        // not parsed.
        answer.load(new StringReader(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8)));
        return answer;
    }
}
