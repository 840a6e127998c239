/*
 * Builds the alcohol return report by filling the hooks of AbstractAlcoholReportBuilder. getKey
 * turns one query result into an item holding class, producer, supplier, date, store and the two
 * document numbers. createEmptyItem makes a fresh item from such a key, appendItem adds the row's
 * transaction details to an item, and buildReport wraps the items with the store collection.
 * createProjector adds two SQL subqueries to the base projection, and getKey reads them from each
 * result.
 */
package resto.back.reports.alcohol;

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
import resto.index.IntervalCriteria;
import resto.utils.Named;

public class AlcoholReturnReportBuilder extends AbstractAlcoholReportBuilder<AlcoholReturnReport, AlcoholReturnReportItem, AlcoholReturnReportItem> {

    /**
     * Looks up the customs declaration number of the returned invoice item whose id equals the
     * row's documentItemId.
     */
    private final TypedProjection<String> customsDeclarationNumberProjection = new SqlProperty("customsDeclarationNumber",
            "(SELECT customsDeclarationNumber FROM ReturnedInvoiceItem rii WHERE rii.id = documentItemId) AS customsDeclarationNumber",
            "documentItemId").typedGroupValue();

    /**
     * Takes the transport invoice number from the incoming invoice that the returned invoice with
     * id documentId refers to through incomingInvoiceId.
     */
    private final TypedProjection<String> transportInvoiceNumberProjection = new SqlProperty("transportInvoiceNumber",
            "(SELECT transportInvoiceNumber FROM ReturnedInvoice JOIN IncomingInvoice on IncomingInvoice.id = ReturnedInvoice.incomingInvoiceId WHERE ReturnedInvoice.id = documentId) AS transportInvoiceNumber",
            "documentId").typedGroupValue();

    public AlcoholReturnReportBuilder(@NotNull IntervalCriteria<Date> dateIntervalCriteria,
                                      @NotNull Set<AlcoholType> alcoholTypes,
                                      @NotNull Collection<TransactionType> usedTransactions,
                                      @Nullable Collection<Store> stores) {
        super(dateIntervalCriteria,
                alcoholTypes,
                usedTransactions,
                stores);
    }

    @Override
    protected AlcoholReturnReport buildReport(Collection<AlcoholReturnReportItem> items) {
        return new AlcoholReturnReport(getStores(), items);
    }

    @Override
    protected AlcoholReturnReportItem getKey(CriteriaResultProjector resultProjector, CriteriaResult criteriaResult) {
        return new AlcoholReturnReportItem(resultProjector.getAlcoholClass(criteriaResult),
                resultProjector.getProducer(criteriaResult),
                resultProjector.getSupplier(criteriaResult),
                resultProjector.getDate(criteriaResult),
                resultProjector.getStore(criteriaResult),
                criteriaResult.get(transportInvoiceNumberProjection),
                criteriaResult.get(customsDeclarationNumberProjection)
        );
    }

    @Override
    protected AlcoholReturnReportItem createEmptyItem(AlcoholReturnReportItem key) {
        return new AlcoholReturnReportItem(
                key.getAlcoholClass(),
                key.getProducer(),
                key.getSupplier(),
                key.getReturnDate(),
                key.getStore(),
                key.getTransportInvoiceNumber(),
                key.getCustomsDeclarationNumber()
        );
    }

    @Override
    protected Comparator<AlcoholReturnReportItem> itemOrdering() {
        return Comparator.comparing(AlcoholReturnReportItem::getAlcoholClass, Named.COMPARATOR)
                .thenComparing(AlcoholReturnReportItem::getProducer, Named.COMPARATOR)
                .thenComparing(AlcoholReturnReportItem::getStore, Named.COMPARATOR);
    }

    @Override
    protected void appendItem(AlcoholReturnReportItem item, CriteriaResultProjector resultProjector, CriteriaResult criteriaResult) {
        item.addTransactionInfoItem(createTransactionInfoItem(resultProjector, criteriaResult));
    }

    @Override
    protected CriteriaResultProjector createProjector(AccountingTransaction.PartType partType, AccountingTransaction.PartType otherPartType) {
        return new CriteriaResultProjector(partType, otherPartType) {
            @Override
            public ProjectionBuilder createProjectionBuilder() {
                return super.createProjectionBuilder()
                        .append(customsDeclarationNumberProjection)
                        .append(transportInvoiceNumberProjection);
            }
        };
    }
}
