/*
 * Completes inventory document list records with net, shortage and surplus sums, and with the
 * users fined or rewarded under each document. After the base builder produces the records, those
 * dated inside the current period are filled from each document's transactions, read through the
 * transactions DAO inside an entity manager transaction. Those dated before it are filled from one
 * grouped Hibernate query over inventory-correction transactions, plus a batched query for penalty
 * and bonus counteragents. Both paths classify amounts as shortage or surplus with the same sign
 * rule. Both add into the record through one shared helper, so existing sums on a record are added
 * to rather than replaced.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.hibernate.criterion.ProjectionList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.InventoryDocumentListRecord;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedProjection;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

public class InventoryDocumentRecordBuilder extends DefaultDocumentRecordBuilder<IncomingInventory, InventoryDocumentListRecord> {
    
    private final static TypedProjection<Guid> PROJ_DOCUMENT_ID = AccountingTransaction.DOCUMENT_ID.typedValue();
    private final static TypedProjection<User> PROJ_COUNTERAGENT_FROM = AccountingTransaction.FROM.getCounteragent().typedValue();

    /**
     * Grouping by document id makes each row of the aggregated query belong to one document,
     * unlike PROJ_DOCUMENT_ID, which reads the plain value in the counteragent query.
     */
    private final static TypedProjection<Guid> PROJ_GROUP_DOCUMENT_ID = AccountingTransaction.DOCUMENT_ID.typedGroupValue();
    private final static TypedProjection<Decimal> PROJ_SUM = AccountingTransaction.SUM.typedSum();
    private final static TypedProjection<Decimal> PROJ_AMOUNT = AccountingTransaction.FROM.getAmount().typedSum();
    /**
     * Groups by the sign of the from-part amount and by the sign of the sum, so a document yields
     * one row per sign pair, and turns that pair into a shortage flag; appendTo and
     * transformResult must keep the same column order, amount sign first.
     */
    private final static TypedProjection<Boolean> PROJ_IS_SHORTAGE = new TypedProjection<Boolean>() {
        @Override
        public Boolean transformResult(List<Object> resultColumns) {
            Integer amountSign = (Integer) resultColumns.get(0);
            Integer sumSign = (Integer) resultColumns.get(1);
            // A missing sign counts as zero, so a row with both signs null is classified as
            // shortage.
            return isShortage(amountSign != null ? amountSign : 0, sumSign != null ? sumSign : 0);
        }

        @Override
        public void appendTo(ProjectionList list) {
            list.add(AccountingTransaction.FROM.getAmountSign().groupBy());
            list.add(AccountingTransaction.SUM_SIGN.groupBy());
        }
    };


    /**
     * Records are filled in place through filtered views, so the list returned is the base
     * builder's own list; records matching neither intersection keep the values the base builder
     * gave them.
     */
    @Override
    @NotNull
    public List<InventoryDocumentListRecord> build(@NotNull List<IncomingInventory> documents, @NotNull IntervalCriteria<Date> dateCriteria) {
        List<InventoryDocumentListRecord> records = super.build(documents, dateCriteria);
        if (records.isEmpty()) {
            return records;
        }
        IntervalCriteria<Date> currentPeriod = RestoServiceLocator.get(EntityManager.class).getCurrentPeriod(true);
        IntervalCriteria<Date> insidePeriod = IntervalCriteria.intersection(dateCriteria, currentPeriod);
        if (!IntervalCriteria.isEmpty(insidePeriod)) {
            fillRecordsEm(filterRecords(records, insidePeriod));
        }
        IntervalCriteria<Date> outsidePeriod = IntervalCriteria.intersection(dateCriteria, currentPeriod.leftComplement());
        if (!IntervalCriteria.isEmpty(outsidePeriod)) {
            // The query inside is bounded by the whole dateCriteria, not just outsidePeriod; rows
            // for documents not among the passed records are skipped there.
            fillRecordsDb(filterRecords(records, outsidePeriod), dateCriteria);
        }
        return records;
    }

    /**
     * Returns a new list but holds the same record objects, so filling them updates the list that
     * build returns.
     */
    private static Collection<InventoryDocumentListRecord> filterRecords(
            Collection<InventoryDocumentListRecord> records,
            IntervalCriteria<Date> period) {
        return records.stream().filter(record -> IntervalCriteria.contains(period, record.getDate())).collect(Collectors.toList());
    }

    /**
     * Each record gets exactly two fillRecord calls, one for shortage and one for surplus, even
     * when a total is zero, and its fined users are replaced by the set gathered here, which may
     * be empty.
     */
    private void fillRecordsEm(Collection<InventoryDocumentListRecord> records) {
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
            for (InventoryDocumentListRecord record : records) {
                BigDecimal shortageSum = BigDecimal.ZERO;
                BigDecimal surplusSum = BigDecimal.ZERO;
                Set<User> finedUsers = new HashSet<>();
                for (AccountingTransaction tx : transactionsDao.getByDocumentId(record.getDocumentID())) {
                    if (tx.getType() == TransactionType.INVENTORY_CORRECTION) {
                        BigDecimal amount = DecimalUtils.guardNulls(tx.getFromPart().getAmount());
                        // The amount is rounded before taking its sign, so a residue that rounds
                        // to zero counts as no movement; its sum is then dropped, and the zero
                        // goes to the shortage branch because isShortage(0, 0) is true.
                        int amountSignum = DecimalUtils.MATH_AMOUNT_STRATEGY.round(amount).signum();
                        BigDecimal sum = amountSignum == 0 ? BigDecimal.ZERO : DecimalUtils.guardNulls(tx.getSum());
                        if (isShortage(amountSignum, sum.signum())) {
                            shortageSum = shortageSum.add(sum);
                        } else {
                            surplusSum = surplusSum.add(sum);
                        }
                    } else if (tx.getType() == TransactionType.PENALTY
                            || tx.getType() == TransactionType.BONUS) {
                        // Counteragents repeated across penalty and bonus transactions collapse in
                        // the set.
                        finedUsers.add(tx.getCounteragentFrom());
                    }
                }
                fillRecord(record, true, Decimal.valueOf(shortageSum));
                fillRecord(record, false, Decimal.valueOf(surplusSum));
                record.setFinedUsers(finedUsers);
            }
        });
    }

    /**
     * Collectors.toMap throws IllegalStateException if two records share a document id; a document
     * can be filled several times below, once per sign-pair row.
     */
    private void fillRecordsDb(Collection<InventoryDocumentListRecord> records, IntervalCriteria<Date> dateCriteria) {
        Map<Guid, InventoryDocumentListRecord> recordByDocumentId = records.stream()
                .collect(Collectors.toMap(InventoryDocumentListRecord::getDocumentID, Function.identity()));
        ProjectionBuilder builder = new ProjectionBuilder();
        builder.append(PROJ_GROUP_DOCUMENT_ID);
        builder.append(PROJ_SUM);
        builder.append(PROJ_IS_SHORTAGE);
        builder.append(PROJ_AMOUNT);
        List<CriteriaResult> resultList = builder.buildAndList(HibernateSession.get()
                .createCriteria(AccountingTransaction.class)
                .add(AccountingTransaction.DATE.satisfies(dateCriteria))
                .add(AccountingTransaction.TYPE.isEqualTo(TransactionType.INVENTORY_CORRECTION)));
        for (CriteriaResult criteriaResult : resultList) {
            // Rounding here applies to the row's summed amount, not to each transaction as in
            // fillRecordsEm.
            BigDecimal roundedAmount = DecimalUtils.MATH_AMOUNT_STRATEGY.round(
                    DecimalUtils.guardNulls(criteriaResult.get(PROJ_AMOUNT)).toBigDecimal());
            // if the rounded amount is zero, zero the SUM in the criteria result
            if (roundedAmount.compareTo(BigDecimal.ZERO) == 0) {
                criteriaResult.put(PROJ_SUM, Decimal.ZERO);
            }

            Guid documentId = criteriaResult.get(PROJ_GROUP_DOCUMENT_ID);
            InventoryDocumentListRecord record = recordByDocumentId.get(documentId);
            if (record != null) {
                fillRecord(record, criteriaResult.get(PROJ_IS_SHORTAGE), criteriaResult.get(PROJ_SUM));
            }
        }

        Map<Guid, Set<User>> counteragentsByDocumentId = getCounteragentsByDocumentId(recordByDocumentId.keySet());
        // Only documents with at least one penalty or bonus transaction appear in the map, so
        // other records keep their previous fined users.
        counteragentsByDocumentId.forEach((documentId, finedUsers) -> {
            InventoryDocumentListRecord record = recordByDocumentId.get(documentId);
            if (record != null) {
                record.setFinedUsers(finedUsers);
            }
        });
    }

    /**
     * Runs the query once per part of documentIds yielded by PropertyUtil.split1 and merges the
     * rows; grouping by document id collapses repeated counteragents into a set, and documents
     * without penalty or bonus rows are absent from the result.
     */
    private Map<Guid, Set<User>> getCounteragentsByDocumentId(Set<Guid> documentIds) {
        ProjectionBuilder builder = new ProjectionBuilder();
        builder.append(PROJ_DOCUMENT_ID);
        builder.append(PROJ_COUNTERAGENT_FROM);
        List<CriteriaResult> resultList = PropertyUtil.split1(documentIds,
                (PropertyValues<Guid> documentIdsPart) ->
                        builder.buildAndList(
                                HibernateSession.get()
                                        .createCriteria(AccountingTransaction.class)
                                        .add(HibernateUtil.or(
                                                AccountingTransaction.TYPE.isEqualTo(TransactionType.PENALTY),
                                                AccountingTransaction.TYPE.isEqualTo(TransactionType.BONUS)
                                        ))
                                        .add(AccountingTransaction.DOCUMENT_ID.isIn(documentIdsPart))));

        return resultList.stream().collect(Collectors.groupingBy(
                criteriaResult -> criteriaResult.get(PROJ_DOCUMENT_ID),
                Collectors.mapping(criteriaResult -> criteriaResult.get(PROJ_COUNTERAGENT_FROM),
                        Collectors.toSet())));
    }

    /**
     * Adds the negated sum to the record total, then adds the sum to shortageSum or subtracts it
     * from surplusSum. For example, a shortage row with sum 100 lowers the total by 100 and raises
     * shortageSum by 100, while a surplus row with sum -50 raises the total by 50 and raises
     * surplusSum by 50. A null flag takes the surplus branch, and a null sum leaves the total
     * unchanged.
     */
    private static void fillRecord(InventoryDocumentListRecord record,
                                   @Nullable Boolean isShortage, @Nullable Decimal sum) {
        Decimal decimalSum = sum == null ? Decimal.ZERO : sum.negate();
        record.setSum(decimalSum.toBigDecimal().add(record.getSum()));

        BigDecimal bigDecimalSum = DecimalUtils.guardNulls(sum).toBigDecimal();
        if (Boolean.TRUE.equals(isShortage)) {
            BigDecimal shortageSum = DecimalUtils.guardNulls(record.getShortageSum());
            record.setShortageSum(shortageSum.add(bigDecimalSum));
        } else {
            BigDecimal surplusSum = DecimalUtils.guardNulls(record.getSurplusSum());
            record.setSurplusSum(surplusSum.subtract(bigDecimalSum));
        }
    }

    /**
     * A nonzero amount sign decides alone, positive meaning shortage; only a zero amount lets the
     * sum sign decide, with zero or positive meaning shortage. For example, (1, -1) is shortage,
     * (-1, 5) surplus, (0, -3) surplus and (0, 0) shortage.
     */
    private static boolean isShortage(int amountSign, int sumSign) {
        if (amountSign == 0) {
            return sumSign >= 0;
        } else {
            return amountSign > 0;
        }
    }
}
