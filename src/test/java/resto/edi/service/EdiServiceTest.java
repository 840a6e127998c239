/*
 * Job tests of the edi RPC service: external EDI systems made, renamed, deleted and restored, purchase
 * orders confirmed, despatched (with an invoice) and executed by hand (their supplier can be edited but keeps
 * its EDI system meanwhile), sent and cancelled through the external EDI API, the purchases deviations
 * reports, and the Kontur FTP connection check against a small local FTP stand-in (a server socket
 * answering the login dialogue). An invoice made from a line that the supplier confirmed changed takes the
 * confirmed sum without VAT.
 */
package resto.edi.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.StoreRpc;
import resto.config.ConfigRpc;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.edi.deviationsreport.OrderDeviationType;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderItem;
import resto.edi.documents.EdiOrderItemStatus;
import resto.edi.documents.EdiOrderStatus;
import resto.edi.systems.EdiSystem;
import resto.front.User;
import resto.web.UsersService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.callOp;
import static resto.back.store.StoreRpc.op;

/**
 * Each test makes its own EDI systems and suppliers under fresh ids and unique names, so the tests
 * share the running server without touching each other's data.
 */
class EdiServiceTest {

    @BeforeAll
    static void startServer() {
        // the orders are entities: the server's contexts must be up before one is made
        StoreRpc.fixture();
    }

    private static EdiSystem system(Guid id) {
        final EntityManager em = StoreRpc.entityManager();
        // Each call reads a fresh copy in its own read-only transaction; the tests compare stored
        // states through these reads, not through the objects they passed in.
        return em.callTransactedReadonly(() -> em.getStrict(EdiSystem.class, id));
    }

    private static EdiOrderDocument order(Guid orderId) {
        final EntityManager em = StoreRpc.entityManager();
        return em.callTransactedReadonly(() -> em.getStrict(EdiOrderDocument.class, orderId));
    }

    /** An external EDI system made through the service and a supplier that trades through it. */
    private static User supplierOn(Guid systemId) {
        // The caller picks the system id, so it can find the system again without reading the
        // service's answer.
        op(EdiService.class, "createExternalEdiSystem", "id", systemId, "name", StoreRpc.uniqueName("edi"));
        final User supplier = StoreRpc.newSupplier();
        final EntityManager em = StoreRpc.entityManager();
        em.runTransacted(() -> em.getStrict(User.class, supplier.getId()).setEdiSystem(em.getStrict(EdiSystem.class, systemId)));
        // Read again after the transaction so the returned supplier carries the EDI system just
        // set.
        return em.callTransactedReadonly(() -> em.getStrict(User.class, supplier.getId()));
    }

    private static EdiOrderDocument newOrder(Guid systemId, User supplier) {
        // Built in memory only, in the PROCESSED status that manual confirmation starts from; it
        // is read back by id only after a service call has taken it.
        final EdiOrderDocument order = new EdiOrderDocument(system(systemId), supplier, StoreRpc.someStore(),
                StoreRpc.uniqueName("O"), new Date());
        order.setEdiStatus(EdiOrderStatus.PROCESSED);
        return order;
    }

    @Test
    void externalSystemIsRenamedDeletedAndRestored() {
        final Guid id = Guid.next();
        op(EdiService.class, "createExternalEdiSystem", "id", id, "name", StoreRpc.uniqueName("edi"));
        op(EdiService.class, "updateExternalEdiSystem", "id", id, "name", "renamed " + id, "delete", false);
        assertEquals("renamed " + id, system(id).getName());
        op(EdiService.class, "deleteOrRestoreEdiSystems", "ediSystems", List.of(id), "delete", true);
        assertTrue(system(id).isDeleted());
        op(EdiService.class, "updateExternalEdiSystem", "id", id, "name", "restored " + id, "delete", false);
        assertFalse(system(id).isDeleted());
    }

