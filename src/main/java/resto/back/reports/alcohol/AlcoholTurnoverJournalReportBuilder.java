/*
 * Builds the journal variant of the alcohol turnover report, where each accounting transaction row
 * becomes its own entry with date, document, container, transport invoice number, counterpart
 * account and invoice supplier. The parent's appendItem passes each result row to
 * createTransactionInfoItem together with the projector made by createProjector. The override here
 * always returns a JournalResultProjector, so the cast in createTransactionInfoItem holds.
 * JournalResultProjector adds SQL subqueries keyed by the row's documentId and documentItemId. Its
 * createProjectionBuilder lists every projection that its getters later read back from the same
 * CriteriaResult.
 */
package resto.back.reports.alcohol;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.alcohol.AlcoholType;
import resto.core.RestoServiceLocator;
import resto.db.DbSqlFunctions;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.SqlProperty;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

/**
 * Формирует журнальный отчёт по обороту алкогольной продукции
 */
public class AlcoholTurnoverJournalReportBuilder extends AlcoholTurnoverReportBuilder {
    /**
     * Correlated subquery giving the supplier of the incoming invoice whose id equals the row's
     * documentId; rows from any other document get NULL, which getSupplierInvoice turns into a
     * null Guid.
     */
    public static final String INVOICE_SUPPLIER_SQL = "(SELECT supplier FROM IncomingInvoice i WHERE i.id = documentId) AS invoiceSupplier";

    public AlcoholTurnoverJournalReportBuilder(@NotNull IntervalCriteria<Date> intervalCriteria,
                                               @NotNull Set<AlcoholType> alcoholTypes,
                                               @NotNull Collection<TransactionType> usedTransactions,
                                               @Nullable Collection<Store> stores) {
        super(intervalCriteria, alcoholTypes, usedTransactions, stores);
    }

    /**
     * Always returns the journal projector so that createTransactionInfoItem can cast the
     * projector it receives; a subclass overriding this must still return a JournalResultProjector
     * or that cast throws ClassCastException.
     */
    @Override
    protected JournalResultProjector createProjector(AccountingTransaction.PartType partType, AccountingTransaction.PartType otherPartType) {
        return new JournalResultProjector(partType, otherPartType);
    }

    @Override
    protected AlcoholTransactionJournalItem createTransactionInfoItem(CriteriaResultProjector resultProjector, CriteriaResult criteriaResult) {
        final TransactionType transactionType = resultProjector.getTransactionType(criteriaResult);
        // The part's amount goes through getDebetSum of the part type, and the result is the debit
        // delta while its negation is the credit delta: if getDebetSum gives 5, the item gets
        // debit 5 and credit -5.
        final Decimal delta = Decimal.valueOf(resultProjector.getPartType().getDebetSum(resultProjector.getAmount(criteriaResult).toBigDecimal()));
        final Decimal debitDelta = delta;
        final Decimal creditDelta = delta.negate();
        final User supplier = resultProjector.getSupplier(criteriaResult);

        // The cast relies on createProjector above returning this type.
        final JournalResultProjector journalResultProjector = (JournalResultProjector) resultProjector;
        final Date date = journalResultProjector.getDate(criteriaResult);
        final Product product = journalResultProjector.getProduct(criteriaResult);
        final Guid containerId = journalResultProjector.getContainerId(criteriaResult);
        final String transportInvoiceNumber = journalResultProjector.getTransportInvoiceNumber(criteriaResult);
        final Guid documentId = journalResultProjector.getDocumentId(criteriaResult);
        final Account account = journalResultProjector.getAccount(criteriaResult);

        // The supplier id comes back from SQL as a string and is loaded as a User through the
        // EntityManager only when present; rows not tied to an incoming invoice get a null invoice
        // supplier.
        final Guid invoiceSupplierId = journalResultProjector.getSupplierInvoice(criteriaResult);
        final User invoiceSupplier = (invoiceSupplierId != null ? RestoServiceLocator.get(EntityManager.class).get(User.class, journalResultProjector.getSupplierInvoice(criteriaResult)) : null);
        return new AlcoholTransactionJournalItem(transactionType, supplier, debitDelta, creditDelta, date, product, containerId, transportInvoiceNumber, documentId, account, invoiceSupplier);
    }

    /**
     * Reads one journal row out of a CriteriaResult. The constructor fills the inherited
     * projections and its own, and each getter reads one of them, so the getters work only on rows
     * built through this projector's createProjectionBuilder.
     */
    protected static class JournalResultProjector extends CriteriaResultProjector {
        private final TypedProjection<String> containerIdProjection;
        private final TypedProjection<Guid> documentIdProjection;
        private final TypedProjection<String> transportInvoiceNumberProjection;
        private final TypedProjection<String> invoiceSupplierProjection;
        private final TypedProjection<Date> dateProjection;
        private final TypedProjection<Account> accountProjection;

