/*
 * Answers document queries straight from the database through Hibernate criteria: lookups by id,
 * date interval, status, department, supplier, number and related invoice. Department filtering
 * has two stages: a criterion from a service-located provider narrows the query, then the loaded
 * documents are checked again in memory against each one's own departments. Per-item costs are
 * rebuilt from accounting transactions grouped by item, source and target, counting only sums that
 * leave a store account with a product. Two operations that need non-database state throw
 * UnsupportedOperationException.
 */
package resto.back.documents;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.ManualOrAutomaticDocument;
import resto.back.store.Product;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ReturnedInvoice;
import resto.back.store.SalesDocument;
import resto.back.store.Store;
import resto.back.store.WriteoffDocument;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.production.ProductionOrderDocument;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedCriteria;
import resto.front.User;
import resto.front.processing.PartiallyProcessableDocument;
import resto.index.IntervalCriteria;
import resto.utils.collect.AmountMap;

import static resto.back.accounting.AccountingTransaction.DOCUMENT_ID;
import static resto.back.accounting.AccountingTransaction.DOCUMENT_ITEM_ID;
import static resto.back.accounting.AccountingTransaction.FROM;
import static resto.back.accounting.AccountingTransaction.SUM;
import static resto.back.accounting.AccountingTransaction.TO;
import static resto.utils.DecimalUtils.isNullOrZero;
import static resto.utils.DecimalUtils.toBigDecimal;

public class DbDocumentsDao implements DocumentsDao {

	@Override
	public <T extends AbstractDocument<?>> T getDocument(Class<T> cls, Guid id) {
		return HibernateUtil.getById(cls, id);
	}

    @Override
    @Nullable
    public <TDoc extends AbstractDocument<?>, TResult> TResult getFromDocument(@NotNull final Class<TDoc> cls, @NotNull final Guid id,
                                                                              @NotNull final Function<TDoc, TResult> getter) {

        // The getter runs on the entity loaded in this call, so callers can pull one value out
        // without keeping the document itself.
        TDoc document = HibernateUtil.getById(cls, id);

        return document == null ? null : getter.apply(document);
    }

    @NotNull
    private <T extends AbstractDocument<?>> List<T> getDocuments(Class<T> cls, IntervalCriteria<Date> dateCriteria) {
        // Only the incoming date limits the query, so every status and department in the interval
        // is returned.
        return TypedCriteria.forClass(cls)
		        .add(AbstractDocument.DATE_INCOMING.satisfies(dateCriteria))
                .list();
	}

	@NotNull
    @Override
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsCopy(Class<T> cls, IntervalCriteria<Date> dateCriteria) {
        // Runs the same query as the read-only variant, returning the list straight from the
        // criteria.
        return getDocuments(cls, dateCriteria);
	}

	@NotNull
    @Override
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsReadOnly(Class<T> cls, IntervalCriteria<Date> dateCriteria) {
        return getDocuments(cls, dateCriteria);
	}

	@NotNull
    @Override
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsByDepartmentsAndStatus(@NotNull Class<T> cls,
                                                                                           @NotNull IntervalCriteria<Date> dateCriteria,
                                                                                           @NotNull Collection<DepartmentEntity> departments,
                                                                                           @NotNull Set<DocumentStatus> statuses) {
		TypedCriteria<T> criteria = TypedCriteria.forClass(cls)
		        .add(AbstractDocument.DATE_INCOMING.satisfies(dateCriteria))
		        .add(AbstractDocument.STATUS.isIn(statuses));
        // Status and date go into SQL; department handling, including the null case, is left to
        // the shared helper.
        return getByCriteriaAndDepartments(cls, criteria, departments);
	}

    @NotNull
    @Override
    public <T extends AbstractInvoiceDocument<?>> Collection<T> getProcessedInvoicesByDepartmentsAndSupplier(@NotNull Class<T> cls,
                                                                                                            @NotNull IntervalCriteria<Date> dateCriteria,
                                                                                                            @Nullable Collection<DepartmentEntity> departments,
                                                                                                            @Nullable User supplier) {
        TypedCriteria<T> criteria = TypedCriteria.forClass(cls)
                .add(AbstractDocument.DATE_INCOMING.satisfies(dateCriteria))
                .add(AbstractDocument.STATUS.isEqualTo(DocumentStatus.PROCESSED))
                .add(AbstractInvoiceDocument.SUPPLIER.isOptionalEqualTo(supplier));
        return getByCriteriaAndDepartments(cls, criteria, departments);
    }

