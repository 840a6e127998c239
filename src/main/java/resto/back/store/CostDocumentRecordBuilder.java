/*
 * Builds accounting document list records and adds to each one the total of that document's
 * accounting transactions of a single type. build first gets plain records from
 * DefaultDocumentRecordBuilder, then splits the requested date range at the current period.
 * Records dated inside it are totalled from transactions loaded through TransactionsDao inside an
 * EntityManager transaction. Records in the left complement of the period are totalled by one
 * Hibernate query grouped by document. Both paths end in fillRecord, which can negate the sum and
 * adds it to the record.
 */
package resto.back.store;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AccountingDocumentListRecord;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.index.IntervalCriteria;
import resto.utils.Aggregator;
import resto.utils.Aggregators;
import resto.utils.DecimalUtils;
import resto.utils.Functions;
import resto.utils.math.Decimal;

/**
 * Базовый строитель документов бухгалтерии со статистикой проводок по документам
 * @param <TDoc> тип документа бухгалтерии
 */
public class CostDocumentRecordBuilder<TDoc extends AbstractStoreDocument<?>> extends DefaultDocumentRecordBuilder<TDoc, AccountingDocumentListRecord> {
    /**
     * Тип транзакции.
     */
    private final TransactionType transactionType;
    /**
     * Признак: сумму брать с минусом.
     */
    private final boolean negate;
    /**
     * Проекция суммы.
     */
    protected static final TypedProjection<Decimal> PROJ_SUM = AccountingTransaction.SUM.typedSum();
    /**
     * Проекция идентификатора документа.
     */
    protected static final TypedProjection<Guid> PROJ_DOCUMENT_ID = AccountingTransaction.DOCUMENT_ID.typedGroupValue();

    /**
     * Конструктор.
     * @param transactionType тип транзакции
     */
    public CostDocumentRecordBuilder(TransactionType transactionType) {
        // Delegates with negate false, so sums are added with the sign they are stored with.
        this(transactionType, false);
    }

    /**
     * Конструктор.
     * @param transactionType тип транзакции
     * @param negate признак: сумму брать с минусом
     */
    public CostDocumentRecordBuilder(TransactionType transactionType, boolean negate) {
        this.transactionType = transactionType;
        this.negate = negate;
    }

    /**
     * Returns the same list instance the base builder produced, with sums added in place; an empty
     * list returns before any EntityManager lookup. The two ranges are the requested dates
     * intersected with the current period and with its left complement, and each range is skipped
     * when empty. A record whose date lies in neither range keeps the sum the base builder gave
     * it.
     */
    @NotNull
    @Override
    public List<AccountingDocumentListRecord> build(@NotNull List<TDoc> documents, @NotNull IntervalCriteria<Date> dateCriteria) {
        final List<AccountingDocumentListRecord> records = super.build(documents, dateCriteria);
        if (records.isEmpty()) return records;

        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final IntervalCriteria<Date> insidePeriod = IntervalCriteria.intersection(dateCriteria, entityManager.getCurrentPeriod(true));
        if (!IntervalCriteria.isEmpty(insidePeriod)) {
            final Iterable<AccountingDocumentListRecord> filtered = filterRecords(records, insidePeriod);
            this.fillRecordsEm(filtered, entityManager);
        }

        final IntervalCriteria<Date> outsidePeriod = IntervalCriteria.intersection(dateCriteria,
                entityManager.getCurrentPeriod(true).leftComplement());
        if (!IntervalCriteria.isEmpty(outsidePeriod)) {
            final Iterable<AccountingDocumentListRecord> filtered = filterRecords(records, outsidePeriod);
            this.fillRecordsDb(dateCriteria, filtered);
        }
        return records;
    }

    /**
     * Returns a lazy Iterables view, so the date test runs again each time the result is iterated;
     * a record matches when its date is contained in the given period.
     */
    private static Iterable<AccountingDocumentListRecord> filterRecords(Iterable<AccountingDocumentListRecord> records, final IntervalCriteria<Date> period) {
        return Iterables.filter(records, record -> IntervalCriteria.contains(period, record.getDate()));
    }

