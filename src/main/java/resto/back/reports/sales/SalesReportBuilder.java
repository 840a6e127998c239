/*
 * Builds a per-product sales report by running up to two Hibernate queries and folding their
 * grouped rows into shared amount maps. The first query reads accounting transactions of the types
 * in TYPES_FILTER and is shaped by TransactionSettings. The second reads incoming invoices marked
 * as bought at the front and is shaped by PaidAtFrontInvoiceSettings. Both queries add to the same
 * five AmountMaps keyed by DishSaleKey, and createReportFromAmountMaps turns those maps into
 * DishSale rows. A builder is single-use: call withTransactionSettings and/or
 * withPaidAtFrontSettings, configure the returned settings, then call selectSales exactly once.
 */
package resto.back.reports.sales;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.reports.DateDetalization;
import resto.back.store.AbstractInvoiceItem;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.back.store.ReturnedInvoice;
import resto.back.store.ReturnedInvoiceItem;
import resto.back.store.SalesDocument;
import resto.back.store.SalesDocumentItem;
import resto.back.store.Store;
import resto.back.store.services.BaseService;
import resto.back.store.services.OutgoingService;
import resto.back.store.services.OutgoingServiceItem;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyInCriteriaEntity;
import resto.db.hibernate.PropertyInCriteriaId;
import resto.db.hibernate.TypedProjection;
import resto.front.processing.PartiallyProcessableDocument;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.collect.AmountMap;
import resto.utils.math.Decimal;

public class SalesReportBuilder {

    /**
     * Alias given to the joined document in every invoice-item criteria built here; the date,
     * session, front-purchase and conception restrictions all reference it, so each createAlias
     * call must use this same name.
     */
    static final String ALIAS_DOCUMENT = "doc";

    static final String FIELD_INVOICE = "invoice";

    static final PropertyInCriteriaId DOCUMENT_SESSION_ID = PropertyInCriteriaId.forCriterionFactory(PartiallyProcessableDocument.SESSION_ID);

    static final PropertyInCriteriaEntity<DepartmentEntity> BASE_SERVICE_DEPARTMENT =
            PropertyInCriteriaEntity.forCriterionFactory(BaseService.DEPARTMENT);

    /**
     * Store restriction applied to invoice items; addStoreCriteria uses it for both the
     * transaction subqueries and the paid-at-front criteria.
     */
    static final PropertyInCriteriaEntity<Store> INVOICE_ITEM_STORE =
            PropertyInCriteriaEntity.forCriterionFactory(AbstractInvoiceItem.STORE);

    /**
     * Groups incoming invoice rows by the conception of the aliased document, so it only works on
     * a criteria that created ALIAS_DOCUMENT, as createPaidAtFrontInvoiceCriteria does.
     */
    static final TypedProjection<Conception> PROJECTION_INVOICE_GROUP_BY_CONCEPTION = IncomingInvoice.CONCEPTION.tableAlias(ALIAS_DOCUMENT)
            .typedGroupValue();

    /**
     * Transaction types fetched by createTransactionCriteria; each one has a case in
     * fillTransactionData's switch, and any type added here needs a case there or rows of that
     * type throw.
     */
    public static final Set<TransactionType> TYPES_FILTER = Collections.unmodifiableSet(EnumSet.of(
            TransactionType.SALES_REVENUE,
            TransactionType.DISCOUNT,
            TransactionType.SESSION_WRITEOFF,
            TransactionType.NDS_SALES,
            TransactionType.LOCAL_TAX_SALES,
            TransactionType.OUTGOING_INVOICE_REVENUE,
            TransactionType.OUTGOING_INVOICE,
            TransactionType.RETURNED_INVOICE_REVENUE,
            TransactionType.RETURNED_INVOICE,
            TransactionType.RETURNED_INVOICE_COST_AFFECTED,
            TransactionType.WRITEOFF,
            TransactionType.OUTGOING_SERVICE));

    /**
     * Maps a document class to the item class whose ids transactions reference;
     * makeTransactionCriterion skips document types that have no entry here.
     */
    private static final Map<Class<? extends AbstractDocument>, Class<? extends AbstractInvoiceItem>> DOC_ITEM_CLASS_MAP = new HashMap<>();

    static {
        DOC_ITEM_CLASS_MAP.put(SalesDocument.class, SalesDocumentItem.class);
        DOC_ITEM_CLASS_MAP.put(OutgoingInvoice.class, OutgoingInvoiceItem.class);
        DOC_ITEM_CLASS_MAP.put(ReturnedInvoice.class, ReturnedInvoiceItem.class);
        DOC_ITEM_CLASS_MAP.put(OutgoingService.class, OutgoingServiceItem.class);
    }

