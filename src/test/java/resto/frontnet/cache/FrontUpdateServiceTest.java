/*
 * RPC service "frontUpdate" as the front terminals call it: the card transactions of a terminal that await
 * verification are read from the database until marked verified; a batch update stores a customer in the
 * database; the front data import (importFrontDataV3) over the RPC servlet stores the front's orders and answers
 * success once the terminal's exchange state is stored (the scheduled job) and read back (a start), and an
 * order of an unknown session with the import's own error; the write-off of the goods it sells is costed in
 * the import's store session; a session whose sales write off from two stores saves two sales documents, numbered
 * in turn after the one saved before.
 */
package resto.frontnet.cache;

import java.math.BigDecimal;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.api.FrontTerminal;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.Product;
import resto.back.store.StoreBalance;
import resto.back.store.StoreService;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card_processing.CardTransactionType;
import resto.front.card_processing.plastek.PlastekCardTransaction;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.front.processing.SessionWriteoffHelper;
import resto.front.upgrade.dao.TerminalStateManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.byId;
import static resto.back.store.StoreRpc.daysAgo;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.eventually;
import static resto.back.store.StoreRpc.op;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.frontSale;
import static resto.front.FrontRpc.importArg;
import static resto.front.FrontRpc.newSoldGoods;
import static resto.front.FrontRpc.order;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.readDb;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.soldFrom;
import static resto.front.FrontRpc.write;

class FrontUpdateServiceTest {

    private static final java.lang.reflect.Type TRANSACTIONS = new TypeToken<Collection<PlastekCardTransaction>>() {}.getType();

    /** A card payment of the terminal, executed by the host or not, verified or not. */
    private static Guid cardTransaction(String terminalId, boolean executed, boolean verified) {
        return write(() -> {
            final PlastekCardTransaction transaction = new PlastekCardTransaction(Guid.next(), Guid.next(), null,
                    CardTransactionType.PAYMENT, new Date(), new BigDecimal("12.50"), terminalId);
            transaction.save();
            transaction.setExecuted(executed);
            transaction.setVerified(verified);
            return transaction.getId();
        });
    }

    private static List<Guid> forVerify(String terminalId) {
        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();
        final Collection<PlastekCardTransaction> transactions = call(TRANSACTIONS, "frontUpdate",
                "getPlastekTransactionsForVerify", "<terminalId>" + terminalId + "</terminalId>");
        return transactions.stream().map(PlastekCardTransaction::getId).collect(Collectors.toList());
    }

    @Test
    void readsCardTransactionsOfTerminalUntilVerified() {
        server();
        final String terminalId = "T-" + UUID.randomUUID();
        final Guid awaiting = cardTransaction(terminalId, true, false);
        cardTransaction(terminalId, false, false);
        cardTransaction(terminalId, true, true);
        cardTransaction("T-" + UUID.randomUUID(), true, false);

        assertEquals(List.of(awaiting), forVerify(terminalId));

        call("frontUpdate", "markCardTransactionsVerified", arg("transactionIds", new TypeToken<Collection<Guid>>() {}.getType(), List.of(awaiting)));
        assertEquals(List.of(), forVerify(terminalId));
    }

    @Test
    void batchUpdateStoresCustomer() {
        server();
        final Customer customer = new Customer(Guid.next(), null, "Batch customer " + UUID.randomUUID());
        final List<CachedEntity> update = new ArrayList<>(List.of(customer));
        call("frontUpdate", "performBatchUpdate", arg("update", new TypeToken<List<CachedEntity>>() {}.getType(), update));

        final Customer stored = readDb(() -> RestoServiceLocator.get(CustomerDao.class).getCustomerByIdNullable(customer.getId()));
        assertNotNull(stored);
        assertEquals(customer.getName(), stored.getName());
    }

