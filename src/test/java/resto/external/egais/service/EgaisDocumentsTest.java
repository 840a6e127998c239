/*
 * Job tests of the EGAIS document services over the RPC servlet: organization queries, internal documents
 * (a shop write-off) saved, sent, deleted and restored, balance requests and repeal requests.
 */
package resto.external.egais.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.back.documents.DocumentValidationResult;
import resto.back.store.StoreRpc;
import resto.db.Guid;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.EgaisRegister;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.balance.EgaisBalanceDocumentStatus;
import resto.external.egais.model.balance.EgaisBalanceDocumentType;
import resto.external.egais.model.entities.EgaisQueryOrganization;
import resto.external.egais.model.repeal.EgaisRequestRepeal;
import resto.external.egais.model.shop.EgaisShopWriteoff;
import resto.external.egais.model.shop.EgaisShopWriteoffType;
import resto.rpc.ServiceResult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.callOp;
import static resto.back.store.StoreRpc.daysAgo;
import static resto.back.store.StoreRpc.op;

/**
 * Each call goes through the RPC servlet by service class and method name, with the parameters
 * passed as name, value pairs; callOp returns the ServiceResult so that refused calls can be
 * checked.
 */
class EgaisDocumentsTest {

    @BeforeAll
    static void startServer() {
        // the documents are entities: the server's contexts must be up before one is made
        StoreRpc.fixture();
    }

    @Test
    void organizationQueryIsQueuedOnceDeletedAndRestored() {
        // A unique id keeps the query apart from queries of other tests and runs, so the second
        // call below can only find this one.
        final String fsRarId = StoreRpc.uniqueName("rar");
        final Map<String, String> parameters = Map.of("INN", "7700000000");
        final EgaisQueryOrganization query = op(EgaisDocumentsService.class, "sendNewQueryOrganizationRequest",
                "sourceRarId", fsRarId, "apiVersion", EgaisApiVersion.V3, "parameters", parameters);
        final EgaisQueryOrganization again = op(EgaisDocumentsService.class, "sendNewQueryOrganizationRequest",
                "sourceRarId", fsRarId, "apiVersion", EgaisApiVersion.V3, "parameters", parameters);
        // Both calls have the same arguments; the second gives back the query already waiting
        // instead of a new one.
        assertEquals(query.getId(), again.getId(), "the same query waiting to be sent is not queued twice");

        final EgaisQueryOrganization stored = op(EgaisDocumentsService.class, "getEgaisDocument",
                "documentType", EgaisDocumentTypes.EGAIS_QUERY_ORGANIZATION, "id", query.getId());
        assertEquals(EgaisInternalDocumentStatus.TO_SEND, stored.getStatus());
        // Deleting reports true the first time and false once the query is already deleted;
        // restoring reports true.
        assertTrue(this.<Boolean>op2("deleteDocument", query.getId()));
        assertFalse(this.<Boolean>op2("deleteDocument", query.getId()));
        assertTrue(this.<Boolean>op2("unDeleteDocument", query.getId()));
        // The range runs from a day back to an hour ahead (3,600,000 ms), so a query made moments
        // ago lies inside it; with includeDeleted false, finding it proves the restore.
        final List<EgaisAbstractDocument<?>> documents = op(EgaisDocumentsService.class, "getEgaisDocuments",
                "dateFrom", daysAgo(1), "dateTo", new Date(System.currentTimeMillis() + 3600_000L),
                "includeDeleted", false, "departmentIds", null, "connections", null);
        assertTrue(documents.stream().anyMatch(document -> document.getId().equals(query.getId())));
    }

    /**
     * Shorthand for the methods taking only documentId; the result type comes from the call site,
     * as with the Boolean type witness above.
     */
    private <T> T op2(String method, Guid documentId) {
        return op(EgaisDocumentsService.class, method, "documentId", documentId);
    }

    @Test
    void writeoffIsSavedSentOnceAndRepealed() {
        // A new write-off in NO_ACK status with unique ids, so the checks by registration id meet
        // no other document.
        final EgaisShopWriteoff writeoff = new EgaisShopWriteoff(Guid.next(), EgaisInternalDocumentStatus.NO_ACK,
                EgaisRegister.STORE, EgaisShopWriteoffType.SPOILAGE, false, StoreRpc.uniqueName("rar"), null);
        writeoff.setDocumentRegId(StoreRpc.uniqueName("reg"));
        writeoff.setDocumentNumber(StoreRpc.uniqueName("W"));
        // saveOrUpdateDocument answers with a validation result, which must be valid for the later
        // send to have a saved document.
        assertTrue(((DocumentValidationResult) op(EgaisDocumentsService.class, "saveOrUpdateDocument",
                "newDocument", writeoff)).isValid());
        op(EgaisDocumentsService.class, "sendDocument", "documentId", writeoff.getId());
        final EgaisShopWriteoff sent = op(EgaisDocumentsService.class, "getEgaisDocument",
                "documentType", EgaisDocumentTypes.EGAIS_SHOP_WRITEOFF, "id", writeoff.getId());
        // Sending only queues the document: its status becomes TO_SEND.
        assertEquals(EgaisInternalDocumentStatus.TO_SEND, sent.getStatus());
        // The second send is refused; callOp keeps the failed result instead of failing the test.
        final ServiceResult twice = callOp(EgaisDocumentsService.class, "sendDocument", "documentId", writeoff.getId());
        assertFalse(twice.isSuccess(), "a document waiting to be sent is not sent again");

        final EgaisRequestRepeal repeal = op(EgaisRepealService.class, "sendRequestRepeal", "documentId", writeoff.getId());
        assertNotNull(repeal);
        // The repeal request refers to the write-off by its registration id.
        assertEquals(writeoff.getDocumentRegId(), repeal.getDocumentRegId());
        // Confirming and rejecting are for requests received from others, so both are refused for
        // a request this side made.
        assertFalse(callOp(EgaisRepealService.class, "confirmRequestRepeal", "repealId", repeal.getId()).isSuccess(),
                "our own request is not answered by us");
        assertFalse(callOp(EgaisRepealService.class, "rejectRequestRepeal", "repealId", repeal.getId()).isSuccess(),
                "our own request is not answered by us");
    }

