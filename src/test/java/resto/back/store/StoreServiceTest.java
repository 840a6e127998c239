/*
 * Stock balances and cost prices: 5 kg of a new goods product received at 10 and 3 kg at 20 give a store
 * balance of 8 kg worth 110; the balance without the second invoice's movements is 5 kg; the sliding average
 * cost on the store is 110 / 8 = 13.75.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.back.documents.DocumentServiceTest;
import resto.back.documents.DocumentStatus;
import resto.back.store.balance.StoresProductsBalance;
import resto.utils.EvaluableDecimalValue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.awaitBalance;
import static resto.back.store.StoreRpc.byId;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.eventually;
import static resto.back.store.StoreRpc.newGoods;
import static resto.back.store.StoreRpc.op;
import static resto.back.store.StoreRpc.someStore;
import static resto.back.store.outgoingInvoice.OutgoingInvoiceServiceTest.receive;

class StoreServiceTest {

    private static BigDecimal amountWithout(IncomingInvoice document, Store store, Product product) {
        final StoresProductsBalance balance = op(StoreService.class, "getStoresBalanceExceptDocumentForProducts",
                "timestamp", new Date(), "documentId", document.getId(), "stores", List.of(store), "products", List.of(product));
        return balance.getStores().stream().filter(s -> s.getId().equals(store.getId()))
                .map(s -> byId(balance.getBalance(s).getAmounts(), product)).findFirst().orElse(BigDecimal.ZERO);
    }

    @Test
    void balancesAndSlidingAverageCost() {
        final Product product = newGoods("balance-goods");
        final Store store = someStore();
        receive(product, store, "5", "10");
        final IncomingInvoice second = DocumentServiceTest.newInvoice(product, store, "3", "20");
        assertTrue(DocumentServiceTest.save(second, DocumentStatus.PROCESSED).isValid());
        assertEquals(0, dec("110").compareTo(byId(awaitBalance(store, product, "8").getSums(), product)));

        // the movements of a document are read from the database, which they reach by the asynchronous flush
        final BigDecimal amount = eventually(() -> amountWithout(second, store, product), a -> a.compareTo(dec("5")) == 0);
        assertEquals(0, dec("5").compareTo(amount), amount.toString());

        final Map<Product, EvaluableDecimalValue> costs = op(StoreService.class, "getSlidingAvgProductCostsForProducts",
                "date", new Date(), "stores", List.of(store), "products", List.of(product), "withEstimatedPurchasePrices", false);
        final BigDecimal cost = costs.entrySet().stream().filter(e -> e.getKey().getId().equals(product.getId()))
                .map(e -> e.getValue().toBigDecimal()).findFirst().orElseThrow(() -> new AssertionError(costs.toString()));
        assertEquals(0, dec("13.75").compareTo(cost), cost.toString());
    }
}