    /**
     * Stays null until withPaidAtFrontSettings runs; selectSales skips the invoice query when it
     * is null.
     */
    private PaidAtFrontInvoiceSettings paidAtFrontInvoiceSettings;

    /**
     * Stays null until withTransactionSettings runs; selectSales skips the transaction query when
     * it is null, and getSaleKey reads it without a null check, so transaction rows are only
     * processed while it is set.
     */
    private TransactionSettings transactionSettings;

    /**
     * Makes the builder single-use, because the amount maps keep the totals of the first run and a
     * second run would add onto them.
     */
    private boolean reportWasBuilt;

    @NotNull
    protected final AmountMap<DishSaleKey, BigDecimal> amounts = AmountMap.empty();
    @NotNull
    protected final AmountMap<DishSaleKey, BigDecimal> sums = AmountMap.empty();
    @NotNull
    protected final AmountMap<DishSaleKey, BigDecimal> sumsNds = AmountMap.empty();
    @NotNull
    protected final AmountMap<DishSaleKey, BigDecimal> discounts = AmountMap.empty();
    @NotNull
    protected final AmountMap<DishSaleKey, BigDecimal> costs = AmountMap.empty();

    /**
     * Replaces any earlier paid-at-front settings; the returned object can still be given a day
     * projection before selectSales runs.
     */
    PaidAtFrontInvoiceSettings withPaidAtFrontSettings(@NotNull PeriodOrSessionsInfo periodOrSessionsInfo,
                                                       @Nullable Collection<Store> stores) {
        this.paidAtFrontInvoiceSettings = new PaidAtFrontInvoiceSettings(createPaidAtFrontInvoiceCriteria(periodOrSessionsInfo, stores));
        return this.paidAtFrontInvoiceSettings;
    }

    PaidAtFrontInvoiceSettings getPaidAtFrontInvoiceSettings() {
        return this.paidAtFrontInvoiceSettings;
    }

    /**
     * Creates empty settings with no sale criterion, so unless withSaleCriterion is called, the
     * query is limited only by TYPES_FILTER.
     */
    TransactionSettings withTransactionSettings() {
        this.transactionSettings = new TransactionSettings();
        return this.transactionSettings;
    }

    TransactionSettings getTransactionSettings() {
        return this.transactionSettings;
    }

    @NotNull
    protected List<DishSale> selectSales() {
        validate();

        // Set before any query runs, so even a failing query leaves this builder marked as used.
        reportWasBuilt = true;

        if (this.transactionSettings != null) {
            ProjectionBuilder transactionProjectionBuilder = createTransactionProjectionBuilder();

            Criteria transactionCriteria = createTransactionCriteria();

            List<CriteriaResult> queryResult = transactionProjectionBuilder.buildAndList(transactionCriteria);

            fillTransactionData(queryResult);
        }

        if (this.paidAtFrontInvoiceSettings != null) {
            ProjectionBuilder invoiceProjectionBuilder = createIncomingInvoiceProjectionBuilder();
            Criteria executableCriteria = this.paidAtFrontInvoiceSettings.criteria.getExecutableCriteria(HibernateSession.get());

            List<CriteriaResult> criteriaResults = invoiceProjectionBuilder.buildAndList(executableCriteria);

            fillPaidAtFrontIncomingInvoicesData(criteriaResults);
        }

        return createReportFromAmountMaps();
    }

    private void fillPaidAtFrontIncomingInvoicesData(List<CriteriaResult> criteriaResults) {
        for (CriteriaResult r : criteriaResults) {
            // The day column exists only when withDayProjection was called; without it, every row
            // gets a null date and totals are kept per product and conception only.
            Date dateIncoming = this.paidAtFrontInvoiceSettings.dayProjection != null ?
                    r.get(this.paidAtFrontInvoiceSettings.dayProjection) : null;
            final Conception conception = r.get(PROJECTION_INVOICE_GROUP_BY_CONCEPTION);
            final Product product = r.get(IncomingInvoiceItem.PRODUCT.typedGroupValue());
            final BigDecimal sum = r.get(IncomingInvoiceItem.SUM.typedSum());
            final BigDecimal amount = r.get(IncomingInvoiceItem.AMOUNT.typedSum());

            // Document id is always null here, because invoice rows are grouped by product,
            // conception and optionally day, but never by document.
            DishSaleKey itemSaleKey = new DishSaleKey(null, dateIncoming, product, conception, null);

            // Goods bought at the front are subtracted from the sales figures
            this.sums.add(itemSaleKey, sum.negate());
            this.amounts.add(itemSaleKey, amount.negate());
        }
    }

