/*
 * Builds list records for outgoing invoice-type documents on top of CostDocumentRecordBuilder.
 * fillRecord adds each projected sum to the total cost the record already holds. build first lets
 * the base class produce the records, then copies each document's manual payment date and due date
 * onto the record at the same position.
 */
package resto.back.store;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionType;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.OutgoingDocumentListRecord;
import resto.db.hibernate.CriteriaResult;
import resto.index.IntervalCriteria;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

public class OutgoingDocumentRecordBuilder<TDoc extends AbstractInvoiceDocument<?>>
        extends CostDocumentRecordBuilder<TDoc> {

    public OutgoingDocumentRecordBuilder(TransactionType type) {
        super(type);
    }

    @Override
    protected void fillRecord(CriteriaResult cr, AccountingDocumentListRecord record_) {
        OutgoingDocumentListRecord record = (OutgoingDocumentListRecord) record_;

        // The sum passes through DecimalUtils.guardNulls before use. It is then added to the
        // record's current total rather than replacing it, so any cost already on the record is
        // kept.
        Decimal totalSum = cr.get(PROJ_SUM);
        Decimal totalCost = DecimalUtils.guardNulls(totalSum);
        record.setTotalCost(totalCost.toBigDecimal().add(record.getTotalCost()));
    }

    @NotNull
    @Override
    public List<AccountingDocumentListRecord> build(@NotNull List<TDoc> _documents,
            @NotNull IntervalCriteria<Date> dateInterval) {
        List<AccountingDocumentListRecord> records = super.build(_documents, dateInterval);
        return updateDuePaymentDates(_documents, records);
    }

    private List<AccountingDocumentListRecord> updateDuePaymentDates(@NotNull List<TDoc> _documents,
            List<AccountingDocumentListRecord> records) {
        // Records and documents are paired by index, so this depends on super.build returning one
        // record per document, in document order; the record count bounds the loop.
        for (int i = 0; i < records.size(); i++) {
            records.get(i).setPaymentDate(_documents.get(i).getManualPaymentDate());
            records.get(i).setDueDate(_documents.get(i).getDueDate());
        }

        return records;
    }
}
