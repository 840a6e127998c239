/*
 * Job tests of the exchange with a department's EGAIS UTM against a local stand-in UTM (a JDK HttpServer
 * that answers posted documents with a reply id and then lists a reply for them at opt/out): the UTM
 * connection check of the egais RPC service; the forced refresh and the scheduled EgaisUtmProcessorJob,
 * which stop at the licence check of the EGAIS module (the server runs without a licence), and the
 * settings that decide which connections take part; and, from just behind that check, the exchange run
 * itself (EgaisUtmProcessor.execute), which sends the queued queries and requests and processes the
 * replies.
 */
package resto.external.egais.transfer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.DatatypeConverter;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingConsumer;

import resto.RestoProperties;
import resto.back.store.StoreRpc;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisEntitiesUpdate;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.balance.EgaisBalanceDocumentStatus;
import resto.external.egais.model.balance.EgaisBalanceDocumentType;
import resto.external.egais.model.entities.EgaisOrganizationEntity;
import resto.external.egais.model.entities.EgaisQueryOrganization;
import resto.external.egais.service.EgaisBalanceService;
import resto.external.egais.service.EgaisDocumentsService;
import resto.external.egais.service.EgaisEntitiesService;
import resto.external.egais.service.EgaisService;
import resto.replication.ServerInstance;
import resto.rpc.ServiceResult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.callOp;
import static resto.back.store.StoreRpc.op;

/**
 * The HTTP server answers each request from shared maps that the tests fill. A POST to
 * opt/in/<kind> returns a reply id and, when a reply for that kind was registered, lists it under
 * opt/out/<kind>/<reply id>. A GET of opt/out lists every waiting reply. A GET of a listed path
 * returns the reply document, and a DELETE removes it. Each request is recorded as "METHOD path"
 * in arrival order.
 */
class EgaisUtmExchangeTest {

    private HttpServer utm;
    /**
     * The handler runs on the server's own thread while the test thread reads these lists, hence
     * the copy-on-write lists.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> posted = new CopyOnWriteArrayList<>();
    /**
     * HTTP status sent with every answer, errors included; it is volatile because the test thread
     * sets it and the handler thread reads it.
     */
    private volatile int status = 200;
    /** The reply document the stand-in lists at opt/out after a document of the kind (e.g. "QueryClients_v2") is posted. */
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    /** Documents listed at opt/out: path -> reply id and document. */
    private final Map<String, String[]> out = new ConcurrentHashMap<>();