    @Test
    void orderIsConfirmedDespatchedWithAnInvoiceAndExecutedByHand() {
        final Guid systemId = Guid.next();
        final User supplier = supplierOn(systemId);
        final EdiOrderDocument order = newOrder(systemId, supplier);
        op(EdiService.class, "confirmOrdersManually", "orders", List.of(order));
        assertEquals(EdiOrderStatus.CONFIRMED, order(order.getId()).getEdiStatus());
        // A fresh copy is sent, so the refusal follows from its stored CONFIRMED status rather
        // than from the stale object.
        assertFalse(callOp(EdiService.class, "confirmOrdersManually", "orders", List.of(order(order.getId()))).isSuccess(),
                "only a processed order is confirmed");
        assertFalse(callOp(EdiService.class, "deleteOrRestoreEdiSystems", "ediSystems", List.of(systemId), "delete", true).isSuccess(),
                "a system with pending orders is not deleted");
        // A by-value copy with the same id and a new name; it keeps the supplier flag and the same
        // EDI system, and this first update is expected to succeed.
        final User renamed = new User(supplier.getId(), StoreRpc.uniqueName("supplier"));
        renamed.setSupplier(true);
        renamed.setEdiSystem(system(systemId));
        op(UsersService.class, "updateUser", "user", new ByValue<>(renamed));
        final Guid otherId = Guid.next();
        op(EdiService.class, "createExternalEdiSystem", "id", otherId, "name", StoreRpc.uniqueName("edi"));
        // Only the EDI system differs from the accepted update, so the refusal below isolates the
        // rule that pending orders keep the supplier's system.
        renamed.setEdiSystem(system(otherId));
        assertFalse(callOp(UsersService.class, "updateUser", "user", new ByValue<>(renamed)).isSuccess(),
                "a supplier with pending orders keeps its EDI system");

        // With createInvoice true the despatch is expected to leave exactly one invoice on the
        // order, which getInvoices confirms.
        op(EdiService.class, "despatchOrdersManually", "orders", List.of(order(order.getId())), "createInvoice", true);
        assertEquals(EdiOrderStatus.DESPATCHED, order(order.getId()).getEdiStatus());
        final Collection<?> invoices = op(EdiService.class, "getInvoices", "ediOrderId", order.getId());
        assertEquals(1, invoices.size());
        op(EdiService.class, "executeOrdersManually", "orders", List.of(order(order.getId())));
        assertEquals(EdiOrderStatus.EXECUTED, order(order.getId()).getEdiStatus());
        // An invoice can still be made from the executed order.
        assertNotNull(op(EdiService.class, "createInvoice", "ediOrder", order(order.getId())));
    }

    @Test
    void invoiceOfAChangedLineTakesTheConfirmedSumWithoutVat() {
        final Guid systemId = Guid.next();
        final EdiOrderDocument order = newOrder(systemId, supplierOn(systemId));
        // the status change records its event, as on a supplier's answer
        ConfigRpc.write(() -> {
            order.setEdiStatus(EdiOrderStatus.CONFIRMED_WITH_CHANGES);
            // Returning null only gives the write callback the result it needs.
            return null;
        });
        final Product goods = StoreRpc.newGoods("edi-changed");
        // The line is ordered as 10 and marked CHANGED, so its confirmed fields, not the ordered
        // ones, should feed the invoice.
        final EdiOrderItem item = new EdiOrderItem(order, EdiOrderItemStatus.CHANGED, 1, goods, StoreRpc.dec("10"));
        item.setEdiAmountUnit(StoreRpc.kilogram());
        item.setOnePlaceAmount(BigDecimal.ONE);
        item.setPrice(StoreRpc.dec("100"));
        // Ordered: 10 kg at 100 gives 1000 without VAT and 1200 with it.
        item.setSum(StoreRpc.dec("1000"));
        item.setSumWithVAT(StoreRpc.dec("1200"));
        item.setConfirmedEdiAmountUnit(StoreRpc.kilogram());
        // Confirmed: 8 kg at 100 gives 800 without VAT; at 120 a unit with VAT, 960.
        item.setConfirmedAmount(StoreRpc.dec("8"));
        item.setConfirmedOnePlaceAmount(BigDecimal.ONE);
        item.setConfirmedPrice(StoreRpc.dec("100"));
        item.setConfirmedPriceVAT(StoreRpc.dec("120"));
        item.setConfirmedSum(StoreRpc.dec("800"));
        item.setConfirmedSumVAT(StoreRpc.dec("960"));
        // The item is only added in memory; the order is handed to createInvoice as it stands.
        order.addItem(item);

        final EdiIncomingInvoice invoice = op(EdiService.class, "createInvoice", "ediOrder", order);
        final IncomingInvoiceItem line = invoice.getItems().get(0);
        // The invoice line takes the confirmed 960 as its sum and 800 as its sum without VAT, not
        // the ordered 1200 and 1000.
        assertEquals(0, StoreRpc.dec("960").compareTo(line.getSum()), String.valueOf(line.getSum()));
        assertEquals(0, StoreRpc.dec("800").compareTo(line.getSumWithoutNds()), String.valueOf(line.getSumWithoutNds()));
    }