    /**
     * Opens the criteria on the current HibernateSession; the optional sale criterion from the
     * settings is combined with the type filter.
     */
    protected Criteria createTransactionCriteria() {
        Session session = HibernateSession.get();
        Criteria criteria = session.createCriteria(AccountingTransaction.class);

        if (this.transactionSettings.saleCriterion != null) {
            criteria.add(this.transactionSettings.saleCriterion);
        }
        criteria.add(AccountingTransaction.TYPE.isIn(TYPES_FILTER));
        return criteria;
    }

    private void fillTransactionData(Iterable<CriteriaResult> queryResult) {
        // Each row is already aggregated per group-by column set, and its type decides which maps
        // receive its amount and sum, and whether the from or the to product of the transaction
        // forms the key.
        for (CriteriaResult resultRow : queryResult) {
            TransactionType type = resultRow.get(AccountingTransaction.TYPE.typedGroupValue());
            if (type == null) {
                continue;
            }

            // guardNulls lets a missing aggregate count as zero before the conversion, so rows
            // without an amount or sum still pass.
            BigDecimal amount = DecimalUtils.guardNulls(resultRow.get(getAmountToTypedProjection()))
                    .toBigDecimal();
            BigDecimal sum = DecimalUtils.guardNulls(resultRow.get(getSumTypedProjection()))
                    .toBigDecimal();

            // Rate products do not contribute to the cost
            class CostUpdater {
                void add(DishSaleKey key, BigDecimal sum) {
                    if (key.getProduct().getType() != ProductType.RATE) {
                        costs.add(key, sum);
                    }
                }
            }

            CostUpdater costUpdater = new CostUpdater();

            switch (type) {
                // A single outgoing-service row supplies the sum, the quantity and the cost at
                // once, all keyed by the from product.
                case OUTGOING_SERVICE: {
                    DishSaleKey fromProductServiceKey = getFromProductSaleKey(resultRow);

                    this.sums.add(fromProductServiceKey, sum);
                    this.amounts.add(fromProductServiceKey, amount);
                    costUpdater.add(fromProductServiceKey, sum);
                }
                break;
                // Revenue rows add money only to sums, keyed by the product the value leaves from;
                // the quantity comes from the matching write-off rows.
                case SALES_REVENUE:
                case OUTGOING_INVOICE_REVENUE:
                case RETURNED_INVOICE_REVENUE: {
                    DishSaleKey fromProductSaleKey = getFromProductSaleKey(resultRow);
                    this.sums.add(fromProductSaleKey, sum);
                }
                break;

                // Stock-movement rows give quantity and cost, keyed by the receiving product;
                // their summed amount is the TO amount from getAmountToTypedProjection.
                case SESSION_WRITEOFF:
                case OUTGOING_INVOICE:
                case RETURNED_INVOICE:
                case RETURNED_INVOICE_COST_AFFECTED:
                case WRITEOFF: {
                    DishSaleKey key = getToProductSaleKey(resultRow);
                    this.amounts.add(key, amount);
                    costUpdater.add(key, sum);
                }
                break;
                // Discount totals are kept apart so the report can add them back for
                // sumWithoutDiscount.
                case DISCOUNT: {
                    this.discounts.add(getFromProductSaleKey(resultRow), sum);
                }
                break;

                // NDS and local tax rows both add to sumsNds, so the report deducts the two
                // together.
                case NDS_SALES:
                case LOCAL_TAX_SALES: {
                    this.sumsNds.add(getToProductSaleKey(resultRow), sum);
                }
                break;
                default:
                    // Reached only for a type that is in TYPES_FILTER but has no case above.
                    throw Exceptions.illegalArgument("Unexpected transaction type %s", type);
            }
        }
    }

    @NotNull
    protected TypedProjection<Decimal> getSumTypedProjection() {
        return AccountingTransaction.SUM.typedSum();
    }

    @NotNull
    protected TypedProjection<Decimal> getAmountToTypedProjection() {
        return AccountingTransaction.TO.getAmount().typedSum();
    }

    @NotNull
    protected TypedProjection<Decimal> getAmountFromTypedProjection() {
        return AccountingTransaction.FROM.getAmount().typedSum();
    }