    private static HttpResponse<String> importFrontData(ServerFixture fixture, FrontTerminal front, List<CachedEntity> entities) {
        return fixture.send(front.sign(
                HttpRequest.newBuilder(fixture.uri("/services/frontUpdate?methodName=importFrontDataV3")))
                .header("Content-Type", "text/xml; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString("<args>" + importArg(entities) + "</args>", StandardCharsets.UTF_8))
                .build());
    }

    @Test
    void importsFrontDataOverRpcServlet() {
        final ServerFixture fixture = server();
        final FrontTerminal front = FrontTerminal.register(fixture);
        final Product goods = newSoldGoods();
        final List<CachedEntity> sale = frontSale(goods, 7_000, new BigDecimal("24.70"), new BigDecimal("30.90"));
        assertTrue(importFrontData(fixture, front, frontSale(goods, 6_000, BigDecimal.TEN)).body().contains("<success>true</success>"));
        // the scheduled job stores the terminal's exchange state
        RestoServiceLocator.get(TerminalStateManager.class).executeWithTracking();

        final HttpResponse<String> response = importFrontData(fixture, front, sale);
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("<success>true</success>"), response.body());
        // after a start has read the stored states back, an order of a session the server does not know is
        // refused with the import's own error
        RestoServiceLocator.get(TerminalStateManager.class).initialize();
        final HttpResponse<String> refused = importFrontData(fixture, front, frontSale(goods, 8_000, BigDecimal.ONE).subList(1, 2));
        assertTrue(refused.body().contains("Session not found by sessionId"), refused.statusCode() + " " + refused.body());

        for (int n = 0; n < 2; n++) {
            final OrderPaymentEvent sent = order(sale, n);
            final OrderPaymentEvent stored = read(() -> RestoServiceLocator.get(EntityManager.class).get(OrderPaymentEvent.class, sent.getId()));
            assertNotNull(stored);
            assertEquals(7_000 + n, stored.getOrderNum());
            assertEquals(0, sent.getSumCash().compareTo(stored.getSumCash()), stored.getSumCash().toString());
        }
    }

    /** The numbers of the sales documents that the processing of the sale's session saved, in order. */
    private static List<Integer> salesDocumentNumbers(List<CachedEntity> sale, int count) {
        return eventually(() -> read(() -> SessionWriteoffHelper.getDocumentsBySessionId(List.of(DocumentType.SALES_DOCUMENT),
                order(sale, 0).getSessionId()).stream().map(document -> Integer.valueOf(((AbstractDocument<?>) document).getDocumentNumber()))
                .sorted().collect(Collectors.toList())), numbers -> numbers.size() == count);
    }

    @Test
    void sessionOfTwoStoresSavesSalesDocumentsNumberedInTurn() {
        final ServerFixture fixture = server();
        final FrontTerminal front = FrontTerminal.register(fixture);
        final Product kitchen = newSoldGoods(0);
        final List<CachedEntity> before = frontSale(kitchen, 11_000, BigDecimal.TEN);
        assertTrue(importFrontData(fixture, front, before).body().contains("<success>true</success>"));
        final int saved = salesDocumentNumbers(before, 1).get(0);

        final List<CachedEntity> sale = frontSale(List.of(kitchen, newSoldGoods(1)), 11_001, BigDecimal.TEN, BigDecimal.ONE);
        assertTrue(importFrontData(fixture, front, sale).body().contains("<success>true</success>"));
        assertEquals(List.of(saved + 1, saved + 2), salesDocumentNumbers(sale, 2));
    }

    @Test
    void importRecordsStoreChangesOfSoldGoods() {
        final ServerFixture fixture = server();
        final Product goods = newSoldGoods();
        final HttpResponse<String> response = importFrontData(fixture, FrontTerminal.register(fixture), frontSale(goods, 9_000, new BigDecimal("55")));
        assertTrue(response.body().contains("<success>true</success>"), response.body());

        // the write-off of the sold kilogram (dated by the session's day) is costed at the received price
        final StoreBalance balance = eventually(() -> op(StoreService.class, "getStoreProductsBalance", "timestamp", daysAgo(-2),
                "store", soldFrom(goods), "products", List.of(goods)), b -> byId(b.getAmounts(), goods).compareTo(dec("2")) == 0);
        assertEquals(0, dec("20").compareTo(byId(balance.getSums(), goods)), balance.getSums().toString());
    }
}
