/*
 * Base of transactions: keeps the listeners told before and after a commit, and gives the
 * implementation one multicaster for each list. A listener's exception stops the multicast and
 * reaches the committing code (a before-commit listener may throw to stop the commit).
 */
package resto.db;

import resto.utils.Listeners;

public abstract class AbstractTransaction<T> implements Transaction<T> {

    private final Listeners<TransactionCommitListener<T>> beforeCommitListeners = Listeners.create(TransactionCommitListener.class);
    private final Listeners<TransactionCommitListener<T>> afterCommitListeners = Listeners.create(TransactionCommitListener.class);

    @Override
    public void addBeforeCommitListener(TransactionCommitListener<T> listener) {
        beforeCommitListeners.add(listener);
    }

    @Override
    public void removeBeforeCommitListener(TransactionCommitListener<T> listener) {
        beforeCommitListeners.remove(listener);
    }

    @Override
    public void addAfterCommitListener(TransactionCommitListener<T> listener) {
        afterCommitListeners.add(listener);
    }

    @Override
    public void removeAfterCommitListener(TransactionCommitListener<T> listener) {
        afterCommitListeners.remove(listener);
    }

    protected TransactionCommitListener<T> getBeforeCommitMulticaster() {
        return beforeCommitListeners.getMulticaster();
    }

    protected TransactionCommitListener<T> getAfterCommitMulticaster() {
        return afterCommitListeners.getMulticaster();
    }
}
