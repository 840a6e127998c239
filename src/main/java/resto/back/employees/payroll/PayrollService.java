/*
 * Builds the per-employee rows of a payroll statement from accounting transactions on the cafe's
 * employee current liabilities account. The remote ops resolve a department and date range, either
 * from a saved Payroll document or directly from arguments, and hand them to the private
 * getPayrollItems. That method collects the ids of later payrolls and fetches transactions through
 * selectPayrollAndPeriodTransactions. buildPayrollItemsByTransactions then seeds each employee's
 * opening balance from grouped totals at the period start, folds every transaction into earnings,
 * retentions or payments by its type, and drops all-zero rows. A separate op lists brief records
 * of payrolls in the current period.
 */
package resto.back.employees.payroll;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.TransactionWrapperImpl;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.reports.AccountCounteragentPair;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.collect.AmountMap;

/**
 * Service for calculation Payroll document content
 */
@RemoteService(name = "payroll")
public class PayrollService {

    /**
     * Reads the payroll documents falling in the entity manager's current period, read-only, and
     * turns each into a brief list record.
     */
    @Op
    public static List<PayrollDocumentListRecord> getBriefPayrollList() {

        List<PayrollDocumentListRecord> result = Lists.newArrayList();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);

        final IntervalCriteria<Date> criteria = em.getCurrentPeriod(true);
        Collection<Payroll> payrollDocuments = dao.getDocumentsReadOnly(Payroll.class, criteria);
        result.addAll(payrollDocuments.stream()
                .map(Payroll::createBriefRecord)
                .collect(Collectors.toList()));

