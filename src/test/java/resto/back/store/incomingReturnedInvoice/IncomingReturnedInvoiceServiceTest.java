/*
 * Cost prices of returned goods: after an outgoing invoice of 2 kg of goods received at 10 per kg is
 * processed, incomingReturnedInvoice.getCostPricesByDocument gives the product's cost by that document.
 */
package resto.back.store.incomingReturnedInvoice;

import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.back.documents.DocumentServiceTest;
import resto.back.documents.DocumentStatus;
import resto.back.store.OutgoingInvoice;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.ProductValue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.awaitBalance;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.newGoods;
import static resto.back.store.StoreRpc.op;
import static resto.back.store.StoreRpc.someStore;
import static resto.back.store.outgoingInvoice.OutgoingInvoiceServiceTest.newOutgoing;
import static resto.back.store.outgoingInvoice.OutgoingInvoiceServiceTest.receive;

/**
 * The outgoing invoice sells at a price different from the receipt price, so the assertions can
 * tell which of the two the service returns as the cost.
 */
class IncomingReturnedInvoiceServiceTest {

    @Test
    void costPricesOfOutgoingInvoice() {
        final Product product = newGoods("returned-goods");
        final Store store = someStore();
        receive(product, store, "5", "10");
        // Sells 2 of the 5 kg for a sum of 40, which is 20 per kg against a receipt price of 10
        // per kg.
        final OutgoingInvoice outgoing = newOutgoing(product, store, "2", "40");
        assertTrue(DocumentServiceTest.save(outgoing, DocumentStatus.PROCESSED).isValid());
        // 5 - 2 = 3 kg; waiting for that balance ensures the outgoing movement exists before its
        // costs are read.
        awaitBalance(store, product, "3");

        final Map<Product, ProductValue> costs = op(IncomingReturnedInvoiceService.class, "getCostPricesByDocument",
                "outgoingInvoiceId", outgoing.getId());
        // The invoice has one item, so exactly one product must come back.
        assertEquals(1, costs.size(), costs.toString());
        final ProductValue value = costs.values().iterator().next();
        assertEquals(product.getId(), costs.keySet().iterator().next().getId());
        assertEquals(0, dec("2").compareTo(value.getAmount()), value.toString());
        // The expected cost is 10, the receipt price per kg, so the invoice's own 40 (20 per kg)
        // has no part in it.
        assertEquals(0, dec("10").compareTo(value.getCost()), value.toString());
    }
}
