/*
 * Types of documents exchanged with external systems. A type that stands for a stored document
 * names its native DocumentType; the types built from other data (cash flow, profit taking, orders
 * of sessions, employee time sheets) have none.
 */
package resto.transfer.documents;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.db.DataClass;

/**
 * Тип документа обмена.
 */
@DataClass
public enum ExternalDocumentType {
    INCOMING_INVOICE(DocumentType.INCOMING_INVOICE),
    INCOMING_INVENTORY(DocumentType.INCOMING_INVENTORY),
    INCOMING_SERVICE(DocumentType.INCOMING_SERVICE),
    OUTGOING_SERVICE(DocumentType.OUTGOING_SERVICE),
    WRITEOFF_DOCUMENT(DocumentType.WRITEOFF_DOCUMENT),
    SALES_DOCUMENT(DocumentType.SALES_DOCUMENT),
    INTERNAL_TRANSFER(DocumentType.INTERNAL_TRANSFER),
    OUTGOING_INVOICE(DocumentType.OUTGOING_INVOICE),
    RETURNED_INVOICE(DocumentType.RETURNED_INVOICE),
    INCOMING_RETURNED_INVOICE(DocumentType.INCOMING_RETURNED_INVOICE),
    PRODUCTION_DOCUMENT(DocumentType.PRODUCTION_DOCUMENT),
    TRANSFORMATION_DOCUMENT(DocumentType.TRANSFORMATION_DOCUMENT),
    DISASSEMBLE_DOCUMENT(DocumentType.DISASSEMBLE_DOCUMENT),
    CASH_FLOW(null),
    PROFIT_TAKING_DOCUMENT(null),
    SESSION_ORDERS(null),
    EMPLOYEE_TIME_ACCOUNTING(null),
    EMPLOYEE_TIME_ACCOUNTING_WITH_DAYS_NIGHTS_AND_OTHER_GROUPING(null);

    @Nullable
    private final DocumentType nativeType;

    ExternalDocumentType(@Nullable DocumentType nativeType) {
        this.nativeType = nativeType;
    }

    /**
     * Внутренний тип документа или null, если документ строится не из хранимого документа.
     */
    @Nullable
    public DocumentType getNativeType() {
        return nativeType;
    }
}