        public JournalResultProjector(AccountingTransaction.PartType partType, AccountingTransaction.PartType otherPartType) {
            this.partType = partType;
            this.otherPartType = otherPartType;

            // The store comes from the account of the reported part, while accountProjection takes
            // the account of the other part, which is the counterpart of the movement.
            storeProjection = partType.getPartProperty().getAccount().typedValue();
            accountProjection = otherPartType.getPartProperty().getAccount().typedValue();
            documentIdProjection = AccountingTransaction.DOCUMENT_ID.typedValue();
            productProjection = partType.getPartProperty().getProduct().typedValue();
            supplierProjection = partType.getSecondaryPartProperty().getCounteragent().typedValue();

            amountProjection = partType.getPartProperty().getAmount().typedValue();

            transactionTypeProjection = AccountingTransaction.TYPE.typedValue();
            dateProjection = AccountingTransaction.DATE.typedValue();

            // The container id comes from the incoming invoice item or, for dType 'SECOND', the
            // incoming inventory item matching documentItemId; both are converted to strings so
            // they share one column, and MAX reduces the union to a single value per row.
            containerIdProjection = new SqlProperty("containerId", "\n" +
                    "(SELECT MAX(" + DbSqlFunctions.typeToString("a.containerId") + ")" +
                    "                                        \n" +
                    "  FROM (SELECT ii.containerId FROM IncomingInvoiceItem ii WHERE ii.id = documentItemId                              \n" +
                    "         UNION ALL                                                                                                  \n" +
                    "         SELECT iinv.containerId FROM IncomingInventoryItem iinv WHERE iinv.id = documentItemId AND dType = 'SECOND'\n" +
                    "        ) a) AS containerId                                                                                         \n" +
                    "").typedValue();
            // NULL unless documentId points to an incoming invoice.
            transportInvoiceNumberProjection = new SqlProperty("transportInvoiceNumber", "(SELECT transportInvoiceNumber FROM IncomingInvoice i WHERE i.id = documentId) AS transportInvoiceNumber").typedValue();
            invoiceSupplierProjection = new SqlProperty("invoiceSupplier", INVOICE_SUPPLIER_SQL).typedValue();
            // The producer is taken from whichever document the row belongs to: incoming invoice
            // items, inventory items of dType 'SECOND' only when from_amount is negative, returned
            // invoice items, and transformation documents only when from_amount is NULL; the
            // guarded cases yield NULL otherwise.
            producerIdProjection = new SqlProperty("producerItemStr",
                    "((SELECT producer FROM IncomingInvoiceItem iii   WHERE iii.id = documentItemId) " +
                            "UNION ALL " +
                            "(SELECT CASE WHEN from_amount < 0 THEN producer ELSE NULL END FROM IncomingInventoryItem iii WHERE iii.id = documentItemId AND dType = 'SECOND') " +
                            "UNION ALL " +
                            "(SELECT producer FROM ReturnedInvoiceItem rii   WHERE rii.id = documentItemId) " +
                            "UNION ALL " +
                            "(SELECT CASE WHEN from_amount IS NULL THEN producer ELSE NULL END FROM TransformationDocument td WHERE td.id = documentId)) AS producerItemStr"
            ).typedValue();
        }

        @NotNull
        @Override
        public Decimal getAmount(CriteriaResult criteriaResult) {
            // A null amount is routed through DecimalUtils.guardNulls so that the declared
            // non-null result holds.
            return DecimalUtils.guardNulls(criteriaResult.get(amountProjection));
        }

        @Nullable
        public Guid getContainerId(CriteriaResult criteriaResult) {
            // The subquery returns text, so it is parsed back into a Guid; a row with no container
            // gives null.
            final String idStr = criteriaResult.get(containerIdProjection);
            return (idStr != null ? Guid.parseUUID(idStr) : null);
        }

        @Nullable
        public Guid getDocumentId(CriteriaResult criteriaResult) {
            return criteriaResult.get(documentIdProjection);
        }

        @NotNull
        @Override
        public Date getDate(CriteriaResult criteriaResult) {
            // Every journal row must have a date; a missing one throws NullPointerException
            // instead of producing an undated entry.
            return Objects.requireNonNull(criteriaResult.get(dateProjection));
        }

        @NotNull
        @Override
        public Product getProduct(CriteriaResult criteriaResult) {
            // The same rule holds for the product: a row without one fails here.
            return Objects.requireNonNull(criteriaResult.get(productProjection));
        }

        @Nullable
        public String getTransportInvoiceNumber(CriteriaResult criteriaResult) {
            return criteriaResult.get(transportInvoiceNumberProjection);
        }

        @Nullable
        public Guid getSupplierInvoice(CriteriaResult criteriaResult) {
            final String uuidStr = criteriaResult.get(invoiceSupplierProjection);
            return (uuidStr != null ? Guid.parseUUID(uuidStr) : null);
        }

        @Nullable
        public Account getAccount(CriteriaResult criteriaResult) {
            final Account account = criteriaResult.get(accountProjection);
            // The exact class check keeps only plain Account instances; an instance of any
            // subclass of Account is reported as null.
            return (account != null && account.getClass().equals(Account.class) ? account : null);
        }

        @Override
        public List<CriteriaResult> buildAndList(Criteria criteria) {
            return createProjectionBuilder().buildAndList(criteria);
        }

        @Override
        public ProjectionBuilder createProjectionBuilder() {
            // Appends every projection the getters read back, so a new getter needs its projection
            // added here; the part's amount sign is appended as well, though no field or getter
            // here holds it.
            return new ProjectionBuilder().append(transactionTypeProjection).append(partType.getPartProperty().getAmountSign().typedValue()).append(storeProjection).append(accountProjection).append(documentIdProjection).append(productProjection).append(producerIdProjection).append(supplierProjection).append(amountProjection).append(containerIdProjection).append(dateProjection).append(transportInvoiceNumberProjection).append(invoiceSupplierProjection);
        }
    }
}
