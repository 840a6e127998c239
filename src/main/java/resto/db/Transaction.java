/*
 * Declares a nested transaction that also receives object events. Inner transactions link back to
 * a parent, listeners can be registered to run before or after commit, and a rollback-only flag
 * and an isolation check mode can be set. Entities held outside the cache can be stored and looked
 * up by Guid.
 */
package resto.db;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Transaction<T> extends ObjectEventListener<T> {

    @NotNull
    Transaction<T> createInnerTransaction();

    @Nullable
    Transaction<T> getParentTransaction();

    void commit();

    void close(ObjectEventListener<T> listener);

    void addBeforeCommitListener(TransactionCommitListener<T> listener);

    void removeBeforeCommitListener(TransactionCommitListener<T> listener);

    void addAfterCommitListener(TransactionCommitListener<T> listener);

    void removeAfterCommitListener(TransactionCommitListener<T> listener);

    boolean isRollbackOnly();

    void setRollbackOnly(boolean rollbackOnly);

    @NotNull
    TransactionIsolationCheckMode getTransactionIsolationCheckMode();

    void setTransactionIsolationCheckMode(TransactionIsolationCheckMode mode);

    @Nullable
    T getNonCachedEntity(Guid id);

    @Nullable
    T putNonCachedEntity(T object);

    void putAllNonCachedEntities(@NotNull Map<Guid, T> objects);

    void putAllNonCachedEntitiesToBumpRevision(@NotNull Set<T> objects);

    boolean containsEntity(@NotNull T object);
}
