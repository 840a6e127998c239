/*
 * Gives each database transaction its own AccountingTransactionPeriodChecker, so disabling the
 * period check in one transaction does not affect others. get() looks the accessor up in the
 * service locator. getTxLocal creates a checker on first use and stores it in the
 * transaction-local slot, so later calls in the same transaction share one flag. When no accessor
 * is registered, a shared do-nothing checker is returned.
 */
package resto.back.accounting;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.TransactionLocal;

/**
 * Класс, позволяющий получить доступ к AccountingTransactionPeriodChecker, хранящемуся в txLocal текущей транзакции.
 */
public class AccountingTransactionPeriodCheckerAccessor {
    private final TransactionLocal<AccountingTransactionPeriodChecker> txLocalChecker;
    /**
     * Only the assertion is overridden, so its flag methods still work but change nothing. Being
     * static, this one instance and its flag are shared by every caller that falls back to it.
     */
    private static final AccountingTransactionPeriodChecker DUMMY_CHECKER = new AccountingTransactionPeriodChecker() {
        @Override
        public void assertNotInClosedPeriod(AccountingTransaction transaction) throws DisplayableException {
            //Пустая имплементация AccountingTransactionPeriodChecker при отсутствии настоящего сервиса
        }
    };

    public AccountingTransactionPeriodCheckerAccessor(EntityManager entityManager) {
        txLocalChecker = entityManager.newTransactionLocal(
                "AccountingTransactionPeriodCheckerAccessor.txLocalChecker");
    }

    @NotNull
    public static AccountingTransactionPeriodChecker get() {
        AccountingTransactionPeriodCheckerAccessor accessor
                = RestoServiceLocator.getInstance().tryGetService(
                                                                             AccountingTransactionPeriodCheckerAccessor.class);
        return accessor != null ? accessor.getTxLocal() : DUMMY_CHECKER;
    }

    @NotNull
    private AccountingTransactionPeriodChecker getTxLocal() {
        AccountingTransactionPeriodChecker result = txLocalChecker.get();
        if (result == null) {
            result = new AccountingTransactionPeriodChecker();
            txLocalChecker.set(result);
        }
        return result;
    }
}
