/*
 * Selling outgoing invoices: goods received at 10 per kg are put on a new outgoing invoice without prices,
 * and outgoingInvoice.sellByCostPrices prices it by the store cost on its date with the markup asked for.
 */
package resto.back.store.outgoingInvoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.back.accounting.Account;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentServiceTest;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentValidationResult;
import resto.back.pricing.PricingParameters;
import resto.back.store.OutgoingInvoice;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.chain.menu.RoundMode;
import resto.chain.menu.RoundRule;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.CafeSetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.awaitBalance;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.entityManager;
import static resto.back.store.StoreRpc.newGoods;
import static resto.back.store.StoreRpc.newSupplier;
import static resto.back.store.StoreRpc.op;
import static resto.back.store.StoreRpc.someStore;

/**
 * Public because other store tests import receive and newOutgoing to set up stock and sales.
 */
public class OutgoingInvoiceServiceTest {

    /** Goods received on the store: amount kg at the price, processed. */
    public static void receive(Product product, Store store, String amount, String price) {
        // Waiting for the balance to equal the amount just received holds only if the store held
        // none of this product before, so callers pass a freshly created product.
        assertTrue(DocumentServiceTest.save(DocumentServiceTest.newInvoice(product, store, amount, price),
                DocumentStatus.PROCESSED).isValid());
        awaitBalance(store, product, amount);
    }

    /** A new outgoing invoice of amount kg of the product for the sum to a new buyer, dated half an hour ago. */
    public static OutgoingInvoice newOutgoing(Product product, Store store, String amount, String sum) {
        final EntityManager em = entityManager();
        // The three accounts are read in one read-only transaction and handed back in an array;
        // their order must match the constructor: account to, revenue account, suppliers account.
        final Account[] accounts = em.callTransactedReadonly(() -> {
            final CafeSetup cafe = CafeSetup.getCafe();
            return new Account[]{cafe.getDefaultInvoiceAccountTo(), cafe.getDefaultInvoiceRevenueAccount(),
                    cafe.getAccounts().getSuppliersAccount()};
        });
        // The number comes from the service so that each invoice gets the next free
        // outgoing-invoice number.
        final String number = op(DocumentService.class, "getNextDocumentNumber", "documentType", DocumentType.OUTGOING_INVOICE);
        final OutgoingInvoice invoice = new OutgoingInvoice(new Date(System.currentTimeMillis() - 1800_000L), number,
                newSupplier(), accounts[0], accounts[1], accounts[2]);
        // The item carries the store itself, so the stock of that store is what the sale draws on.
        invoice.addItem(product, store, dec(amount), dec(sum));
        return invoice;
    }

    /**
     * Builds pricing input with the date set to now, rounding to 0.01 in MATH mode and the given
     * markup percent; for example a cost of 20 with "50" gives 20 * 1.5 = 30.00.
     */
    public static PricingParameters pricing(String markupPercent) {
        final PricingParameters parameters = new PricingParameters();
        parameters.setProducts(new ArrayList<>());
        parameters.setDate(new Date());
        parameters.setRoundRule(new RoundRule(RoundMode.MATH, dec("0.01")));
        parameters.setCustomMarkupPercent(dec(markupPercent));
        return parameters;
    }

    @Test
    void sellsByCostPricesWithMarkup() {
        final Product product = newGoods("sold-goods");
        final Store store = someStore();
        receive(product, store, "5", "10");
        // A sum of 0 means any non-zero sum read back later can only have come from
        // sellByCostPrices.
        final OutgoingInvoice invoice = newOutgoing(product, store, "2", "0");
        // Saved as NEW; the priced invoice is then read back from the service rather than from
        // this local object.
        assertTrue(DocumentServiceTest.save(invoice, DocumentStatus.NEW).isValid());

        final Map<Guid, DocumentValidationResult> results = op(OutgoingInvoiceService.class, "sellByCostPrices",
                "outgoingInvoiceIds", List.of(invoice.getId()), "pricingParameters", pricing("50"));
        // The result map is keyed by invoice id, and the invoice's entry must report no validation
        // errors.
        assertTrue(results.get(invoice.getId()).isValid(), results.toString());

        // Fetched again so the assertion sees the stored item sum, not the 0 still held by the
        // local invoice.
        final OutgoingInvoice sold = (OutgoingInvoice) (AbstractDocument<?>) op(DocumentService.class, "getDocument",
                "docType", DocumentType.OUTGOING_INVOICE, "id", invoice.getId());
        final BigDecimal sum = sold.getItems().get(0).getSum();
        // cost 2 kg * 10, 50 % markup
        assertEquals(0, dec("30").compareTo(sum), sum.toString());
    }
}
