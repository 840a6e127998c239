/*
 * Server component that registers itself with the EntityManager as a listener for
 * AccountingTransaction when initialize runs; until then no check happens. Created, updating,
 * updated and deleted events all pass the transaction to the checker obtained from
 * AccountingTransactionPeriodCheckerAccessor, while unload events are ignored. The static assert
 * method lets other code run the same check directly.
 */
package resto.back.accounting;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;
import resto.db.EntityManager;
import resto.db.ObjectEventListener;

public class AccountingTransactionPeriodCheckListener implements ObjectEventListener<AccountingTransaction>, ServerComponent {

    @NotNull
    private final EntityManager em;

    public AccountingTransactionPeriodCheckListener(@NotNull EntityManager em) {
        this.em = em;
    }

    @Override
    public void onCreated(AccountingTransaction entity) {
        assertTransactionNotInClosedPeriod(entity);
    }

    @Override
    public void onUpdating(AccountingTransaction entity) {
        assertTransactionNotInClosedPeriod(entity);
    }

    @Override
    public void onUpdated(AccountingTransaction entity) {
        assertTransactionNotInClosedPeriod(entity);
    }

    @Override
    public void onDeleted(AccountingTransaction entity) {
        assertTransactionNotInClosedPeriod(entity);
    }

    @Override
    public void onUnloading(AccountingTransaction entity) {
    }

    @Override
    public void onUnloaded(AccountingTransaction entity) {
    }

    public static void assertTransactionNotInClosedPeriod(AccountingTransaction transaction) {
        AccountingTransactionPeriodCheckerAccessor.get().assertNotInClosedPeriod(transaction);
    }

    @Override
    public void initialize() {
        em.addListener(AccountingTransaction.class, this);
    }
}
