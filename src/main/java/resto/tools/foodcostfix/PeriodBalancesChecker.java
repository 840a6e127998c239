/*
 * Decides whether a department reaches a target value over a date range. The value is the stock
 * value of its stores at the start of the business day of from, plus the sums of invoice
 * transactions into those stores between from and to. check returns true when the total is at
 * least targetSum. It throws instead if any of those stores opens the period with a negative
 * quantity.
 */
package resto.tools.foodcostfix;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTable;
import resto.back.store.recompute.PriceTableItem;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.AsyncEntityManager;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;

public class PeriodBalancesChecker {

    private final LocalDate from;
    private final LocalDate to;
    private final DepartmentEntity department;
    private final BigDecimal targetSum;

    public PeriodBalancesChecker(LocalDate from, LocalDate to,
                                 DepartmentEntity department, BigDecimal targetSum) {
        this.from = from;
        this.to = to;
        this.department = department;
        this.targetSum = targetSum;
    }

    public boolean check() {
        // The same store set restricts both parts of the total.
        Set<Store> validStores = SalesDocumentNegativeAmountsFix.getStoresByDepartment(department);

        BigDecimal totalCost = BigDecimal.ZERO;
        totalCost = totalCost.add(
                getCostOnDate(validStores));
        totalCost = totalCost.add(
                getIncomesSum(validStores));

        // compareTo ignores scale, so a total of 100.0 against a target of 100 returns true.
        return totalCost.compareTo(targetSum) >= 0;
    }

    private @NotNull BigDecimal getIncomesSum(Set<Store> validStores) {
        BigDecimal result = BigDecimal.ZERO;
        // The upper bound is the day after to, so both end dates count in full. For example, from
        // 1 Mar and to 31 Mar include transactions dated 1 Mar through 31 Mar.
        IntervalCriteria<LocalDate> dateInterval = IntervalCriteria.betweenIncludingLower(from, to.plusDays(1));
        // The cast assumes that the registered EntityManager is an AsyncEntityManager. Every
        // cached transaction is scanned on each call.
        AsyncEntityManager em = (AsyncEntityManager) RestoServiceLocator.get(EntityManager.class);
        for (AccountingTransaction tr : em.getAllCached(AccountingTransaction.class)) {
            // A transaction counts only if its type is INVOICE and its destination account is one
            // of the department's stores. Writeoffs and all other types are ignored.
            if (IntervalCriteria.contains(dateInterval, tr.getLocalDate()) &&
                    tr.getType() == TransactionType.INVOICE &&
                    validStores.contains(tr.getToPart().getAccount())) {
                result = result.add(tr.getSum());
            }
        }
        return result;
    }
    private @NotNull BigDecimal getCostOnDate(Set<Store> validStores) {
        BigDecimal result = BigDecimal.ZERO;
        // Prices are taken at the start of the business day for from, as set by the cafe's
        // business date settings.
        Map<StoreProductPair, PriceTableItem> costs = PriceTable.getInstance()
                .getAllByDate(
                        CafeSetup.getCafe().getBusinessDateSettings()
                                .getStartOfDay(from));
        for (Map.Entry<StoreProductPair, PriceTableItem> entry:
                costs.entrySet()) {
            if (validStores.contains(entry.getKey().getStore())) {
                // The first negative quantity aborts the whole check, while zero is allowed. The
                // item's sum, not its quantity, is what gets added.
                if (entry.getValue().getValue().getAmount().signum() < 0) {
                    throw DisplayableException.error(RestoServerErrors.Store_negative_balance_on_accounting_period_start_detected);
                }
                result = result.add(entry.getValue().getValue().getSum());
            }
        }
        return result;
    }
}
