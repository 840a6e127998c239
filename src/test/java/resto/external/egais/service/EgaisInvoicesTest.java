/*
 * Job tests of the EGAIS invoice services over the RPC servlet: outgoing invoices made by the client
 * (saved, read back, sent, answered acts), and an incoming invoice as the UTM exchange stores it (saved,
 * confirmed, rejected, edited, turned into a store invoice and into a returned outgoing invoice).
 */
package resto.external.egais.service;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.back.store.StoreRpc;
import resto.db.Guid;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisOrganizationInfo;
import resto.external.egais.model.EgaisOrganizationType;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceStatus;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceType;
import resto.rpc.ServiceResult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.callOp;
import static resto.back.store.StoreRpc.op;

class EgaisInvoicesTest {

    @BeforeAll
    static void startServer() {
        // the invoices are entities: the server's contexts must be up before one is made
        StoreRpc.fixture();
    }

    private static EgaisOrganizationInfo organization(String rarId) {
        return new EgaisOrganizationInfo(rarId, EgaisOrganizationType.UL, null, "Org " + rarId, rarId,
                "7700000000", "770001001", null, null, null, null);
    }

    @Test
    void outgoingInvoiceIsSavedOnceByNumberAndNotSentEmpty() {
        final String sender = StoreRpc.uniqueName("rar");
        final String recipient = StoreRpc.uniqueName("rar");
        final String number = StoreRpc.uniqueName("WB");
        final Date date = StoreRpc.daysAgo(0);
        final EgaisOutgoingInvoice invoice = new EgaisOutgoingInvoice(EgaisOutgoingInvoiceType.WB_RETURN_FROM_ME,
                EgaisApiVersion.V3, false, null, null, sender, recipient, number, date,
                organization(sender), organization(recipient));
        final EgaisInvoiceSaveResult saved = op(EgaisOutgoingInvoicesService.class, "saveEgaisOutgoingInvoice",
                "egaisInvoice", invoice);
        assertTrue(saved.isInvoiceSaved(), saved.getErrorMessage());
        final EgaisOutgoingInvoice stored = op(EgaisInvoicesService.class, "getEgaisInvoice", "id", invoice.getId());
        assertEquals(number, stored.getWbNumber());

        final EgaisOutgoingInvoice copy = new EgaisOutgoingInvoice(EgaisOutgoingInvoiceType.WB_RETURN_FROM_ME,
                EgaisApiVersion.V3, false, null, null, sender, recipient, number, date,
                organization(sender), organization(recipient));
        assertFalse(callOp(EgaisOutgoingInvoicesService.class, "saveEgaisOutgoingInvoice", "egaisInvoice", copy).isSuccess(),
                "a second invoice with the sender's number and date is refused");

        final ServiceResult send = callOp(EgaisOutgoingInvoicesService.class, "sendEgaisOutgoingInvoice",
                "egaisInvoiceId", invoice.getId());
        assertFalse(send.isSuccess(), "an invoice without positive amounts is not sent");
        final EgaisOutgoingInvoice unsent = op(EgaisInvoicesService.class, "getEgaisInvoice", "id", invoice.getId());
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
        final EgaisIncomingInvoice invoice = new EgaisIncomingInvoice(EgaisApiVersion.V3, true, null, null,
                recipient, shipper, StoreRpc.uniqueName("WB"), StoreRpc.daysAgo(0), organization(shipper), organization(recipient));
        invoice.setDateIncoming(new Date());
        StoreRpc.entityManager().runTransacted(invoice::save);

        final EgaisIncomingInvoice stored = op(EgaisInvoicesService.class, "getEgaisInvoice", "id", invoice.getId());
        stored.setComment("checked");
        op(EgaisIncomingInvoicesService.class, "saveEgaisIncomingInvoice", "egaisInvoice", stored,
                "updateSupplierProducts", false, "allowSupplierProductsUpdate", false);
        assertEquals("checked", StoreRpc.entityManager().callTransactedReadonly(() -> StoreRpc.entityManager()
                .getStrict(EgaisIncomingInvoice.class, invoice.getId()).getComment()));

        final java.util.Collection<?> forFront = op(EgaisDocumentsFrontService.class, "getEgaisDocumentForFront",
                "documentType", EgaisDocumentTypes.EGAIS_INCOMING_INVOICE, "id", invoice.getId());
        assertEquals(1, forFront.size(), "the invoice without mark confirmations");
        assertFalse(callOp(EgaisDocumentsFrontService.class, "getEgaisDocumentForFront",
                "documentType", EgaisDocumentTypes.EGAIS_BALANCE, "id", invoice.getId()).isSuccess());
        final java.util.List<?> frontList = op(EgaisDocumentsFrontService.class, "getEgaisDocumentsForFront",
                "connections", java.util.List.of(recipient));
        assertTrue(frontList.isEmpty(), "an invoice whose B registration is not received is not shown on the front");

        final ServiceResult confirm = callOp(EgaisIncomingInvoicesService.class, "confirmEgaisInvoice", "egaisInvoiceId", invoice.getId());
        assertFalse(confirm.isSuccess(), "an invoice without positive amounts is not confirmed");
        final ServiceResult reject = callOp(EgaisIncomingInvoicesService.class, "rejectEgaisInvoice", "egaisInvoiceId", invoice.getId());
        assertTrue(reject.getErrorString().contains("licen"), "the act goes to the UTM only with a licence: " + reject.getErrorString());
        assertFalse(callOp(EgaisIncomingInvoicesService.class, "editEgaisInvoice", "egaisInvoiceId", invoice.getId()).isSuccess(),
                "only a repealed invoice is edited again");

        final resto.back.store.IncomingInvoice storeInvoice = op(EgaisIncomingInvoicesService.class, "createInvoice",
                "egaisInvoice", stored);
        assertEquals(invoice.getWbNumber(), storeInvoice.getIncomingDocumentNumber());
        final EgaisInvoiceCreateResult returned = op(EgaisOutgoingInvoicesService.class, "createReturnedOutgoingInvoice",
                "egaisInvoiceId", invoice.getId());
        assertNotNull(returned);
    }
}
