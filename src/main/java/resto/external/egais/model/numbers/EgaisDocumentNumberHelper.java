/*
 * Assigns and saves numbers for EGAIS documents by turning each one into a lightweight stub
 * document that the shared numbering and validation services understand. Each public method builds
 * such a stub from the document's type, department, number and date, then either asks
 * DocumentNumberManager for a fresh number or runs DocumentService validation against an optional
 * previous version and saves the number on success. Validation warnings are treated as success
 * when the current validation context has warnings disabled. Document types without a numbering
 * stub are rejected with an exception.
 */
package resto.external.egais.model.numbers;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentValidationResult;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisAbstractInvoice;
import resto.external.egais.model.balance.EgaisBalanceStubDocument;
import resto.external.egais.model.entities.EgaisQueryFormAStubDocument;
import resto.external.egais.model.entities.EgaisQueryOrganizationStubDocument;
import resto.external.egais.model.entities.EgaisQueryProductStubDocument;
import resto.external.egais.model.markinfo.EgaisMarkFixStubDocument;
import resto.external.egais.model.markinfo.EgaisMarkUnFixStubDocument;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceStubDocument;
import resto.external.egais.model.shop.EgaisRequestRepealStubDocument;
import resto.external.egais.model.shop.EgaisSalesDocumentStub;
import resto.external.egais.model.shop.EgaisShopIncomingStubDocument;
import resto.external.egais.model.shop.EgaisShopTransferStubDocument;
import resto.external.egais.model.shop.EgaisShopWriteoffStubDocument;
import resto.rpc.ServiceMethodCaller;
import resto.utils.log4j.RestoLogger;