    @Test
    void writeoffIsEditedOnlyBeforeItIsSent() {
        final EgaisShopWriteoff writeoff = new EgaisShopWriteoff(Guid.next(), EgaisInternalDocumentStatus.NO_ACK,
                EgaisRegister.STORE, EgaisShopWriteoffType.OTHER, false, StoreRpc.uniqueName("rar"), null);
        writeoff.setDocumentRegId(StoreRpc.uniqueName("reg"));
        writeoff.setDocumentNumber(StoreRpc.uniqueName("W"));
        op(EgaisDocumentsService.class, "saveOrUpdateDocument", "newDocument", writeoff);
        // The lookup by registration id finds the same document as the one saved by id.
        final EgaisShopWriteoff byRegId = op(EgaisDocumentsService.class, "getEgaisDocumentByRegId",
                "documentType", EgaisDocumentTypes.EGAIS_SHOP_WRITEOFF, "id", writeoff.getDocumentRegId());
        assertEquals(writeoff.getId(), byRegId.getId());

        // Starting updates takes the edit lock and stopping releases it; a second stop reports
        // false because no update is running.
        assertTrue((Boolean) op(EgaisDocumentsService.class, "startDocumentUpdates", "documentId", writeoff.getId(), "breakLock", false));
        assertTrue((Boolean) op(EgaisDocumentsService.class, "stopDocumentUpdates", "documentId", writeoff.getId()));
        assertFalse((Boolean) op(EgaisDocumentsService.class, "stopDocumentUpdates", "documentId", writeoff.getId()),
                "a document not being updated is not stopped again");
        op(EgaisDocumentsService.class, "sendDocument", "documentId", writeoff.getId());
        // Once the document waits to be sent, starting updates reports false.
        assertFalse((Boolean) op(EgaisDocumentsService.class, "startDocumentUpdates", "documentId", writeoff.getId(), "breakLock", false),
                "a document waiting to be sent is not edited");
        // The number is changed so that the save below is a real edit of the queued document, and
        // it is refused.
        writeoff.setDocumentNumber(StoreRpc.uniqueName("W"));
        assertFalse(callOp(EgaisDocumentsService.class, "saveOrUpdateDocument", "newDocument", writeoff).isSuccess(),
                "a document waiting to be sent is not saved");
    }

    @Test
    void editedWriteoffKeepsItsEditor() {
        final EgaisShopWriteoff writeoff = new EgaisShopWriteoff(Guid.next(), EgaisInternalDocumentStatus.NO_ACK,
                EgaisRegister.STORE, EgaisShopWriteoffType.OTHER, false, StoreRpc.uniqueName("rar"), null);
        writeoff.setDocumentRegId(StoreRpc.uniqueName("reg"));
        writeoff.setDocumentNumber(StoreRpc.uniqueName("W"));
        // The first save creates the document and the second, after the comment change, updates
        // it.
        op(EgaisDocumentsService.class, "saveOrUpdateDocument", "newDocument", writeoff);
        writeoff.setComment("edited");
        op(EgaisDocumentsService.class, "saveOrUpdateDocument", "newDocument", writeoff);
        final EgaisShopWriteoff edited = op(EgaisDocumentsService.class, "getEgaisDocument",
                "documentType", EgaisDocumentTypes.EGAIS_SHOP_WRITEOFF, "id", writeoff.getId());
        // Only the update fills the modified info, so a value here comes from the second save.
        assertNotNull(edited.getModifiedInfo(), "the edit is stored with its user and date");
    }

    @Test
    void balanceRequestIsSavedAndSentOnce() {
        // No document number is set yet, so the first save must be invalid.
        final EgaisBalanceDocument request = new EgaisBalanceDocument(Guid.next(), EgaisBalanceDocumentType.STORE,
                false, StoreRpc.uniqueName("rar"), null);
        final DocumentValidationResult unnumbered = op(EgaisBalanceService.class, "saveNewBalanceRequest", "newDocument", request);
        assertFalse(unnumbered.isValid(), "a request without a number is not saved");
        // Sending the request that was not saved fails as well.
        assertFalse(callOp(EgaisBalanceService.class, "sendBalanceRequest", "documentId", request.getId()).isSuccess());
        request.setDocumentNumber(StoreRpc.uniqueName("B"));
        assertTrue(((DocumentValidationResult) op(EgaisBalanceService.class, "saveNewBalanceRequest", "newDocument", request)).isValid());
        op(EgaisBalanceService.class, "sendBalanceRequest", "documentId", request.getId());
        final EgaisBalanceDocument sent = op(EgaisDocumentsService.class, "getEgaisDocument",
                "documentType", EgaisDocumentTypes.EGAIS_BALANCE, "id", request.getId());
        // After sending, the request waits as TO_SEND, and a second send is refused.
        assertEquals(EgaisBalanceDocumentStatus.TO_SEND, sent.getBalanceStatus());
        assertFalse(callOp(EgaisBalanceService.class, "sendBalanceRequest", "documentId", request.getId()).isSuccess());
    }
}
