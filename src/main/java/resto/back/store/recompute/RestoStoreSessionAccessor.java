/*
 * Binds a StoreSession to the current database transaction through a TransactionLocal and feeds it
 * balance changes. A listener registered in the constructor turns each AccountingTransaction event
 * it reacts to into two onBalanceChanged calls, one per side of the transaction. Those calls are
 * made only for store accounts with a product. The session counts as open only inside a
 * transaction, and flushChanges first pushes pending entity events to listeners so they reach the
 * session before the base flush.
 */
package resto.back.store.recompute;

import java.util.Date;

import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.AbstractObjectEventListener;
import resto.db.EntityManager;
import resto.db.TransactionLocal;
import resto.utils.log4j.RestoLogger;

/**
 * Обеспечивает доступ потоков к StoreSession'у,
 * закрепленному за текущей транзакцией.
 *
 */
@ThreadSafe
public class RestoStoreSessionAccessor extends AbstractStoreSessionAccessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final TransactionLocal<StoreSession> txLocalSession; // ресурс текущей транзакции.
    private final EntityManager entityManager;

    public RestoStoreSessionAccessor(EntityManager entityManager) {
        this.txLocalSession = entityManager.newTransactionLocal("RestoStoreSessionAccessor.txLocalSession");
        this.entityManager = entityManager;
        entityManager.addListener(AccountingTransaction.class, new AbstractObjectEventListener<AccountingTransaction>() {
            // Overridden with empty bodies, so unloading a transaction notifies nothing.
            @Override
            public void onUnloading(AccountingTransaction entity) {

            }

            @Override
            public void onUnloaded(AccountingTransaction entity) {

            }

            @Override
            protected void onAny(AccountingTransaction entity) {
                RestoStoreSessionAccessor.this.fireBalanceChanged(entity);
            }
        });
    }

    @Override
    public boolean isOpened() {
        return entityManager.isInsideTransaction() && super.isOpened();
    }

    private void fireBalanceChanged(AccountingTransaction transaction) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("fireBalanceChanged(%s)", transaction));
        }
        fireBalanceChanged(transaction.getDate(), transaction.getAccountFrom(), transaction.getProductFrom());
        fireBalanceChanged(transaction.getDate(), transaction.getAccountTo(), transaction.getProductTo());
    }

    private void fireBalanceChanged(Date date, Account account, Product product) {
        // Non-store accounts and transaction sides without a product are skipped; the cast to
        // Store below relies on the isStore check.
        if (!account.isStore() || product == null) {
            return;
        }

        // A store change outside an open session fails loudly rather than being silently dropped.
        if (!isOpened()) {
            throw RestoException.format("Trying to change store transaction on closed storeSession.");
        }

        get().onBalanceChanged(date, (Store) account, product);
    }

    @Nullable
    @Override
    protected StoreSession getSession() {
        return txLocalSession.get();
    }

    @Override
    protected void setSession(@Nullable StoreSession session) {
        txLocalSession.set(session);
    }

    @Override
    public void flushChanges() {
        // The order matters: listener events are flushed first, so the balance changes they raise
        // are in the session before the base class flushes it.
        entityManager.flushToListeners();
        super.flushChanges();
    }
}