    @NotNull
    protected List<DishSale> createReportFromAmountMaps() {
        List<DishSale> result = Lists.newArrayList();
        for (DishSaleKey key : this.amounts.getKeys()) {
            BigDecimal amount = this.amounts.getAmount(key);
            BigDecimal sum = this.sums.getAmount(key);
            BigDecimal sumNds = this.sumsNds.getAmount(key);
            BigDecimal disc = this.discounts.getAmount(key);
            BigDecimal cost = this.costs.getAmount(key);

            DishSale sale = new DishSale(key);
            sale.setAmount(amount);
            sale.setSum(sum);
            sale.setSumWithoutNds(sum.subtract(sumNds));
            sale.setSumWithoutDiscount(sum.add(disc));
            sale.setCost(cost);
            sale.setCostWithoutNds(cost);

            result.add(sale);
        }
        return result;
    }

    @NotNull
    protected ProjectionBuilder createTransactionProjectionBuilder() {
        ProjectionBuilder projectionBuilder = new ProjectionBuilder();
        // Appended only when a date projection was requested; getSaleKey reads the same projection
        // under the same condition.
        if (this.transactionSettings.dayProjection != null) {
            projectionBuilder.append(this.transactionSettings.dayProjection);
        }
        projectionBuilder.append(AccountingTransaction.TYPE.typedGroupValue());
        projectionBuilder.append(AccountingTransaction.CONCEPTION.typedGroupValue());
        projectionBuilder.append(AccountingTransaction.DOCUMENT_ID.typedGroupValue());
        projectionBuilder.append(AccountingTransaction.FROM.getProduct().typedGroupValue());
        projectionBuilder.append(getAmountFromTypedProjection());
        projectionBuilder.append(AccountingTransaction.TO.getAccount().typedGroupValue());
        projectionBuilder.append(AccountingTransaction.TO.getProduct().typedGroupValue());
        projectionBuilder.append(getAmountToTypedProjection());
        projectionBuilder.append(getSumTypedProjection());
        return projectionBuilder;
    }

    @NotNull
    protected ProjectionBuilder createIncomingInvoiceProjectionBuilder() {
        ProjectionBuilder projectionBuilder = new ProjectionBuilder();
        projectionBuilder.append(IncomingInvoiceItem.PRODUCT.typedGroupValue());
        projectionBuilder.append(IncomingInvoiceItem.SUM.typedSum());
        projectionBuilder.append(IncomingInvoiceItem.AMOUNT.typedSum());
        projectionBuilder.append(PROJECTION_INVOICE_GROUP_BY_CONCEPTION);
        if (this.paidAtFrontInvoiceSettings.dayProjection != null) {
            projectionBuilder.append(this.paidAtFrontInvoiceSettings.dayProjection);
        }
        return projectionBuilder;
    }

    static void addStoreCriteria(@Nullable Collection<Store> stores,
                                 DetachedCriteria docItemCriteria) {
        // A null or empty store collection adds no restriction, so items from all stores match.
        if (!CollectionUtils.isEmpty(stores)) {
            docItemCriteria.add(INVOICE_ITEM_STORE.isIn(stores));
        }
    }

    /**
     * Selects incoming invoice items joined to their invoice, filtered by store, by business days
     * or session ids, and by the bought-at-front flag; the result is detached and is bound to a
     * session only in selectSales.
     */
    static DetachedCriteria createPaidAtFrontInvoiceCriteria(@NotNull final PeriodOrSessionsInfo periodOrSessionsInfo,
                                                             @Nullable final Collection<Store> stores) {
        DetachedCriteria invoiceItemCriteria =
                DetachedCriteria.forClass(IncomingInvoiceItem.class)
                        .createAlias(FIELD_INVOICE, ALIAS_DOCUMENT);
        addStoreCriteria(stores, invoiceItemCriteria);
        // A period uses the business-day interval on the document's incoming date; otherwise the
        // documents must belong to one of the listed sessions.
        if (periodOrSessionsInfo.isPeriod()) {
            IntervalCriteria<Date> bizDaysCriteria =
                    DateUtils.getBizDaysCriteria(periodOrSessionsInfo.getFrom(), periodOrSessionsInfo.getTo());
            invoiceItemCriteria.add(AbstractDocument.DATE_INCOMING.tableAlias(ALIAS_DOCUMENT)
                    .satisfies(bizDaysCriteria));
        } else {
            invoiceItemCriteria.add(DOCUMENT_SESSION_ID.tableAlias(ALIAS_DOCUMENT)
                    .isIn(periodOrSessionsInfo.getSessionIds()));
        }
        invoiceItemCriteria.add(IncomingInvoice.PROPERTY_BOUGHT_AT_FRONT.tableAlias(ALIAS_DOCUMENT)
                .isEqualTo(Boolean.TRUE));
        return invoiceItemCriteria;
    }