    private <T extends AbstractDocument<?>> Collection<T> getByCriteriaAndDepartments(@NotNull Class<T> cls,
                                                                                      @NotNull TypedCriteria<T> criteria,
                                                                                      @Nullable Collection<DepartmentEntity> departments) {
        // null means all departments and so no restriction is needed
        if (departments == null) {
            // The provider is never looked up on this path.
            return criteria.list();
        }

        // get criterion for departments
        DocumentDepartmentsCriterionProvider<T> provider =
                RestoServiceLocator.get(DocumentDepartmentsCriterionProvider.class);
        // The provider may return no criterion for a class, in which case only the in-memory
        // filter below limits departments.
        Criterion criterion = provider.getDepartmentsCriterion(cls, departments);
        if (criterion != null) {
            criteria.add(criterion);
        }

        // get criteria result
        Collection<T> rawResult = criteria.list();

        // exclude all documents that has no required departments
        Collection<T> filteredResult = rawResult.stream()
                .filter(doc -> {
                    // A document whose provider returns null departments is always kept. Otherwise
                    // it needs at least one shared department: with requested {A, B}, a document
                    // in {B, C} is kept and one in {C} is dropped. An empty requested collection
                    // is disjoint from everything, so only documents with null departments
                    // survive.
                    Collection<? extends DepartmentEntity> entityDepartments = provider.getDepartments(doc);
                    return entityDepartments == null || !Collections.disjoint(departments, entityDepartments);
                })
                .collect(Collectors.toList());
        return filteredResult;
    }

    @Override
    public Collection<PartiallyProcessableDocument<?, ?>> getNotEditableAutomaticDocuments(@NotNull IntervalCriteria<Date> dateCriteria, @NotNull DepartmentEntity department) {
        // This implementation cannot list non-editable automatic documents; callers on the
        // database path get an exception.
        throw new UnsupportedOperationException("Not supported in db mode");
    }

    @NotNull
    @Override
    public Collection<ReturnedInvoice> getProcessedReturnedInvoicesByIncomingInvoice(@NotNull Guid incomingInvoiceId) {
        // Only processed returns count; returns in any other status for the same incoming invoice
        // are ignored.
        TypedCriteria<ReturnedInvoice> criteria = TypedCriteria.forClass(ReturnedInvoice.class).addAll(
                ReturnedInvoice.INCOMING_INVOICE_ID.isEqualTo(incomingInvoiceId),
                ReturnedInvoice.STATUS.isEqualTo(DocumentStatus.PROCESSED));

        return criteria.list();
    }

    @Override
    public List<ProductionOrderDocument> getAllProductionOrderDocumentsByOriginalId(@NotNull Guid originalId) {
        // Always throws here, so callers must not reach it on the database path.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean existNotProcessedSalesDocuments(@NotNull IntervalCriteria<Date> interval, @Nullable Set<Store> stores) {
        // Sales documents are matched on their default store property, while write-offs below use
        // their store property.
        return checkNotProcessedDocuments(SalesDocument.class, interval, SalesDocument.DEFAULT_STORE, stores);
    }

    @Override
    public boolean existNotProcessedWriteoffDocuments(@NotNull IntervalCriteria<Date> interval, @Nullable Set<Store> stores) {
        return checkNotProcessedDocuments(WriteoffDocument.class, interval, WriteoffDocument.STORE, stores);
    }

