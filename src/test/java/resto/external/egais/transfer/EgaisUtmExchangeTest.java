/*
 * Job tests of the exchange with a department's EGAIS UTM: the UTM connection check of the egais RPC
 * service against a local stand-in UTM (a JDK HttpServer), the forced refresh and the scheduled
 * EgaisUtmProcessorJob, which stop at the licence check of the EGAIS module (the server runs without a
 * licence), and the settings that decide which connections take part.
 */
package resto.external.egais.transfer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.back.store.StoreRpc;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.external.egais.service.EgaisService;
import resto.replication.ServerInstance;
import resto.rpc.ServiceResult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.callOp;
import static resto.back.store.StoreRpc.op;

class EgaisUtmExchangeTest {

    private HttpServer utm;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int status = 200;

    @BeforeEach
    void startUtm() throws IOException {
        StoreRpc.fixture();
        utm = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        utm.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            final byte[] body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><A><ver>2</ver></A>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        utm.start();
    }

    @AfterEach
    void stopUtm() {
        utm.stop(0);
    }

    private String utmUrl() {
        return "http://localhost:" + utm.getAddress().getPort() + "/";
    }

    @Test
    void checkUtmConnectionAsksTheUtmForItsDocuments() {
        final String fsRarId = StoreRpc.uniqueName("rar");
        op(EgaisService.class, "checkUtmConnection", "fsRarId", fsRarId, "url", utmUrl(),
                "terminalId", null, "terminalName", null);
        assertEquals(List.of("GET /opt/out"), requests);

        status = 500;
        final ServiceResult failed = callOp(EgaisService.class, "checkUtmConnection", "fsRarId", fsRarId,
                "url", utmUrl(), "terminalId", null, "terminalName", null);
        assertFalse(failed.isSuccess(), "a UTM answering with an error fails the check");
        assertFalse(callOp(EgaisService.class, "checkUtmConnection", "fsRarId", fsRarId, "url", "",
                "terminalId", null, "terminalName", null).isSuccess(), "an empty URL is refused");
        assertEquals(2, requests.size(), "an empty URL is refused before any request");
    }

    @Test
    void forcedRefreshAndScheduledExchangeStopAtTheLicence() throws Exception {
        final String fsRarId = StoreRpc.uniqueName("rar");
        final EntityManager em = StoreRpc.entityManager();
        final DepartmentEntity department = em.callTransactedReadonly(() -> ServerInstance.getCurrent().getRmsDepartment());
        final EgaisConnectionsSettings settings = new EgaisConnectionsSettings();
        settings.setConnections(Set.of(new EgaisConnectionSettings("utm", fsRarId, utmUrl()),
                new EgaisConnectionSettings("empty", fsRarId + "-empty", "")));
        final Properties properties = RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties();
        final String enabled = properties.getProperty("egais-exchange-enabled");
        final EgaisConnectionsSettings before = department.getEgaisConnectionsSettings();
        em.runTransacted(() -> department.setEgaisConnectionsSettings(settings));
        try {
            final ServiceResult refresh = callOp(EgaisService.class, "forceRefreshUtmData",
                    "departmentId", department.getId(), "connectionRarId", fsRarId);
            assertFalse(refresh.isSuccess());
            assertTrue(refresh.getErrorString().contains("licen"), refresh.getErrorString());
            final ServiceResult unknown = callOp(EgaisService.class, "forceRefreshUtmData",
                    "departmentId", department.getId(), "connectionRarId", fsRarId + "-unknown");
            assertTrue(unknown.getErrorString().contains(fsRarId + "-unknown"), unknown.getErrorString());
            final ServiceResult empty = callOp(EgaisService.class, "forceRefreshUtmData",
                    "departmentId", department.getId(), "connectionRarId", fsRarId + "-empty");
            assertFalse(empty.getErrorString().contains("licen"), "an empty URL is refused before the licence check");

            // the exchange directory instead of the UTM: a connection without URL goes on to the licence check
            properties.setProperty("egais-exchange-load-documents-from-filesystem", "true");
            final ServiceResult fromFiles = callOp(EgaisService.class, "forceRefreshUtmData",
                    "departmentId", department.getId(), "connectionRarId", fsRarId + "-empty");
            assertTrue(fromFiles.getErrorString().contains("licen"), fromFiles.getErrorString());
            properties.setProperty("egais-exchange-load-documents-from-filesystem", "false");

            properties.setProperty("egais-exchange-enabled", fsRarId);
            RestoServiceLocator.get(EgaisUtmProcessorJob.class).executeWithTracking();
            final String log = Files.readString(Path.of(StoreRpc.fixture().getHome().getPath(), "logs", "full.log"));
            assertTrue(log.contains("Failed to exchange with utm EgaisConnectionSettings{name='utm', fsRarId='" + fsRarId + "'"),
                    "the enabled connection reaches the licence check");
            assertTrue(log.contains("Connection is not configured: EgaisConnectionSettings{name='empty'"),
                    "a connection without URL is skipped");
            assertTrue(requests.isEmpty(), "nothing is exchanged without a licence: " + requests);
        } finally {
            properties.setProperty("egais-exchange-enabled", enabled);
            properties.setProperty("egais-exchange-load-documents-from-filesystem", "false");
            em.runTransacted(() -> department.setEgaisConnectionsSettings(before));
        }
    }
}