    /**
     * Builds one subquery of item ids per mapped document type and ORs together conditions that
     * the transaction's DOCUMENT_ITEM_ID is in one of them, so only transactions for matching
     * documents are counted.
     */
    static Criterion makeTransactionCriterion(@Nullable IntervalCriteria<Date> dateCriteria,
                                              @Nullable Collection<DepartmentEntity> departments,
                                              @Nullable Collection<Store> stores,
                                              Set<DocumentType> documentTypes) {
        Collection<DetachedCriteria> detachedCriterias = Lists.newArrayList();
        for (DocumentType documentType : documentTypes) {
            Class<? extends AbstractInvoiceItem> itemClass =
                    DOC_ITEM_CLASS_MAP.get(documentType.getDocumentClass());
            if (itemClass == null) {
                continue;
            }
            DetachedCriteria docItemCriteria =
                    DetachedCriteria.forClass(itemClass)
                            .createAlias(FIELD_INVOICE, ALIAS_DOCUMENT);
            // A null interval leaves the document date unrestricted.
            if (dateCriteria != null) {
                docItemCriteria.add(AbstractDocument.DATE_INCOMING.tableAlias(ALIAS_DOCUMENT)
                        .satisfies(dateCriteria));
            }
            // Outgoing services are filtered by the department on the document instead of by
            // store, because this path never calls addStoreCriteria for them.
            if (documentType == DocumentType.OUTGOING_SERVICE) {
                if (!CollectionUtils.isEmpty(departments)) {
                    docItemCriteria.add(BASE_SERVICE_DEPARTMENT.tableAlias(ALIAS_DOCUMENT)
                            .isIn(departments));
                }
            } else {
                addStoreCriteria(stores, docItemCriteria);
            }

            // Projects only the item id, which is what the IN comparison against DOCUMENT_ITEM_ID
            // needs.
            docItemCriteria.setProjection(Projections.projectionList()
                    .add(AbstractInvoiceItem.ID.value()));

            detachedCriterias.add(docItemCriteria);
        }
        Property<Guid> property = AccountingTransaction.DOCUMENT_ITEM_ID;
        return HibernateUtil.or(Iterables.transform(detachedCriterias, property::isIn));
    }

    static Criterion makeTransactionCriterionWithDate(@NotNull Date dateFrom,
                                                      @NotNull Date dateTo,
                                                      @Nullable List<DepartmentEntity> departments,
                                                      @Nullable List<Store> stores,
                                                      @NotNull Set<DocumentType> documentTypes) {
        // The same business-day interval limits both the document incoming date inside the
        // subqueries and the transaction date itself.
        IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);

