/*
 * Lets clients on the local network find the server: it listens for UDP datagrams on the
 * broadcast port (broadcast-udp-port) and answers each one, to its sender, with the server's
 * description as properties text (name, edition, version, computer name, state, and the HTTP port
 * and path the server is reached at).
 */
package resto.net;

import java.io.IOException;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.NamedThreadFactory;
import resto.config.ServerInfo;
import resto.core.RestoCoreProperties;
import resto.utils.log4j.RestoLogger;

/**
 * Runs a UDP responder. start binds the broadcast port and starts a daemon thread that loops in
 * listen, answering every received datagram, whatever its content, with text built fresh by
 * buildAnswer. stop closes the socket, which ends that loop. The volatile socket field is shared
 * between them: null means stopped, and start and stop are synchronized on the instance.
 */
public class ServerInfoMulticaster {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Longer datagrams are cut to this size by receive; the request content is never read.
     */
    private static final int MAX_REQUEST_SIZE = 1024;

    @NotNull
    private final RestoCoreProperties properties;
    @Nullable
    private volatile DatagramSocket socket;

    public ServerInfoMulticaster(@NotNull RestoCoreProperties properties) {
        this.properties = properties;
    }

    /**
     * Calling start while already running returns at once. A failed bind closes the new socket and
     * leaves the field null, so start can be tried again.
     */
    public synchronized void start() throws SocketException {
        if (socket != null) {
            return;
        }
        // Created unbound so that address reuse can be set before bind, as DatagramSocket
        // requires.
        final DatagramSocket newSocket = new DatagramSocket(null);
        try {
            newSocket.setReuseAddress(true);
            newSocket.setBroadcast(true);
            newSocket.bind(new InetSocketAddress(properties.getBroadcastUdpPort()));
        } catch (SocketException e) {
            newSocket.close();
            throw e;
        }
        socket = newSocket;
        NamedThreadFactory.singleDaemon("ServerInfoMulticaster").newThread(() -> listen(newSocket)).start();
        LOG.info.format("Server info multicaster listens on UDP port %d", properties.getBroadcastUdpPort());
    }

    /**
     * Closing the socket makes the blocked receive in listen throw; listen then sees the socket
     * closed, logs nothing and exits. A later start opens a new socket and a new thread.
     */
    public synchronized void stop() {
        final DatagramSocket oldSocket = socket;
        socket = null;
        if (oldSocket != null) {
            oldSocket.close();
        }
    }

    private void listen(@NotNull DatagramSocket listenSocket) {
        final byte[] buffer = new byte[MAX_REQUEST_SIZE];
        while (!listenSocket.isClosed()) {
            // A new packet on each pass resets its length to the whole shared buffer.
            final DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                listenSocket.receive(request);
                final byte[] answer = buildAnswer().getBytes(StandardCharsets.UTF_8);
                listenSocket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                if (!listenSocket.isClosed()) {
                    LOG.warn.format(e, "Failed to answer server info request");
                }
            } catch (RuntimeException e) {
                LOG.warn.format(e, "Failed to build server info answer");
            }
        }
    }

    @NotNull
    private String buildAnswer() throws IOException {
        final ServerInfo info = ServerInfo.newInstance();
        final Properties answer = new Properties();
        answer.setProperty("serverName", String.valueOf(info.getServerName()));
        answer.setProperty("edition", String.valueOf(info.getEdition()));
        answer.setProperty("version", String.valueOf(info.getVersion()));
        answer.setProperty("computerName", String.valueOf(info.getComputerName()));
        answer.setProperty("serverState", String.valueOf(info.getServerState()));
        answer.setProperty("port", Integer.toString(properties.getPortForMulticast()));
        answer.setProperty("path", properties.getServerPathForMulticast());
        final StringWriter writer = new StringWriter();
        // store writes a timestamp comment line before the escaped key=value lines.
        answer.store(writer, null);
        return writer.toString();
    }
}