    @Test
    void orderIsSentThroughTheSuppliersSystemAndCancelled() {
        final Guid systemId = Guid.next();
        final User supplier = supplierOn(systemId);
        final EdiOrderDocument order = newOrder(systemId, supplier);
        op(EdiService.class, "sendOrders", "orders", List.of(order));
        final EdiOrderStatus sent = order(order.getId()).getEdiStatus();
        // Both sending statuses are allowed here; the test does not pin which one the service
        // sets.
        assertTrue(sent == EdiOrderStatus.TO_SEND || sent == EdiOrderStatus.TO_SEND_REQ, sent.name());
        op(EdiService.class, "cancelOrders", "orders", List.of(order(order.getId())));
        // The cancel gets a fresh copy carrying the sending status.
        assertEquals(EdiOrderStatus.CANCELED, order(order.getId()).getEdiStatus());

        // A supplier from newSupplier has no EDI system set, unlike the ones from supplierOn.
        final EdiOrderDocument unspecified = newOrder(systemId, StoreRpc.newSupplier());
        assertFalse(callOp(EdiService.class, "sendOrders", "orders", List.of(unspecified)).isSuccess(),
                "a supplier without EDI system cannot be sent an order");
    }

    @Test
    void deviationsReports() {
        // Over the last day with every filter null; only a non-null result is checked, since the
        // rows depend on whatever orders exist.
        final Collection<?> report = op(EdiService.class, "buildPurchasesDeviationsReport", "dateFrom", StoreRpc.daysAgo(1),
                "dateTo", new Date(), "supplierFilter", null, "storeFilter", null, "deviationFilter", null);
        assertNotNull(report);
        assertNotNull(op(EdiService.class, "buildInternalPurchasesDeviationsReport", "dateFrom", StoreRpc.daysAgo(1),
                "dateTo", new Date(), "supplierFilter", null, "storeFilter", null, "franchiseSuppliers", null,
                "deviationFilter", Set.of(OrderDeviationType.AMOUNT)));
        // The same call with NO_RECEIVES as the only deviation kind is refused.
        assertFalse(callOp(EdiService.class, "buildInternalPurchasesDeviationsReport", "dateFrom", StoreRpc.daysAgo(1),
                "dateTo", new Date(), "supplierFilter", null, "storeFilter", null, "franchiseSuppliers", null,
                "deviationFilter", Set.of(OrderDeviationType.NO_RECEIVES)).isSuccess(), "only the amount deviations are reported");
    }

    @Test
    void konturFtpConnectionIsCheckedWithTheLogin() throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback only; the backlog of 5 is
        // enough for the two check calls.
        try (ServerSocket ftp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            final Thread server = new Thread(() -> {
                // Two connections are served, one for each check call below.
                for (int i = 0; i < 2; i++) {
                    try (Socket socket = ftp.accept()) {
                        answerLogin(socket);
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "ftp-stand-in");
            // A daemon thread cannot keep the JVM alive if a connection never comes.
            server.setDaemon(true);
            server.start();
            // The first check sends the accepted password and must succeed.
            op(EdiService.class, "testKonturFtpConnection", "host", "localhost", "port", ftp.getLocalPort(),
                    "user", "edi", "passwd", "secret");
            assertFalse(callOp(EdiService.class, "testKonturFtpConnection", "host", "localhost", "port", ftp.getLocalPort(),
                    "user", "edi", "passwd", "wrong").isSuccess(), "a refused login fails the check");
        }
    }

    /** The FTP login dialogue: the password "secret" is accepted, any other refused. */
    private static void answerLogin(Socket socket) throws IOException {
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        // Autoflush in PrintWriter acts only on println, printf and format, so every print below
        // is followed by an explicit flush.
        final PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.US_ASCII);
        // FTP clients wait for the 220 greeting before sending USER.
        out.print("220 ready\r\n");
        out.flush();
        String line;
        // readLine returns null when the client closes the connection without QUIT, ending the
        // dialogue.
        while ((line = in.readLine()) != null) {
            if (line.startsWith("USER")) {
                out.print("331 password please\r\n");
            } else if (line.startsWith("PASS")) {
                // Only the exact PASS line with the accepted password gets 230; anything else gets
                // 530, which the check reports as a failure.
                out.print(line.equals("PASS secret") ? "230 logged in\r\n" : "530 login incorrect\r\n");
            } else if (line.startsWith("QUIT")) {
                out.print("221 bye\r\n");
                out.flush();
                // The socket is closed by the caller's try-with-resources after this return.
                return;
            } else {
                // Any other command, such as one sent after login, gets 502 and the dialogue goes
                // on.
                out.print("502 not implemented\r\n");
            }
            out.flush();
        }
    }
}