    @BeforeEach
    void startUtm() throws IOException {
        StoreRpc.fixture();
        // Port 0 lets the system pick a free port, which utmUrl reads back; a backlog of 0 leaves
        // the system default.
        utm = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        utm.createContext("/", exchange -> {
            final String method = exchange.getRequestMethod();
            final String path = exchange.getRequestURI().getPath();
            requests.add(method + " " + path);
            // Every GET that matches none of the cases below, such as a request that is neither
            // listed nor opt/out, gets this answer.
            String answer = "<A><ver>2</ver></A>";
            if ("POST".equals(method)) {
                posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // The kind is the last path segment; for example, "/opt/in/QueryClients_v2" gives
                // "QueryClients_v2".
                final String kind = path.substring(path.lastIndexOf('/') + 1);
                final String replyId = UUID.randomUUID().toString();
                if (replies.containsKey(kind)) {
                    // Only kinds with a registered reply get an entry; the key looks like
                    // "/opt/out/QueryClients_v2/" followed by the reply id.
                    out.put("/opt/out/" + kind + "/" + replyId, new String[]{replyId, replies.get(kind)});
                }
                answer = "<A><url>" + replyId + "</url><sign>sign</sign><ver>2</ver></A>";
            } else if ("DELETE".equals(method)) {
                // Deleting removes the entry from the map, so an empty map after an exchange shows
                // that every reply taken in was deleted.
                out.remove(path);
            } else if (out.containsKey(path)) {
                answer = out.get(path)[1];
            } else if (path.equals("/opt/out")) {
                final StringBuilder list = new StringBuilder("<A>");
                out.forEach((documentPath, document) -> list.append("<url replyId=\"").append(document[0]).append("\">")
                        .append(utmUrl()).append(documentPath.substring(1)).append("</url>"));
                answer = list.append("<ver>2</ver></A>").toString();
            }
            final byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
            // The length is given exactly from the encoded bytes, so the body is sent with a fixed
            // length.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        utm.start();
    }

    @AfterEach
    void stopUtm() {
        // Stops the server without waiting for open exchanges.
        utm.stop(0);
    }

    private String utmUrl() {
        return "http://localhost:" + utm.getAddress().getPort() + "/";
    }

    @Test
    void checkUtmConnectionAsksTheUtmForItsDocuments() {
        final String fsRarId = StoreRpc.uniqueName("rar");
        // A working connection check makes exactly one request, the listing of opt/out.
        op(EgaisService.class, "checkUtmConnection", "fsRarId", fsRarId, "url", utmUrl(),
                "terminalId", null, "terminalName", null);
        assertEquals(List.of("GET /opt/out"), requests);

        // From here on every answer carries status 500. The failed check adds a second request,
        // and the refused empty URL adds none, which leaves the count at 2.
        status = 500;
        final ServiceResult failed = callOp(EgaisService.class, "checkUtmConnection", "fsRarId", fsRarId,
                "url", utmUrl(), "terminalId", null, "terminalName", null);
        assertFalse(failed.isSuccess(), "a UTM answering with an error fails the check");
        assertFalse(callOp(EgaisService.class, "checkUtmConnection", "fsRarId", fsRarId, "url", "",
                "terminalId", null, "terminalName", null).isSuccess(), "an empty URL is refused");
        assertEquals(2, requests.size(), "an empty URL is refused before any request");
    }

    /** Runs the body with the RMS department's EGAIS connections set to the given ones, then gives it its own back. */
    private static void withConnections(ThrowingConsumer<DepartmentEntity> body, EgaisConnectionSettings... connections) throws Throwable {
        // The department is read in a read-only transaction and changed in a separate one. The
        // finally block puts the earlier settings back even when the body fails, so later tests
        // see the department as it was.
        final EntityManager em = StoreRpc.entityManager();
        final DepartmentEntity department = em.callTransactedReadonly(() -> ServerInstance.getCurrent().getRmsDepartment());
        final EgaisConnectionsSettings settings = new EgaisConnectionsSettings();
        settings.setConnections(Set.of(connections));
        final EgaisConnectionsSettings before = department.getEgaisConnectionsSettings();
        em.runTransacted(() -> department.setEgaisConnectionsSettings(settings));
        try {
            body.accept(department);
        } finally {
            em.runTransacted(() -> department.setEgaisConnectionsSettings(before));
        }
    }

    @Test
    void forcedRefreshAndScheduledExchangeStopAtTheLicence() throws Throwable {
        final String fsRarId = StoreRpc.uniqueName("rar");
        // The properties are changed in place for the running server. The earlier value of
        // egais-exchange-enabled is kept so the finally block can restore it.
        final Properties properties = RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties();
        final String enabled = properties.getProperty("egais-exchange-enabled");
        withConnections(department -> {
            try {
                final ServiceResult refresh = callOp(EgaisService.class, "forceRefreshUtmData",
                        "departmentId", department.getId(), "connectionRarId", fsRarId);
                // The configured connection gets as far as the licence check, and the error text
                // must mention it.
                assertFalse(refresh.isSuccess());
                assertTrue(refresh.getErrorString().contains("licen"), refresh.getErrorString());
                final ServiceResult unknown = callOp(EgaisService.class, "forceRefreshUtmData",
                        "departmentId", department.getId(), "connectionRarId", fsRarId + "-unknown");
                // An id that matches no connection is refused with an error that names the id.
                assertTrue(unknown.getErrorString().contains(fsRarId + "-unknown"), unknown.getErrorString());
                final ServiceResult empty = callOp(EgaisService.class, "forceRefreshUtmData",
                        "departmentId", department.getId(), "connectionRarId", fsRarId + "-empty");
                // The "-empty" connection has an empty URL and is refused before the licence
                // check.
                assertFalse(empty.getErrorString().contains("licen"), "an empty URL is refused before the licence check");

                // the exchange directory instead of the UTM: a connection without URL goes on to the licence check
                properties.setProperty("egais-exchange-load-documents-from-filesystem", "true");
                final ServiceResult fromFiles = callOp(EgaisService.class, "forceRefreshUtmData",
                        "departmentId", department.getId(), "connectionRarId", fsRarId + "-empty");
                assertTrue(fromFiles.getErrorString().contains("licen"), fromFiles.getErrorString());
                properties.setProperty("egais-exchange-load-documents-from-filesystem", "false");

                // Enables the exchange for this FSRAR id; the job's outcome is then read from
                // full.log in the fixture home, since the job does not return it.
                properties.setProperty("egais-exchange-enabled", fsRarId);
                RestoServiceLocator.get(EgaisUtmProcessorJob.class).executeWithTracking();
                final String log = Files.readString(Path.of(StoreRpc.fixture().getHome().getPath(), "logs", "full.log"));
                assertTrue(log.contains("Failed to exchange with utm EgaisConnectionSettings{name='utm', fsRarId='" + fsRarId + "'"),
                        "the enabled connection reaches the licence check");
                assertTrue(log.contains("Connection is not configured: EgaisConnectionSettings{name='empty'"),
                        "a connection without URL is skipped");
                // With no licence, neither connection sends a single request.
                assertTrue(requests.isEmpty(), "nothing is exchanged without a licence: " + requests);
            } finally {
                // Restores both properties whatever happened, because they are shared by the whole
                // server.
                properties.setProperty("egais-exchange-enabled", enabled);
                properties.setProperty("egais-exchange-load-documents-from-filesystem", "false");
            }
        }, new EgaisConnectionSettings("utm", fsRarId, utmUrl()), new EgaisConnectionSettings("empty", fsRarId + "-empty", ""));
    }

    @Test
    void exchangeBehindTheLicenceCheckSendsQueriesAndRequestsAndProcessesTheReplies() throws Throwable {
        final String fsRarId = StoreRpc.uniqueName("rar");
        final String clientRegId = StoreRpc.uniqueName("client");
        // Adds nanoTime modulo 100 000 000 to 7 700 000 000, giving a ten-digit number from
        // 7700000000 to 7799999999 that changes between runs; for example, a remainder of 12345678
        // gives 7712345678.
        final String inn = String.valueOf(7_700_000_000L + System.nanoTime() % 100_000_000L);
        // Queues an organization query for the INN and a store balance request, both waiting to be
        // sent at the next exchange run.
        final EgaisQueryOrganization query = op(EgaisDocumentsService.class, "sendNewQueryOrganizationRequest",
                "sourceRarId", fsRarId, "apiVersion", EgaisApiVersion.V2, "parameters", Map.of("INN", inn));
        final EgaisBalanceDocument balanceRequest = new EgaisBalanceDocument(Guid.next(), EgaisBalanceDocumentType.STORE,
                false, fsRarId, null);
        balanceRequest.setDocumentNumber(StoreRpc.uniqueName("B"));
        op(EgaisBalanceService.class, "saveNewBalanceRequest", "newDocument", balanceRequest);
        op(EgaisBalanceService.class, "sendBalanceRequest", "documentId", balanceRequest.getId());
        // Replies are registered by the kind of the document that will be posted, so each one is
        // listed only once its query has gone out.
        replies.put("QueryClients_v2", documents(fsRarId, "<ns:ReplyClient_v2><rc:Clients><rc:Client><oref:OrgInfoV2><oref:UL>"
                + "<oref:ClientRegId>" + clientRegId + "</oref:ClientRegId><oref:INN>" + inn + "</oref:INN>"
                + "<oref:KPP>770001001</oref:KPP><oref:FullName>Supplier " + inn + "</oref:FullName>"
                + "<oref:ShortName>Supplier</oref:ShortName></oref:UL></oref:OrgInfoV2></rc:Client></rc:Clients></ns:ReplyClient_v2>"));
        final String alcCode = StoreRpc.uniqueName("alc");
        replies.put("QueryRests_v2", documents(fsRarId, "<ns:ReplyRests_v2><rst:RestsDate>2024-03-01T10:00:00</rst:RestsDate>"
                + "<rst:Products><rst:StockPosition><rst:Quantity>6</rst:Quantity><rst:InformF1RegId>FA-1</rst:InformF1RegId>"
                + "<rst:InformF2RegId>FB-1</rst:InformF2RegId><rst:Product><pref:FullName>Vodka</pref:FullName>"
                + "<pref:AlcCode>" + alcCode + "</pref:AlcCode><pref:Capacity>0.5</pref:Capacity><pref:UnitType>Packed</pref:UnitType>"
                + "<pref:AlcVolume>40</pref:AlcVolume><pref:ProductVCode>200</pref:ProductVCode><pref:Producer><oref:UL>"
                + "<oref:ClientRegId>" + clientRegId + "</oref:ClientRegId><oref:FullName>Supplier " + inn + "</oref:FullName>"
                + "</oref:UL></pref:Producer></rst:Product></rst:StockPosition></rst:Products></ns:ReplyRests_v2>"));

        final EgaisConnectionSettings connection = new EgaisConnectionSettings("utm", fsRarId, utmUrl());
        withConnections(department -> {
            // the run EgaisUtmProcessorJob and forceRefreshUtmData start after their licence check
            new EgaisUtmProcessor(department, connection).execute();
            assertEquals(List.of("GET /opt/out", "POST /opt/in/QueryClients_v2", "POST /opt/in/QueryRests_v2"), requests,
                    "the first run finds nothing to take in and sends what waits to be sent");
            // The first posted body is the organization query; it must carry the INN and the
            // sender's FSRAR id.
            assertTrue(posted.get(0).contains(inn) && posted.get(0).contains(fsRarId), posted.get(0));
            requests.clear();
            // The second run, after clearing the record, takes in the two replies listed by the
            // first run.
            new EgaisUtmProcessor(department, connection).execute();
        }, connection);

        // One listing, then a GET and a DELETE for each of the two replies: 1 + 2 × 2 = 5
        // requests.
        assertEquals(1 + 2 * 2, requests.size(), "the list, then each reply taken in and deleted: " + requests);
        assertTrue(out.isEmpty(), "the replies are deleted from the UTM: " + out.keySet());
        // The organization reply must mark the query as processed and fill it with the INN it
        // asked for.
        final EgaisQueryOrganization answered = op(EgaisDocumentsService.class, "getEgaisDocument",
                "documentType", EgaisDocumentTypes.EGAIS_QUERY_ORGANIZATION, "id", query.getId());
        assertEquals(EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS, answered.getStatus());
        assertEquals(inn, answered.getItems().get(0).getOrgInfo().getInn());
        // revisionFrom -1 asks for all organizations, so the one from the reply is found by its
        // ClientRegId.
        final EgaisEntitiesUpdate entities = op(EgaisEntitiesService.class, "getEgaisEntitiesUpdate", "revisionFrom", -1, "dateFrom", null);
        final EgaisOrganizationEntity organization = entities.getOrganizations().stream()
                .filter(entity -> clientRegId.equals(entity.getClientRegId())).findFirst().orElseThrow();
        assertEquals("Supplier " + inn, organization.getFullName());
        final EgaisBalanceDocument balance = op(EgaisDocumentsService.class, "getEgaisDocument",
                "documentType", EgaisDocumentTypes.EGAIS_BALANCE, "id", balanceRequest.getId());
        assertEquals(EgaisBalanceDocumentStatus.REPLY_RECEIVED, balance.getBalanceStatus());
        // The RestsDate of the reply, parsed the same way, becomes the date the balance was
        // processed.
        assertEquals(DatatypeConverter.parseDateTime("2024-03-01T10:00:00").getTime(),
                balance.getDateProcessedByEgais());
        assertEquals(1, balance.getItems().size());
        assertEquals(alcCode, balance.getItems().get(0).getProductInfo().getAlcCode());
        // compareTo ignores scale, so 6 matches 6.000 as stored.
        assertEquals(0, new java.math.BigDecimal("6").compareTo(balance.getItems().get(0).getAmount()));
        assertEquals("FB-1", balance.getItems().get(0).getBRegId());
    }

    /** A document of the UTM from the connection's FSRAR id with the given body. */
    private static String documents(String fsRarId, String body) {
        // The root declares the rc, oref, rst and pref prefixes that the bodies above use.
        // ns:Owner carries the connection's FSRAR id.
        return "<ns:Documents Version=\"1.0\" xmlns:ns=\"http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01\""
                + " xmlns:rc=\"http://fsrar.ru/WEGAIS/ReplyClient_v2\" xmlns:oref=\"http://fsrar.ru/WEGAIS/ClientRef_v2\""
                + " xmlns:rst=\"http://fsrar.ru/WEGAIS/ReplyRests_v2\" xmlns:pref=\"http://fsrar.ru/WEGAIS/ProductRef_v2\"><ns:Owner><ns:FSRAR_ID>" + fsRarId
                + "</ns:FSRAR_ID></ns:Owner><ns:Document>" + body + "</ns:Document></ns:Documents>";
    }
}