public class EgaisDocumentNumberHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * The number has to be set on the document before the save step, because the save step
     * rebuilds the stub from the document's current number; passing null as the old document
     * validates it as a brand-new document and throws if validation fails.
     */
    public static void generateAndSaveNewDocumentNumber(@NotNull EgaisAbstractDocument<?> egaisDocument) {
        egaisDocument.setDocumentNumber(generateNewDocumentNumber(egaisDocument));
        saveDocumentNumberWithValidationThrowing(egaisDocument, null);
    }

    @NotNull
    public static String generateNewDocumentNumber(@NotNull EgaisAbstractDocument<?> egaisDocument) {
        final EgaisAbstractStubDocument stubDocument = newStubDocument(egaisDocument);
        final DocumentNumberManager numberManager = RestoServiceLocator.get(DocumentNumberManager.class);
        return numberManager.generateNew(stubDocument);
    }

    public static void saveDocumentNumberWithValidationThrowing(
        @NotNull EgaisAbstractDocument<?> newEgaisDocument,
        @Nullable EgaisAbstractDocument<?> oldEgaisDocument
    ) {
        final DocumentValidationResult result =
            saveDocumentNumberWithValidation(newEgaisDocument, oldEgaisDocument);

        // The same error message is used for both message arguments, and the warning flag is
        // passed through so callers can tell a warning from a hard error.
        if (!result.isValid()) throw new DisplayableException(
            result.getErrorMessage(),
            result.getErrorMessage(),
            null,
            result.isWarning()
        );
    }

    /**
     * The old document may be null, in which case its stub is also null and validation runs
     * against no earlier version.
     */
    public static DocumentValidationResult saveDocumentNumberWithValidation(
        @NotNull EgaisAbstractDocument<?> newEgaisDocument,
        @Nullable EgaisAbstractDocument<?> oldEgaisDocument
    ) {
        final EgaisAbstractStubDocument newStubDocument = newStubDocument(newEgaisDocument);
        final EgaisAbstractStubDocument oldStubDocument = newStubDocument(oldEgaisDocument);
        final DocumentValidationResult result =
            DocumentService.validateDocumentNumber(newStubDocument, oldStubDocument);

        // On success a new result holding only the validated number and a true flag is returned,
        // so any message or warning details from the original result are dropped.
        if (result.isValid()) {
            newStubDocument.saveNumber();
            return new DocumentValidationResult(result.getDocumentNumber(), true);
        } else if (result.isWarning() && !ServiceMethodCaller.getValidationContext().isEnableWarnings()) {
            LOG.warn.format("Warnings suppressed when saving document %s: %s", newEgaisDocument, result);
            newStubDocument.saveNumber();
            return new DocumentValidationResult(result.getDocumentNumber(), true);
        }
        // On any other failure nothing is saved and the original result, with its message, is
        // returned.
        return result;
    }

    @Contract("null -> null; !null -> !null")
    @Nullable
    private static EgaisAbstractStubDocument newStubDocument(@Nullable EgaisAbstractDocument<?> egaisDocument) {
        if(egaisDocument == null) return null;

        final EgaisAbstractStubDocument stubDocument =
            newStubDocument(egaisDocument.getType(), egaisDocument.getDepartmentId());

        // Invoice numbers come from the waybill number as is, while other documents have their
        // number trimmed, with null becoming an empty string.
        final String documentNumber = egaisDocument instanceof EgaisAbstractInvoice
            ? ((EgaisAbstractInvoice) egaisDocument).getWbNumber()
            : StringUtils.trimToEmpty(egaisDocument.getDocumentNumber());

        // Для накладных номер и дата берутся из ТТН, для остальных
        // документов дата по умолчанию - операционная дата сессии.
        final Date dateIncoming = (egaisDocument instanceof EgaisAbstractInvoice)
            ? ((EgaisAbstractInvoice) egaisDocument).getWbDate()
            : (egaisDocument.getDateIncoming() != null
                ? egaisDocument.getDateIncoming()
                : TerminalSessionImpl.getOpDate()
            );

        stubDocument.setDocumentNumber(documentNumber);
        stubDocument.setDateIncoming(dateIncoming);

        return stubDocument;
    }

    /**
     * Maps each numbered EGAIS type to its stub class, and the department id is passed through
     * unchanged even when null; a null type fails at the switch with a NullPointerException.
     */
    private static EgaisAbstractStubDocument newStubDocument(
        @NotNull EgaisDocumentTypes egaisDocumentType,
        @Nullable Guid departmentId
    ) {
        switch (egaisDocumentType) {
            case EGAIS_SHOP_INCOMING:
                return new EgaisShopIncomingStubDocument(departmentId);
            case EGAIS_SHOP_TRANSFER:
                return new EgaisShopTransferStubDocument(departmentId);
            case EGAIS_OUTGOING_INVOICE:
                return new EgaisOutgoingInvoiceStubDocument(departmentId);
            case EGAIS_SHOP_WRITEOFF:
                return new EgaisShopWriteoffStubDocument(departmentId);
            case EGAIS_SALES_DOCUMENT:
                return new EgaisSalesDocumentStub(departmentId);
            case EGAIS_REQUEST_REPEAL:
                return new EgaisRequestRepealStubDocument(departmentId);
            case EGAIS_QUERY_ORGANIZATION:
                return new EgaisQueryOrganizationStubDocument(departmentId);
            case EGAIS_QUERY_PRODUCT:
                return new EgaisQueryProductStubDocument(departmentId);
            case EGAIS_QUERY_FORM_A:
                return new EgaisQueryFormAStubDocument(departmentId);
            case EGAIS_MARK_FIX:
                return new EgaisMarkFixStubDocument(departmentId);
            case EGAIS_MARK_UNFIX:
                return new EgaisMarkUnFixStubDocument(departmentId);
            // These four request and balance types all share the balance stub, so they draw from
            // and are validated within the same numbering.
            case EGAIS_QUERY_RESEND_INVOICE:
            case EGAIS_QUERY_NOT_ANSWERED_INVOICES:
            case EGAIS_MARK_BALANCE_QUERY:
            case EGAIS_BALANCE:
                return new EgaisBalanceStubDocument(departmentId);
            // Incoming invoices and mark confirmations are explicitly excluded from numbering, so
            // reaching here is a caller error.
            case EGAIS_INCOMING_INVOICE:
            case EGAIS_MARK_CONFIRM:
                throw RestoException.format(
                    "Document numbering is not applicable: %s",
                    egaisDocumentType
                );
            // Any type not listed above, including ones added to the enum later, fails here
            // instead of silently getting a default stub.
            default:
                throw RestoException.format(
                    "Document numbering not implemented: %s",
                    egaisDocumentType
                );
        }
    }
}
