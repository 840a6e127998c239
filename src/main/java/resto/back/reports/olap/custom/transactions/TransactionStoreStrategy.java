/*
 * Groups and filters accounting transactions by store. The report query groups by the from
 * account, the to account, and, for every document type whose class is an invoice document, a
 * subquery that resolves the store of the transaction's document item. transformResult returns the
 * first of those columns that holds a Store, so the from account is preferred, then the to
 * account, then the invoice subqueries in DocumentType order. Filtering values come from a
 * PersistedEntityFilterValuesProvider that exists only after setReadFunction has been called.
 */
package resto.back.reports.olap.custom.transactions;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.hibernate.criterion.ProjectionList;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.documents.DocumentType;
import resto.back.reports.olap.engine.Field;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FilteringValuesProvider;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.AbstractFieldStrategy;
import resto.back.reports.olap.engine.impl.filter.PersistedEntityFilterValuesProvider;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.Store;
import resto.db.hibernate.FunctionProperty;
import resto.db.hibernate.Property;
import resto.db.hibernate.TypedProjection;
import resto.db.hibernate.type.ReferenceEntityType;

public class TransactionStoreStrategy<TResult extends Comparable<?>>
        extends AbstractFieldStrategy<Store, TResult, Field>
        implements FieldGroupStrategy<Store, TResult>, FilteringValuesProvider<TResult, Store> {

    /**
     * Column order matters: transformResult takes the first Store in this list's order.
     */
    private final List<Property<? extends Account>> properties = Lists.newArrayList();

    private FilteringValuesProvider<TResult, Store> filteringValuesProvider;

    public TransactionStoreStrategy() {
        properties.add(AccountingTransaction.FROM.getAccount());
        properties.add(AccountingTransaction.TO.getAccount());

        for (DocumentType documentType : DocumentType.values()) {
            // Only invoice document types get a store subquery; other document types add no
            // column.
            if (AbstractInvoiceDocument.class.isAssignableFrom(documentType.getDocumentClass())) {
                FunctionProperty<? extends Account> property = getStoreProperty(documentType);
                properties.add(property);
            }
        }
    }

    @Override
    public TypedProjection<Store> getProjection(ReportBuilder reportBuilder) {
        return new TypedProjection<Store>() {
            @Override
            public void appendTo(ProjectionList list) {
                for (Property<? extends Account> property : properties) {
                    // Every property becomes a group-by column, so a transaction gets one column
                    // per account side and per invoice document type.
                    list.add(property.groupBy());
                }
            }

            @Nullable
            @Override
            public Store transformResult(List<Object> resultCollumns) {
                // Columns holding something other than a Store, such as a non-store account or
                // null, are skipped; if none holds a Store the row has no store.
                Iterator<Store> storesIterator = Iterables.filter(resultCollumns, Store.class).iterator();
                return storesIterator.hasNext() ? storesIterator.next() : null;
            }
        };
    }

    /**
     * The subquery returns the first non-null of store and defaultStore for the row whose document
     * and item ids match the transaction, and only when the transaction type is one of this
     * document type's transaction types, for example 'A','B' inside the IN list.
     */
    private static FunctionProperty<? extends Account> getStoreProperty(DocumentType documentType) {
        return new FunctionProperty<Account>(
                String.format(
                        "(SELECT COALESCE(store, defaultStore) \n" +
                                "   FROM %s d                          \n" +
                                "   JOIN %s i ON i.invoice_id = d.id   \n" +
                                "  WHERE ? IN (%s)                     \n" +
                                "    AND d.id = ?                      \n" +
                                "    AND i.id = ?)                     \n",
                        documentType.getDocumentClass().getSimpleName(),
                        documentType.getDocumentItemClass().getSimpleName(),
                        Joiner.on(',').join(
                                Lists.transform(documentType.getTransactionTypes(),
                                        transactionType -> "'" + transactionType.getId() + "'"
                                )
                        )
                ),
                // Values for the "?" parameters of the query above
                Lists.newArrayList(
                        (Property) AccountingTransaction.TYPE,
                        AccountingTransaction.DOCUMENT_ID,
                        AccountingTransaction.DOCUMENT_ITEM_ID
                ),
                ReferenceEntityType.CUSTOM_TYPE);
    }

    @Override
    public void setReadFunction(Function<Store, TResult> readFunction) {
        super.setReadFunction(readFunction);
        // Each new read function replaces the provider, so filter values are always read with the
        // current function.
        filteringValuesProvider = new PersistedEntityFilterValuesProvider<>(Store.class, readFunction);
    }

    @Override
    public boolean isActual(int revision) {
        // Without a provider there is nothing to refresh, so the strategy reports itself actual,
        // returns no values and has no inverse function.
        return filteringValuesProvider == null || filteringValuesProvider.isActual(revision);
    }

    @Override
    public Collection<TResult> getValues(ReportBuilder reportBuilder, int revision) {
        return filteringValuesProvider != null ? filteringValuesProvider.getValues(reportBuilder, revision) : Collections.emptySet();
    }

    @Override
    public Function<TResult, Collection<Store>> getInverseFunction() {
        return filteringValuesProvider != null ? filteringValuesProvider.getInverseFunction() : null;
    }
}