        return HibernateUtil.and(
                makeTransactionCriterion(dateCriteria, departments, stores, documentTypes),
                AccountingTransaction.DATE.satisfies(dateCriteria));
    }

    @NotNull
    protected DishSaleKey getFromProductSaleKey(CriteriaResult resultRow) {
        return getSaleKey(resultRow, AccountingTransaction.FROM);
    }

    @NotNull
    protected DishSaleKey getToProductSaleKey(CriteriaResult resultRow) {
        return getSaleKey(resultRow, AccountingTransaction.TO);
    }

    private void validate() {
        // Checked before anything else, so a second call fails before it touches the amount maps.
        if (this.reportWasBuilt) {
            throw RestoException.format("Current SalesReportBuilder had already been used for building report.", new Object[0]);
        }
        // With neither settings object set there is nothing to query.
        if (this.transactionSettings == null && this.paidAtFrontInvoiceSettings == null) {
            throw RestoException.format("Sales report parameters are incorrect: none of possible settings are specified.", new Object[0]);
        }
    }

    @NotNull
    private DishSaleKey getSaleKey(CriteriaResult resultRow, AccountingTransaction.Part accountingTransactionPart) {
        Conception conception = resultRow.get(AccountingTransaction.CONCEPTION.typedGroupValue());
        Date saleDate = null;
        if (this.transactionSettings.dayProjection != null) {
            // requireNonNull makes a row with a null grouped day fail here when day detail was
            // requested, instead of producing a key without a date.
            saleDate = DateUtils.toStartOfThePreviousDay(Objects.requireNonNull(resultRow.get(this.transactionSettings.dayProjection)));
        }
        Guid documentId = null;
        // Document id is always a grouping column in the query, but it goes into the key only when
        // withDocumentIdProjection was called; otherwise rows from different documents share a key
        // and their totals are added together.
        if (this.transactionSettings.documentIdProjection != null) {
            documentId = resultRow.get(this.transactionSettings.documentIdProjection);
        }

        Property<Product> productProperty = accountingTransactionPart.getProduct();
        Product product = resultRow.get(productProperty.typedGroupValue());
        // A row whose chosen product is null cannot be keyed, so the whole report fails instead of
        // dropping the row.
        if (product == null) {
            throw RestoException.format("Cannot create DishSaleKey. Product is null for %s", new Object[]{productProperty});
        } else {
            return new DishSaleKey(documentId, saleDate, product, conception, null);
        }
    }

    /**
     * Day grouping on the document incoming date, formatted with the corporation's date settings;
     * used for paid-at-front invoices.
     */
    static TypedProjection<Date> createDocumentDayProjection() {
        return DateDetalization.DAY.getHandler()
                .getTypedProjection(CorporationService.getCorporation().getDateFormatSettings(),
                        AbstractDocument.DATE_INCOMING.getName());
    }

    /**
     * Day grouping on the transaction date, with the same corporation date settings; used by
     * TransactionSettings.withDateProjection.
     */
    static TypedProjection<Date> createTransactionDayProjection() {
        return DateDetalization.DAY.getHandler()
                .getTypedProjection(CorporationService.getCorporation().getDateFormatSettings(),
                        AccountingTransaction.DATE.getName());
    }

    /**
     * Carries the detached invoice-item criteria and an optional day grouping; instances are made
     * only through withPaidAtFrontSettings.
     */
    public static class PaidAtFrontInvoiceSettings {
        @NotNull
        private DetachedCriteria criteria;
        @Nullable
        private TypedProjection<Date> dayProjection;

        private PaidAtFrontInvoiceSettings(@NotNull DetachedCriteria criteria) {
            this.criteria = criteria;
        }

        public PaidAtFrontInvoiceSettings withDayProjection() {
            this.dayProjection = SalesReportBuilder.createDocumentDayProjection();
            return this;
        }
    }

    /**
     * Fluent options for the transaction query; each with method sets one field and returns the
     * same object, so calls can be chained in any order.
     */
    public static class TransactionSettings {
        @Nullable
        private Criterion saleCriterion;
        @Nullable
        private TypedProjection<Guid> documentIdProjection;
        @Nullable
        private TypedProjection<Date> dayProjection;

        protected TransactionSettings() {
        }

        public TransactionSettings withSaleCriterion(Criterion saleCriterion) {
            this.saleCriterion = saleCriterion;
            return this;
        }

        public TransactionSettings withDocumentIdProjection() {
            this.documentIdProjection = AccountingTransaction.DOCUMENT_ID.typedGroupValue();
            return this;
        }

        public TransactionSettings withDateProjection() {
            this.dayProjection = SalesReportBuilder.createTransactionDayProjection();
            return this;
        }
    }

    /**
     * Holds either a date range or a list of session ids; the dates are copied on the way in and
     * on the way out, so callers cannot change them.
     */
    public static class PeriodOrSessionsInfo {
        private Date from;
        private Date to;
        private Collection<Guid> sessionIds;

        public PeriodOrSessionsInfo(@NotNull Date from, @NotNull Date to) {
            this.from = DateUtils.copyDateNotNull(from);
            this.to = DateUtils.copyDateNotNull(to);
        }

        public PeriodOrSessionsInfo(@NotNull Collection<Guid> sessionIds) {
            this.sessionIds = new ArrayList<>(sessionIds);
        }

        /**
         * The session constructor leaves from null, and that is what tells the two forms apart.
         */
        public boolean isPeriod() {
            return this.from != null;
        }

        public Date getFrom() {
            return DateUtils.copyDateNotNull(this.from);
        }

        public Date getTo() {
            return DateUtils.copyDateNotNull(this.to);
        }

        /**
         * Meant for the session form; createPaidAtFrontInvoiceCriteria calls it only when isPeriod
         * is false.
         */
        public Collection<Guid> getSessionIds() {
            return Collections.unmodifiableCollection(this.sessionIds);
        }
    }
}
