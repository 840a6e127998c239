/*
 * Job tests of the EGAIS invoice services over the RPC servlet: outgoing invoices made by the client
 * (saved, read back, sent, answered acts), and an incoming invoice as the UTM exchange stores it (saved,
 * confirmed, rejected, edited, turned into a store invoice and into a returned outgoing invoice).
 */
package resto.external.egais.service;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.back.store.Product;
import resto.back.store.StoreRpc;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.back.store.pricelist.SupplierPriceListService;
import resto.db.Guid;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisOrganizationInfo;
import resto.external.egais.model.EgaisOrganizationType;
import resto.external.egais.model.EgaisProductInfo;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceItem;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceStatus;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceType;
import resto.front.User;
import resto.rpc.ServiceResult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.callOp;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.fresh;
import static resto.back.store.StoreRpc.op;

/**
 * Outgoing invoices are made by the client through the service; incoming ones are saved straight
 * to the database, as the UTM exchange stores them, and then handled through the services.
 */
class EgaisInvoicesTest {

    @BeforeAll
    static void startServer() {
        // the invoices are entities: the server's contexts must be up before one is made
        StoreRpc.fixture();
    }

    /**
     * The RAR id serves both as the organization id and as its short name, so each side of an
     * invoice gets distinct details from its unique id alone.
     */
    private static EgaisOrganizationInfo organization(String rarId) {
        return new EgaisOrganizationInfo(rarId, EgaisOrganizationType.UL, null, "Org " + rarId, rarId,
                "7700000000", "770001001", null, null, null, null);
    }

    @Test
    void outgoingInvoiceIsSavedOnceByNumberAndNotSentEmpty() {
        // Unique sender, recipient and number, so the duplicate check below can only meet this
        // test's invoice.
        final String sender = StoreRpc.uniqueName("rar");
        final String recipient = StoreRpc.uniqueName("rar");
        final String number = StoreRpc.uniqueName("WB");
        final Date date = StoreRpc.daysAgo(0);
        // The invoice has no items, which is why sending it must fail later.
        final EgaisOutgoingInvoice invoice = new EgaisOutgoingInvoice(EgaisOutgoingInvoiceType.WB_RETURN_FROM_ME,
                EgaisApiVersion.V3, false, null, null, sender, recipient, number, date,
                organization(sender), organization(recipient));
        final EgaisInvoiceSaveResult saved = op(EgaisOutgoingInvoicesService.class, "saveEgaisOutgoingInvoice",
                "egaisInvoice", invoice);
        // The service's error message is shown if the save fails.
        assertTrue(saved.isInvoiceSaved(), saved.getErrorMessage());
        final EgaisOutgoingInvoice stored = op(EgaisInvoicesService.class, "getEgaisInvoice", "id", invoice.getId());
        assertEquals(number, stored.getWbNumber());

        // A separate object with the same sender, number and date as the saved one, refused on
        // save.
        final EgaisOutgoingInvoice copy = new EgaisOutgoingInvoice(EgaisOutgoingInvoiceType.WB_RETURN_FROM_ME,
                EgaisApiVersion.V3, false, null, null, sender, recipient, number, date,
                organization(sender), organization(recipient));
        assertFalse(callOp(EgaisOutgoingInvoicesService.class, "saveEgaisOutgoingInvoice", "egaisInvoice", copy).isSuccess(),
                "a second invoice with the sender's number and date is refused");

        final ServiceResult send = callOp(EgaisOutgoingInvoicesService.class, "sendEgaisOutgoingInvoice",
                "egaisInvoiceId", invoice.getId());
        assertFalse(send.isSuccess(), "an invoice without positive amounts is not sent");
        final EgaisOutgoingInvoice unsent = op(EgaisInvoicesService.class, "getEgaisInvoice", "id", invoice.getId());
        // A refused send leaves the invoice in NO_ACK status.
        assertEquals(EgaisOutgoingInvoiceStatus.NO_ACK, unsent.getStatus());
        assertFalse(callOp(EgaisOutgoingInvoicesService.class, "confirmRecipientActWithChanges",
                "egaisInvoiceId", invoice.getId()).isSuccess(), "there is no act of the recipient to confirm");
        assertFalse(callOp(EgaisOutgoingInvoicesService.class, "rejectRecipientActWithChanges",
                "egaisInvoiceId", invoice.getId()).isSuccess(), "there is no act of the recipient to reject");
    }