    private static <I extends Entity & ProductDocumentItem,
            T extends AbstractDocument<I> & PartiallyProcessableDocument<I, ?>>
    boolean checkNotProcessedDocuments(@NotNull Class<T> cls,
                                       @NotNull IntervalCriteria<Date> interval,
                                       @NotNull Property<Store> storeProperty,
                                       @Nullable Collection<Store> stores) {
        // split1 gives the lambda the stores in parts as PropertyValues, and each part gets its
        // own query; any id row from any part makes the result true.
        List<CriteriaResult> documents = PropertyUtil.split1(stores,
                (PropertyValues<Store> storesPart) -> {
                    // A document counts only if it is still NEW, automatic and editable, and its
                    // date falls in the interval.
                    Criteria criteria = HibernateSession.get().createCriteria(cls)
                            .add(AbstractDocument.DATE_INCOMING.satisfies(interval))
                            .add(AbstractDocument.STATUS.isEqualTo(DocumentStatus.NEW))
                            .add(ManualOrAutomaticDocument.IS_AUTOMATIC.isEqualTo(true))
                            .add(PartiallyProcessableDocument.IS_EDITABLE.isEqualTo(true))
                            .add(storeProperty.isIn(storesPart));
                    // Only the id is projected, so the check fetches no full document entities.
                    ProjectionBuilder projectionBuilder = new ProjectionBuilder()
                            .append(AbstractDocument.ID.typedValue());
                    return projectionBuilder.buildAndList(criteria);
                });
        return !documents.isEmpty();
    }

	@Override
	public Map<Guid, BigDecimal> getDocumentItemsCosts(Guid documentId) {
		ProjectionBuilder builder = new ProjectionBuilder();
		// Grouping by item plus both accounts and products gives one summed row per distinct
		// source and target pair within each item.
		builder.append(DOCUMENT_ITEM_ID.typedGroupValue());
		builder.append(FROM.getAccount().typedGroupValue());
		builder.append(FROM.getProduct().typedGroupValue());
		builder.append(TO.getAccount().typedGroupValue());
		builder.append(TO.getProduct().typedGroupValue());
		builder.append(SUM.typedSum());
		List<CriteriaResult> resultList = builder.buildAndList(
				HibernateSession.get().createCriteria(AccountingTransaction.class)
						.add(DOCUMENT_ID.isEqualTo(documentId))
		);

		// result holds zero placeholders for items with no qualifying store sum, and amountMap
		// adds up the store sums per item.
		Map<Guid, BigDecimal> result = Maps.newHashMap();
		AmountMap<Guid, BigDecimal> amountMap = AmountMap.newInstance();
		for (CriteriaResult criteriaResult : resultList) {
			Guid itemId = criteriaResult.get(DOCUMENT_ITEM_ID.typedGroupValue());
			// toBigDecimal converts the summed value, and isNullOrZero below also covers a null
			// sum.
			BigDecimal sum = toBigDecimal(criteriaResult.get(SUM.typedSum()));
			// Trace for item X: a non-store row of 50 puts X=0 in result; store rows of 30 and 20
			// add up to 50 in amountMap. Item Y with only non-store rows stays at 0.
			if (isStoreTransaction(criteriaResult) && !isNullOrZero(sum)) {
				amountMap.add(itemId, sum);
			} else if (!amountMap.contains(itemId)) {
				result.put(itemId, BigDecimal.ZERO);
			}
		}
		// This runs after the loop so the summed amounts replace any zero placeholders; every item
		// in the document's transactions appears in the map exactly once.
		result.putAll(amountMap.getAmounts());
		return result;
	}

	private static boolean isStoreTransaction(CriteriaResult criteriaResult) {
		Account account = criteriaResult.get(FROM.getAccount().typedGroupValue());
		Product product = criteriaResult.get(FROM.getProduct().typedGroupValue());
		// A row counts as store cost only when the source account is a store and a product was
		// moved out of it.
		return account.isStore() && product != null;
	}

    @Override
    @NotNull
    public Collection<AbstractDocument> getDocumentByNumber(@NotNull DocumentType type, @NotNull String number) {
        // The document class comes from the type, and document numbers are not treated as unique,
        // so a collection is returned.
        TypedCriteria<? extends AbstractDocument<?>> criteria = TypedCriteria.forClass(type.getDocumentClass())
                .add(AbstractDocument.DOCUMENT_NUMBER.isEqualTo(number));

        List<AbstractDocument> result = Lists.newArrayList();
        // Copying into a raw-typed list turns the wildcard-typed criteria result into the declared
        // return type.
        for (AbstractDocument document : criteria.list()) {
            result.add(document);
        }

        return result;
    }
}
