/*
 * Collects the store balance changes of one piece of work: for each store and product the
 * earliest date from which its balance changed. flushChanges hands them to the cost
 * recomputation and then checks that no balance went negative. A negative balance is refused with
 * an error when the session forbids it (setNegativeBalancesStatus(false), or permissions are
 * checked and the user may not write off to negative balances); otherwise, when warnings are on
 * and the cafe warns on negative balances, it is reported as a warning the user may confirm.
 */
package resto.back.store.recompute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.NegativeStoreBalanceException;
import resto.back.store.NegativeStoreBalanceItem;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.service.CostCalculationExecutor;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.front.CafeSetup;
import resto.index.IntervalCriteria;
import resto.permissions.Permission;
import resto.utils.log4j.RestoLogger;

public class StoreSession {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Earliest changed date per store and product, in the order of the first change. */
    private final Map<StoreProductPair, Date> changes = new LinkedHashMap<>();

    /** Null: decided by the permissions and warnings settings; otherwise allowed or not. */
    @Nullable
    private Boolean negativeBalancesAllowed;
    private boolean permissionsEnabled;
    private boolean warningsEnabled;
    private boolean costsRecalculatingEnabled = true;

    public void onBalanceChanged(@NotNull Date date, @NotNull Store store, @NotNull Product product) {
        changes.merge(new StoreProductPair(store, product), date, (old, d) -> d.before(old) ? d : old);
    }

    public void setNegativeBalancesStatus(boolean allow) {
        this.negativeBalancesAllowed = allow;
    }

    public void setPermissionsEnabled(boolean permissionsEnabled) {
        this.permissionsEnabled = permissionsEnabled;
    }

    public void setWarningsEnabled(boolean warningsEnabled) {
        this.warningsEnabled = warningsEnabled;
    }

    public void setCostsRecalculatingEnabled(boolean costsRecalculatingEnabled) {
        this.costsRecalculatingEnabled = costsRecalculatingEnabled;
    }

    public void flushChanges() {
        if (changes.isEmpty())
            return;
        Map<StoreProductPair, Date> flushed = new LinkedHashMap<>(changes);
        changes.clear();
        if (LOG.isTraceEnabled())
            LOG.trace(String.format("flushChanges(%s)", flushed));

        if (costsRecalculatingEnabled) {
            CostCalculationExecutor executor = RestoServiceLocator.get(CostCalculationExecutor.class);
            flushed.forEach(executor::insertCalculation);
            executor.beforeTransactionCompleted();
        }
        checkNegativeBalances(flushed);
    }

    private void checkNegativeBalances(@NotNull Map<StoreProductPair, Date> flushed) {
        boolean error = Boolean.FALSE.equals(negativeBalancesAllowed)
                || negativeBalancesAllowed == null && permissionsEnabled
                && !TerminalSessionImpl.checkPermission(Permission.CAN_WRITEOFF_TO_NEGATIVE_BALANCES);
        boolean warning = !error && negativeBalancesAllowed == null && warningsEnabled
                && CafeSetup.getCafe().isWarnOnNegativeBalances();
        if (!error && !warning)
            return;

        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        List<NegativeStoreBalanceItem> items = new ArrayList<>();
        boolean incomeOnNegative = false;
        boolean writeoffToNegative = false;
        for (Map.Entry<StoreProductPair, Date> change : flushed.entrySet()) {
            StoreProductPair pair = change.getKey();
            // balance of all transactions strictly before the changed date, then each one after it
            BigDecimal balance = transactionsDao.getTotalAmount(change.getValue(), pair);
            Iterator<? extends TransactionWrapper> wrappers = transactionsDao.selectRange(
                    IntervalCriteria.greaterOrEqualsThan(change.getValue()), pair, TransactionsDao.SortOrder.ASCENDING);
            while (wrappers.hasNext()) {
                TransactionWrapper wrapper = wrappers.next();
                BigDecimal before = balance;
                balance = balance.add(wrapper.getAmount());
                if (wrapper.getAmount().signum() < 0 && balance.signum() < 0) {
                    writeoffToNegative = true;
                    items.add(new NegativeStoreBalanceItem(wrapper, before));
                } else if (wrapper.getAmount().signum() > 0 && before.signum() < 0) {
                    incomeOnNegative = true;
                    items.add(new NegativeStoreBalanceItem(wrapper, before));
                }
            }
        }
        if (!items.isEmpty())
            throw NegativeStoreBalanceException.newInstance(warning, incomeOnNegative, writeoffToNegative, new ArrayList<>(), items);
    }
}