    @Test
    void incomingInvoiceIsSavedAndAnsweredOnlyWithPositiveAmountsAndALicence() {
        final String shipper = StoreRpc.uniqueName("rar");
        final String recipient = StoreRpc.uniqueName("rar");
        // The constructor takes the recipient before the shipper; the invoice has no items, so it
        // has no positive amounts.
        final EgaisIncomingInvoice invoice = new EgaisIncomingInvoice(EgaisApiVersion.V3, true, null, null,
                recipient, shipper, StoreRpc.uniqueName("WB"), StoreRpc.daysAgo(0), organization(shipper), organization(recipient));
        invoice.setDateIncoming(new Date());
        StoreRpc.entityManager().runTransacted(invoice::save);

        final EgaisIncomingInvoice stored = op(EgaisInvoicesService.class, "getEgaisInvoice", "id", invoice.getId());
        stored.setComment("checked");
        // Both supplier-product flags are off, so the save stores the comment and leaves products
        // alone.
        op(EgaisIncomingInvoicesService.class, "saveEgaisIncomingInvoice", "egaisInvoice", stored,
                "updateSupplierProducts", false, "allowSupplierProductsUpdate", false);
        assertEquals("checked", StoreRpc.entityManager().callTransactedReadonly(() -> StoreRpc.entityManager()
                .getStrict(EgaisIncomingInvoice.class, invoice.getId()).getComment()));

        // For the front the incoming invoice comes as a one-element collection, since there are no
        // mark confirmations.
        final java.util.Collection<?> forFront = op(EgaisDocumentsFrontService.class, "getEgaisDocumentForFront",
                "documentType", EgaisDocumentTypes.EGAIS_INCOMING_INVOICE, "id", invoice.getId());
        assertEquals(1, forFront.size(), "the invoice without mark confirmations");
        // Asking for this id under the balance document type fails.
        assertFalse(callOp(EgaisDocumentsFrontService.class, "getEgaisDocumentForFront",
                "documentType", EgaisDocumentTypes.EGAIS_BALANCE, "id", invoice.getId()).isSuccess());
        final java.util.List<?> frontList = op(EgaisDocumentsFrontService.class, "getEgaisDocumentsForFront",
                "connections", java.util.List.of(recipient));
        // The front list for the recipient's connection stays empty while the invoice's B
        // registration is missing.
        assertTrue(frontList.isEmpty(), "an invoice whose B registration is not received is not shown on the front");

        final ServiceResult confirm = callOp(EgaisIncomingInvoicesService.class, "confirmEgaisInvoice", "egaisInvoiceId", invoice.getId());
        assertFalse(confirm.isSuccess(), "an invoice without positive amounts is not confirmed");
        final ServiceResult reject = callOp(EgaisIncomingInvoicesService.class, "rejectEgaisInvoice", "egaisInvoiceId", invoice.getId());
        // The error text is checked for "licen", which matches both spellings of licence.
        assertTrue(reject.getErrorString().contains("licen"), "the act goes to the UTM only with a licence: " + reject.getErrorString());
        assertFalse(callOp(EgaisIncomingInvoicesService.class, "editEgaisInvoice", "egaisInvoiceId", invoice.getId()).isSuccess(),
                "only a repealed invoice is edited again");

        // A store invoice made from the EGAIS invoice takes the waybill number as its incoming
        // document number.
        final resto.back.store.IncomingInvoice storeInvoice = op(EgaisIncomingInvoicesService.class, "createInvoice",
                "egaisInvoice", stored);
        assertEquals(invoice.getWbNumber(), storeInvoice.getIncomingDocumentNumber());
        final EgaisInvoiceCreateResult returned = op(EgaisOutgoingInvoicesService.class, "createReturnedOutgoingInvoice",
                "egaisInvoiceId", invoice.getId());
        assertNotNull(returned);
    }

    @Test
    void incomingInvoiceMovesTheAlcoholCodeToItsSupplierProduct() {
        final User supplier = StoreRpc.newSupplier();
        // Three goods: ours is the store product; before and theirs are supplier products of the
        // same price list row.
        final Product ours = StoreRpc.newGoods("egais-ours");
        final Product theirs = StoreRpc.newGoods("egais-theirs");
        final Product before = StoreRpc.newGoods("egais-before");
        final String alcCode = StoreRpc.uniqueName("alc");
        final resto.db.EntityManager em = StoreRpc.entityManager();
        em.runTransacted(() -> em.getStrict(Product.class, before.getId()).setEgaisAlcCode(alcCode));
        // The price list runs from a day back to ten days ahead and maps our product to both
        // supplier products.
        final SupplierPriceList list = new SupplierPriceList(supplier, StoreRpc.daysAgo(1), StoreRpc.daysAgo(-10));
        list.setItems(List.of(new SupplierPriceListItem(ours, before, Guid.EMPTY, dec("12"), dec("10")),
                new SupplierPriceListItem(ours, theirs, Guid.EMPTY, dec("12"), dec("10"))));
        // Existing lists with the same date are replaced, so the two items above are the only ones
        // for this supplier and date.
        op(SupplierPriceListService.class, "updatePriceLists", "priceLists", fresh(List.of(list)),
                "deleteWithSameDate", true, "saveWithErrors", false);
        final String shipper = StoreRpc.uniqueName("rar");
        final String recipient = StoreRpc.uniqueName("rar");
        final EgaisIncomingInvoice invoice = new EgaisIncomingInvoice(EgaisApiVersion.V3, true, null, null,
                recipient, shipper, StoreRpc.uniqueName("WB"), StoreRpc.daysAgo(0), organization(shipper), organization(recipient));
        invoice.setDateIncoming(new Date());
        em.runTransacted(invoice::save);

        final EgaisIncomingInvoice stored = op(EgaisInvoicesService.class, "getEgaisInvoice", "id", invoice.getId());
        stored.setSupplier(supplier);
        // The line carries the alcohol code now held by before, while naming theirs as its
        // supplier product.
        final EgaisIncomingInvoiceItem item = new EgaisIncomingInvoiceItem(1, "1", new EgaisProductInfo(null, true, null,
                "Vodka", "Vodka", alcCode, dec("0.5"), dec("40"), null, null, "200"), "FA-1");
        item.setProduct(ours);
        item.setSupplierProduct(theirs);
        stored.getItems().add(item);
        // the price list's other supplier product holds the line's alcohol code: saving moves it to the line's one
        op(EgaisIncomingInvoicesService.class, "saveEgaisIncomingInvoice", "egaisInvoice", stored,
                "updateSupplierProducts", true, "allowSupplierProductsUpdate", true);
        // After the save the code belongs to theirs, the line's supplier product.
        assertEquals(alcCode, em.callTransactedReadonly(() -> em.getStrict(Product.class, theirs.getId()).getEgaisAlcCode()));
    }
}