    /**
     * For each record it loads the document's transactions by id, keeps only those whose type
     * equals transactionType, and passes them to getCriteriaResultsByTransactions, so this
     * in-memory path yields the same CriteriaResult shape as the database query.
     */
    private void fillRecordsEm(final Iterable<AccountingDocumentListRecord> records, final EntityManager entityManager) {
        entityManager.runTransacted(() -> {
            final TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
            final Predicate<AccountingTransaction> predicate = Predicates.compose(Predicates.equalTo(this.transactionType), AccountingTransaction.FUNCTION_TYPE);
            for(AccountingDocumentListRecord record : records) {
                final Collection<AccountingTransaction> transactions = Collections2.filter(transactionsDao.getByDocumentId(record.getDocumentID()), predicate);

                for(CriteriaResult criteriaResult : this.getCriteriaResultsByTransactions(transactions)) {
                    this.fillRecord(criteriaResult, record);
                }
            }

        });
    }

    /**
     * Indexes records by document id so each query row finds its record directly; if two records
     * share an id, the later one replaces the earlier, which then gets no sum.
     */
    private void fillRecordsDb(IntervalCriteria<Date> dateCriteria, Iterable<AccountingDocumentListRecord> records) {
        final Map<Guid, AccountingDocumentListRecord> recordByIds = Maps.newHashMap();
        for (AccountingDocumentListRecord record: records) {
            recordByIds.put(record.getDocumentID(), record);
        }

        final ProjectionBuilder builder = new ProjectionBuilder();
        builder.append(PROJ_DOCUMENT_ID);
        builder.append(PROJ_SUM);

        // Produces one row per document id with its summed transaction amount, limited to
        // transactionType and to transactions whose date satisfies dateCriteria.
        final List<CriteriaResult> resultList = builder.buildAndList(HibernateSession.get()
                .createCriteria(AccountingTransaction.class)
                .add(AccountingTransaction.DATE.satisfies(dateCriteria))
                .add(AccountingTransaction.TYPE.isEqualTo(transactionType)));

        for(CriteriaResult criteriaResult : resultList) {
            final Guid documentId = criteriaResult.get(PROJ_DOCUMENT_ID);
            final AccountingDocumentListRecord record = recordByIds.get(documentId);
            // Rows for documents outside the filtered records are skipped.
            if (record != null) {
                this.fillRecord(criteriaResult, record);
            }
        }
    }

    /**
     * Вернуть критерии результата для коллекции проводок.
     * @param documentTransactions проводки
     * @return критерии результата проводок
     */
    protected Iterable<CriteriaResult> getCriteriaResultsByTransactions(Collection<AccountingTransaction> documentTransactions) {
        // Totals all given amounts into a single result that carries only PROJ_SUM; because the
        // return type is an Iterable, an overriding method can return several results, and
        // fillRecordsEm adds each of them to the record in turn.
        BigDecimal sum = (BigDecimal) Functions.aggregate(Iterables.transform(documentTransactions, AccountingTransaction.FUNCTION_SUM), (Aggregator) Aggregators.SUM_BIG_DECIMAL);

        final CriteriaResult result = new CriteriaResult();
        result.put(PROJ_SUM, Decimal.valueOf(sum));
        return Collections.singleton(result);
    }
    /**
     * Заполнить строку документа.
     * @param result результат
     * @param record документ
     */
    protected void fillRecord(CriteriaResult result, AccountingDocumentListRecord record) {
        // Adds to the record's existing sum rather than replacing it, so several results
        // accumulate: with negate set, a result of 150 and a record sum of 20 give 20 + (-150) =
        // -130. A null sum is not negated and passes through DecimalUtils.guardNulls before
        // conversion.
        Decimal sum = result.get(PROJ_SUM);
        if (negate && sum != null) {
            sum = sum.negate();
        }

        record.setSum(DecimalUtils.guardNulls(sum).toBigDecimal().add(record.getSum()));
    }
}