        return result;
    }

    /**
     * Passes a null payroll id, so no advance or payout is treated as belonging to the statement
     * being built; all such payments not tied to a later payroll reduce the opening balance
     * instead.
     */
    @Op
    @UsesDB
    public static List<PayrollItem> getPayrollItemsForPeriod(
                            @Arg("period") DateInterval dateInterval,
                            @Arg("department") DepartmentEntity department) {
        return getPayrollItems(null, department, dateInterval.getDateFrom(),
                dateInterval.getDateTo());
    }

    /**
     * Uses the stored document's department and dates; an unknown id raises an illegal-argument
     * exception instead of returning an empty list.
     */
    @Op
    @UsesDB
    public static List<PayrollItem> getPayrollItems(@Arg("payrollId") @NotNull Guid payrollId) {

        final DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);
        Payroll payroll = dao.getDocument(Payroll.class, payrollId);
        if (payroll == null) {
            throw Exceptions.illegalArgument("Payroll not found by id %s", payrollId);
        } else {
            return getPayrollItems(payrollId, payroll.getDepartment(), payroll.getDateFrom(), payroll.getDateTo());
        }
    }

    /**
     * @param payrollId actual payroll id, could be null only in case of changing parameters (department, dates)
     * in the not saved payroll document. This value is required to distinguish the transactions
     * relating to the payroll within payment period
     */
    private static List<PayrollItem> getPayrollItems(@Nullable Guid payrollId,
                                                     @NotNull DepartmentEntity department,
                                                     @NotNull Date dateFrom,
                                                     @NotNull Date dateTo) {
        // Widens the range to whole days: dateFrom becomes midnight of its day and dateTo midnight
        // of the following day, so every later before(dateTo) check is an exclusive bound that
        // still covers the entire last day. A dateTo of the 31st at 15:00 becomes the 1st at
        // 00:00.
        dateFrom = DateUtils.toStartOfTheDay(dateFrom);
        dateTo = DateUtils.toStartOfTheNextDay(dateTo);

        Collection<DepartmentEntity> departments =
                Collections.singleton(department);
        final DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);

        // Payrolls in NEW or PROCESSED status dated on or after the widened dateTo for this
        // department; the ids of their payments are collected so those payments are not subtracted
        // from this statement's opening balance.
        Collection<Payroll> laterPayrollDocuments = documentsDao.getDocumentsByDepartmentsAndStatus(Payroll.class,
                IntervalCriteria.greaterOrEqualsThan(dateTo),
                departments, EnumSet.of(DocumentStatus.NEW, DocumentStatus.PROCESSED));
        Collection<Guid> laterPaymentsIds = Sets.newHashSet(
                Iterables.transform(laterPayrollDocuments, Entity.FUNCTION_ID));

        // Passing false selects transactions open-ended from dateFrom, so payments made after the
        // period are seen and then sorted out against laterPaymentsIds.
        Iterator<TransactionWrapper> txIterator = selectPayrollAndPeriodTransactions(
                payrollId == null ? null : Collections.singleton(payrollId),
                dateFrom, dateTo, departments, false);

        return buildPayrollItemsByTransactions(payrollId, dateFrom, department, txIterator, laterPaymentsIds);
    }

    /**
     * The iterator must yield transactions already limited to the liabilities account with a
     * counteragent when a department is given; rows are keyed by User, so User equality decides
     * which transactions share a row.
     */
    static List<PayrollItem> buildPayrollItemsByTransactions(Guid payrollId, Date dateFrom, DepartmentEntity department,
                                                             Iterator<TransactionWrapper> txIterator,
                                                             Collection<Guid> laterPaymentsIds) {

        final Map<User, PayrollItem> itemsByUser = new HashMap<>();

        // расчет начального остатка взаиморасчетов с сотрудниками на дату начала периода
        final Account employeeCurrentLiabilities = getEmployeeCurrentLiabilitiesAccount();
        final TransactionsDao txDao = RestoServiceLocator.get(TransactionsDao.class);
        // Grouped totals up to dateFrom give each account–counteragent pair its balance; only
        // pairs on the liabilities account with a known employee seed a row, and the amount is
        // negated, the same sign flip applied to earnings below.
        final AmountMap<AccountCounteragentPair, BigDecimal> initialBalance = txDao.getTotalGroupedDetailedSumByDepartments(dateFrom,
                Collections.singleton(department));
        for (AccountCounteragentPair accountCounteragentPair : initialBalance.getKeys()) {
            User employee = accountCounteragentPair.getCounteragent();
            if (employeeCurrentLiabilities.equals(accountCounteragentPair.getAccount()) && employee != null) {
                itemsByUser.computeIfAbsent(employee, PayrollItem::new)
                        .setInitialBalance(initialBalance.getAmount(accountCounteragentPair).negate());
            }
        }

        while (txIterator.hasNext()) {
            TransactionWrapper tx = txIterator.next();
            // Transactions without a counteragent cannot be assigned to a row and are skipped
            // entirely.
            if (tx.getCounteragent() != null) {
                PayrollItem item = itemsByUser.computeIfAbsent(tx.getCounteragent(), PayrollItem::new);
                BigDecimal sum = tx.getSum();
                switch(tx.getType()) {
                    // The absolute value is taken, so a PAYIN adds to earnings whatever sign its
                    // sum carries.
                    case PAYIN:
                        item.addEarning(sum.abs());
                        break;
                    // These accruals carry negative sums on this account, so they are negated: a
                    // sum of −1000 adds 1000 to earnings.
                    case INCENTIVE_PAYMENT:
                    case EMPLOYEE_PAYMENT:
                    case BONUS:
                    case TARIFF_HOUR:
                    case TARIFF_PERCENT:
                        // начисления сотруднику
                        item.addEarning(sum.negate());
                        break;
                    case ADVANCE:
                    case PAYOUT:
                        Guid documentId = tx.get().getDocumentId();
                        // A payment under the current payroll counts as payed; if it predates
                        // dateFrom it is also added back to the opening balance, so for a sum of
                        // 200 payed and initial both rise by 200 and the liabilities total is
                        // unchanged by the move. Payments of later payrolls fall through and are
                        // ignored.
                        if (payrollId != null && payrollId.equals(documentId)) {
                            // сумма ранее выданных авансов/выплат по текущей ведомости
                            item.addPayed(sum);
                            // если выплата была произведена ранее начала периода, перемещаем в начальный остаток
                            if (tx.getDate().before((dateFrom))) {
                                item.setInitialBalance(item.getInitialBalance().add(sum));
                            }
                        } else if (!laterPaymentsIds.contains(documentId)) {
                            // уменьшение начального остатка для выплат/авансов, не относящихся к более поздним ведомостям
                            item.setInitialBalance(item.getInitialBalance().subtract(sum));
                        }
                        break;

                    // Retentions are recorded with a positive sum and added as they stand.
                    case CASH_SHORTAGE:
                    case OUTGOING_INVOICE_REVENUE:
                    case CLOSE_AT_EMPLOYEE_EXPENSE:
                    case CREDIT:
                    case PREPAY:
                    case PENALTY:
                        // удержания из зарплаты - положительная сумма в транзакции
                        item.addRetained(sum);
                        break;

                    // The to-flag decides direction: without it the float handed to the employee
                    // is an accrual, with it the returned difference is a retention.
                    case SESSION_ACCEPTANCE:
                        if(!tx.isToFlag()) {
                            // выдача сотруднику оборотной кассы
                            item.addEarning(sum.negate());
                        } else {
                            // возврат разницы оборотной кассы
                            item.addRetained(sum);
                        }
                        break;

                    // The reverse of the session case: without the to-flag the sum is retained,
                    // with it the negated sum is an accrual.
                    case CUSTOM: {
                        if (!tx.isToFlag()) {
                            // удержания из зарплаты (счет МОЛ)
                            item.addRetained(sum);
                        } else {
                            // начисления сотруднику (счет МОЛ)
                            item.addEarning(sum.negate());
                        }
                        break;
                    }

                    // Any other transaction type still creates a row through computeIfAbsent but
                    // changes no amount, so NOT_ZERO removes that row unless other data filled it.
                    default:
                        break;
                }
            }
        }

        // Order of the returned rows follows the HashMap and is therefore unspecified.
        return Lists.newArrayList(Iterables.filter(itemsByUser.values(), PayrollItem.NOT_ZERO));
    }

    private static Account getEmployeeCurrentLiabilitiesAccount() {
        return CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities();
    }

    /**
     * Merges two sources: liabilities-account transactions from dateFrom (to dateTo when
     * filtering, open-ended otherwise) that pass transactionsScopePredicate, and all transactions
     * of the given payroll documents regardless of date. The predicate rejects transactions of
     * those documents from the range, so the concatenation holds no duplicates.
     */
    public static Iterator<TransactionWrapper> selectPayrollAndPeriodTransactions(@Nullable Collection<Guid> payrollIds,
                                                                                  @NotNull Date dateFrom,
                                                                                  @NotNull Date dateTo,
                                                                                  @Nullable Collection<DepartmentEntity> departments,
                                                                                  boolean filterOutOtherPayrollTransactions) {
        final TransactionsDao txDao = RestoServiceLocator.get(TransactionsDao.class);

        final Account account = getEmployeeCurrentLiabilitiesAccount();
        Iterator<? extends TransactionWrapper> periodTxIterator = Iterators.filter(
                txDao.selectRange(
                        filterOutOtherPayrollTransactions ?
                                IntervalCriteria.betweenIncludingLower(dateFrom, dateTo) :
                                IntervalCriteria.greaterOrEqualsThan(dateFrom),
                        account,
                        TransactionsDao.SortOrder.ASCENDING),
                transactionsScopePredicate(payrollIds, dateTo, filterOutOtherPayrollTransactions));

        Iterator<TransactionWrapper> payTransactions =
                payrollIds != null ? TransactionWrapperImpl.wrap(txDao.getByDocumentIds(payrollIds).iterator())
                        : Collections.emptyIterator();

        Iterator<TransactionWrapper> txIterator = Iterators.concat(periodTxIterator, payTransactions);
        // With departments given, a final filter keeps only liabilities-account transactions with
        // a counteragent in those departments, which also drops document transactions on other
        // accounts; with null, the merged stream is returned unfiltered.
        return departments != null ?
                Iterators.filter(txIterator, tx -> tx.getAccount().equals(account) &&
                tx.getCounteragent() != null && departments.contains(tx.getDepartment())) :
                txIterator;
    }

    /**
     * Three cases: a non-payroll type before dateTo is kept unless its document is one of
     * payrollIds; a payroll type with no document is kept only before dateTo; anything else is
     * kept only when not filtering, it is a payroll type, and its document is not among
     * payrollIds. A non-payroll transaction dated at or after dateTo is therefore always rejected.
     */
    static Predicate<TransactionWrapper> transactionsScopePredicate(@Nullable Collection<Guid> payrollIds,
                                                                    Date dateTo, boolean filterOutOtherPayrollTransactions) {
        return tx -> {
            final Guid documentId = tx.get().getDocumentId();
            if (tx.getDate().before(dateTo) && !DocumentType.PAYROLL.getTransactionTypes().contains(tx.getType())) {
                // all non-payroll transactions before payment period end not related to the given payrolls
                return documentId == null || payrollIds == null ||  !payrollIds.contains(documentId);
            } else if (documentId == null && DocumentType.PAYROLL.getTransactionTypes().contains(tx.getType())) {
                // payroll transactions without document only before payment period end
                return tx.getDate().before(dateTo);
            } else {
                return !filterOutOtherPayrollTransactions && DocumentType.PAYROLL.getTransactionTypes().contains(tx.getType()) &&
                        (payrollIds == null || !payrollIds.contains(documentId));
            }
        };
    }
}
