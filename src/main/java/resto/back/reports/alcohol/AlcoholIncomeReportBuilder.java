/*
 * Builds the alcohol income report on top of the base flow, keying each matching row by alcohol
 * class, producer, supplier, transaction date, transport invoice number, customs declaration
 * number and store. An anonymous projector adds grouped columns for the date and the two document
 * numbers to every query, so getKey can read them from the rows. Rows with equal keys merge into
 * one item that holds a transaction entry per row. Items are sorted by class code, then by date
 * and the remaining key fields.
 */
package resto.back.reports.alcohol;

import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.store.Store;
import resto.back.store.alcohol.AlcoholType;
import resto.db.SqlProperty;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.front.User;
import resto.index.IntervalCriteria;

/**
 * Строитель отчета о поступлении алкогольной продукции.
 */
@SuppressWarnings("unchecked")
public class AlcoholIncomeReportBuilder extends AbstractAlcoholReportBuilder<AlcoholIncomeReport, AlcoholIncomeReportItem, AlcoholIncomeReportItem> {
    /**
     * Transaction date grouped as its own column; getKey reads it for the row key.
     */
    private final TypedProjection<Date> dateGroupProjection = AccountingTransaction.DATE.typedGroupValue();
    /**
     * Customs declaration number of the incoming invoice item the transaction came from, found
     * through documentItemId; the scalar subquery yields NULL for other documents.
     */
    private final TypedProjection<String> customsDeclarationNumberProjection = new SqlProperty(
            "customsDeclarationNumber",
            "(SELECT customsDeclarationNumber FROM IncomingInvoiceItem ii WHERE ii.id = documentItemId) AS customsDeclarationNumber",
            "documentItemId").typedGroupValue();
    /**
     * Transport invoice number of the incoming invoice, found through documentId; NULL when the
     * document is not one.
     */
    private final TypedProjection<String> transportInvoiceNumberProjection = new SqlProperty(
            "transportInvoiceNumber",
            "(SELECT transportInvoiceNumber FROM IncomingInvoice i WHERE i.id = documentId) AS transportInvoiceNumber",
            "documentId").typedGroupValue();


    /**
     * Natural ordering with nulls first.
     */
    private final Ordering<Comparable> ordering = Ordering.natural().nullsFirst();

    public AlcoholIncomeReportBuilder(@NotNull IntervalCriteria<Date> intervalCriteria,
                                      @NotNull Set<AlcoholType> alcoholTypes,
                                      @NotNull Collection<TransactionType> usedTransactions,
                                      @Nullable Collection<Store> stores) {
        super(intervalCriteria, alcoholTypes, usedTransactions, stores);
    }

    @Override
    protected AlcoholIncomeReport buildReport(Collection<AlcoholIncomeReportItem> alcoholIncomeReportItems) {
        return new AlcoholIncomeReport(getStores(), buildItems());
    }

    /**
     * The key itself is a report item built from the row, and createEmptyItem copies it, so
     * grouping relies on this type's equality.
     */
    @Override
    protected AlcoholIncomeReportItem getKey(CriteriaResultProjector projector, CriteriaResult result) {
        return new AlcoholIncomeReportItem(
                projector.getAlcoholClass(result),
                projector.getProducer(result),
                projector.getSupplier(result),
                result.get(dateGroupProjection),
                result.get(transportInvoiceNumberProjection),
                result.get(customsDeclarationNumberProjection),
                projector.getStore(result)
                );
    }

    @Override
    protected AlcoholIncomeReportItem createEmptyItem(AlcoholIncomeReportItem key) {
        return new AlcoholIncomeReportItem(key);
    }

    @Override
    protected void appendItem(AlcoholIncomeReportItem alcoholIncomeReportItem, CriteriaResultProjector resultProjector, CriteriaResult criteriaResult) {
        // One transaction entry is added per matching row.
        alcoholIncomeReportItem.addTransactionInfoItem(createTransactionInfoItem(resultProjector, criteriaResult));
    }

    @Override
    protected Comparator<AlcoholIncomeReportItem> itemOrdering() {
        // getAlcoholClass is non-null here because isMatches drops rows without a class. Ties fall
        // through class code, date, transport invoice number, producer name, customs declaration
        // number and store name, each with nulls first. Example: with the same code and date, an
        // item with no transport invoice number sorts before one that has it.
        return (i1, i2) -> {
            int cmp = i1.getAlcoholClass()
                    .getCode()
                    .compareTo(i2.getAlcoholClass().getCode());

            if (cmp == 0) {
                cmp = ordering.compare(i1.getDate(), i2.getDate());
            }

            if (cmp == 0) {
                cmp = ordering.compare(i1.getTransportInvoiceNumber(), i2.getTransportInvoiceNumber());
            }

            if (cmp == 0) {
                User producer1 = i1.getProducer();
                User producer2 = i2.getProducer();

                cmp = ordering.compare((producer1 != null) ? producer1.getName() : null, (producer2 != null) ? producer2.getName() : null);
            }

            if (cmp == 0) {
                cmp = ordering.compare(i1.getCustomsDeclarationNumber(), i2.getCustomsDeclarationNumber());
            }

            if (cmp == 0) {
                Store store1 = i1.getStore();
                Store store2 = i2.getStore();

                cmp = ordering.compare((store1 != null) ? store1.getName() : null, (store2 != null) ? store2.getName() : null);
            }

            return cmp;
        };
    }

    @Override
    protected CriteriaResultProjector createProjector(AccountingTransaction.PartType partType, AccountingTransaction.PartType otherPartType) {
        // Adds the three extra columns after the base ones; without them getKey would read columns
        // absent from the query.
        return new CriteriaResultProjector(partType, otherPartType) {
            @Override
            public ProjectionBuilder createProjectionBuilder() {
                return super.createProjectionBuilder()
                        .append(dateGroupProjection)
                        .append(customsDeclarationNumberProjection)
                        .append(transportInvoiceNumberProjection);
            }
        };
    }
}
