/*
 * The `export` RPC service: the sales (cash session) export by revision answers a missing start with the
 * current global revision and a start past every session with no sessions and the start revision; the
 * document headers of incoming and outgoing invoices are listed in one call.
 */
package resto.transfer;

import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import resto.config.ConfigRpc;
import resto.front.payment.CashPaymentType;
import resto.transfer.documents.ExternalDocument;
import resto.transfer.documents.ExternalDocumentType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

/**
 * Each test looks up an ExportService method by name and calls it through ConfigRpc, binding each
 * argument to a parameter name.
 */
class ExportServiceTest {

    @Test
    void exportsSessionsByRevision() {
        final Method sessions = op(ExportService.class, "exportSessionsByRevision");
        // A revisionFrom of -1 means there is no start. The answer then carries no sessions, only
        // the current global revision, which must be positive.
        final SessionsWithRevision current = ConfigRpc.call(sessions, arg(sessions, "revisionFrom", -1),
                arg(sessions, "onlyClosed", true), arg(sessions, "clientInfo", ClientInfo.createCoffeHouseClient()),
                arg(sessions, "lastExportNumber", null));
        assertNull(current.getSessions());
        assertTrue(current.getRevision() > 0);
        // Adding one million puts the start past any revision the server could reach during the
        // test.
        final int beyond = current.getRevision() + 1_000_000;
        final SessionsWithRevision none = ConfigRpc.call(sessions, arg(sessions, "revisionFrom", beyond),
                arg(sessions, "onlyClosed", false), arg(sessions, "clientInfo", ClientInfo.createCoffeHouseClient()),
                arg(sessions, "lastExportNumber", null));
        assertNull(none.getSessions());
        // With nothing to export, the start revision is returned unchanged.
        assertEquals(beyond, none.getRevision());
    }

    @Test
    void listsHeadersOfIncomingAndOutgoingInvoicesInOneCall() {
        final Method headers = op(ExportService.class, "getAllDocumentHeaders");
        // Both invoice types are asked for in a single call through one EnumSet.
        final List<ExternalDocument> result = ConfigRpc.call(headers, arg(headers, "types",
                EnumSet.of(ExternalDocumentType.INCOMING_INVOICE, ExternalDocumentType.OUTGOING_INVOICE)),
                arg(headers, "inOpenedPeriod", false));
        // Only a non-null list is required, since the store may hold no invoices of either type.
        assertNotNull(result);
    }

    @Test
    void namesRKeeperTableOfPaymentTypeSubclass() {
        // A subclass of the payment type still maps to the payment type's table name.
        assertEquals(MappingConst.R_KEEPER_PAYMENT_TYPE.getName(), MappingConst.getRKeeperTableName(CashPaymentType.class, false));
    }
}
