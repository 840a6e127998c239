/*
 * Declares the entity store contract: lookups and copies of cached entities by class and Guid,
 * save, update and delete, listener registration, transaction wrappers that reuse or open a
 * transaction, and the application period dates. The readonly transaction methods mirror the
 * boolean-flag overloads, as Stub shows by routing each readonly variant to its boolean overload
 * with true. The one computed default, getEntitiesByLocalRevision, is built only on getAll, so any
 * implementation gets revision batching from its getAll. Stub is an inert implementation that runs
 * no work and stores nothing.
 */
package resto.db;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.index.IntervalCriteria;
import resto.utils.Factory;
import resto.utils.LocalRevisionHelper;
import resto.utils.WithLocalRevision;

public interface EntityManager {

    /**
     * Returns at most batchSize entities of cls that WithLocalRevision.isGreaterThan accepts
     * against the given local revision, in LOCAL_REVISION_COMPARATOR order. It scans and sorts the
     * whole getAll(cls) collection on every call, so cost grows with the total entity count, not
     * with batchSize. For example, with 250 matching entities and batchSize 100 the result is the
     * first 100 after sorting; batchSize 0 gives an empty list, and a negative batchSize makes
     * Stream.limit throw IllegalArgumentException. The result is a new list from
     * Collectors.toList, apart from the getAll collection.
     */
    @NotNull
    default <T extends PersistedEntity> List<T> getEntitiesByLocalRevision(
            @NotNull Class<T> cls,
            long localRevision,
            int batchSize
    ) {
        // The long localRevision is split into two int parts by LocalRevisionHelper, and the
        // filter compares each entity against that pair rather than against the raw long.
        int revision = LocalRevisionHelper.extractRevision(localRevision);
        int revisionPart = LocalRevisionHelper.extractRevisionPart(localRevision);
        // Filtering comes before sorting and limiting, so the batch is the lowest-ordered matches;
        // putting limit before sorted would make the batch depend on the iteration order of
        // getAll.
        return getAll(cls).stream()
                .filter(e -> WithLocalRevision.isGreaterThan(e, revision, revisionPart))
                .sorted(WithLocalRevision.LOCAL_REVISION_COMPARATOR)
                .limit(batchSize)
                .collect(Collectors.toList());
    }

    /**
     * Unlike getStrict, this may return null, so callers must check the result.
     */
    @Nullable
    <T extends CachedEntity> T get(@NotNull Class<T> cls, @NotNull Guid id);

    /**
     * Declared not-null, so callers use the result without a null check; how a missing id is
     * reported is left to the implementation.
     */
    @NotNull
    <T extends CachedEntity> T getStrict(@NotNull Class<T> cls, @NotNull Guid id);

    /**
     * Вызывать перед изменением CachedEntity
     */
    void updating(@NotNull CachedEntity entity);

    void update(@NotNull CachedEntity entity);

    void save(@NotNull CachedEntity entity);

    void delete(@NotNull CachedEntity entity);

    /**
     * @return правда, если были произведены реальные действия
     */
    boolean delete(@NotNull CachedEntity entity, boolean ifExists);

    /**
     * @return правда, если были произведены реальные действия
     */
    boolean delete(@NotNull Class<? extends CachedEntity> entityClass, @NotNull Guid entityId, boolean ifExists);

    void deleteAll(@NotNull Iterable<? extends CachedEntity> entitiesToDelete);

    boolean contains(@NotNull CachedEntity entity);

    void flushToListeners();

    <S extends CachedEntity> S merge(@NotNull S entity);

    <T extends CachedEntity> T mergeSaveOrUpdate(@NotNull T entity);

    <T extends CachedEntity> Collection<T> getAll(@NotNull Class<T> cls);

    <T extends PersistedEntity> List<T> getAllCopy(@NotNull Class<T> cls);

    @NotNull
    <T extends PersistedEntity> List<T> getAllNotDeletedCopy(@NotNull Class<T> cls);

    @NotNull
    <T extends CachedEntity> T getSingleton(@NotNull Class<T> cls);

    /**
     * Находит единственный объект указанного класса. Если не существует, создаёт новый с помощью {@code factory}.
     */
    <T extends PersistedEntity> T getOrCreateSingleton(
            @NotNull Class<T> cls,
            @NotNull Factory<T> factory
    );

    /**
     * Запускает {@code transactionWorker} внутри транзакции (транзакция используется, если она уже есть).
     * @see #runWithNewTransaction(Runnable)
     */
    void runTransacted(@NotNull Runnable transactionWorker);

    /**
     * @see #runTransacted(Runnable)
     */
    <T> T callTransacted(@NotNull Callable<T> transactionWorker);

    /**
     * Unlike runTransacted, opens a separate transaction even when one is already open, matching
     * the boolean overload described below.
     */
    void runWithNewTransaction(@NotNull Runnable transactionWorker);

    /**
     * Запускает {@code transactionWorker} внутри только для чтения транзакции (транзакция используется, если она уже есть).
     * @see #runWithNewReadonlyTransaction(Runnable)
     */
    void runTransactedReadonly(@NotNull Runnable transactionWorker);

    /**
     * @see #runTransactedReadonly(Runnable)
     */
    <T> T callTransactedReadonly(@NotNull Callable<T> transactionWorker);

    /**
     * Readonly counterpart of runWithNewTransaction; Stub implements it as
     * runWithNewTransaction(true, worker).
     */
    void runWithNewReadonlyTransaction(@NotNull Runnable transactionWorker);

    /**
     * Запускает {@code transactionWorker} внутри транзакции в зависимости от параметра {@code readonly} (транзакция используется, если она уже есть).
     */
    void runTransacted(boolean readonly, @NotNull Runnable transactionWorker);

    <T> T callTransacted(boolean readonly, @NotNull Callable<T> transactionWorker);

    /**
     * Запускает {@code transactionWorker} внутри новой транзакции в зависимости от параметра {@code readonly} (даже при имеющейся уже открытой транзакции).
     */
    void runWithNewTransaction(boolean readonly, @NotNull Runnable transactionWorker);

    void commitCurrentTransaction();

    void rollbackCurrentTransaction();

    @NotNull
    <T> TransactionLocal<T> newTransactionLocal(@NotNull String name);

    /**
     * Возвращает true, если открыта транзакция
     */
    boolean isInsideTransaction();

    /**
     * Возвращает true, если открыта транзакция только для чтения
     */
    boolean isInsideReadonlyTransaction();

    <T extends CachedEntity> void addListener(
            @NotNull Class<? extends T> cls,
            @NotNull ObjectEventListener<T> listener
    );

    <T extends CachedEntity> void removeListener(
            @NotNull Class<? extends T> cls,
            @NotNull ObjectEventListener<T> listener
    );

    /**
     * Возвращает true, если {@code timestamp} принадлежит текущему периоду приложения; иначе false.
     */
    boolean isInPeriod(@NotNull Date timestamp);

    @NotNull
    Date getPeriodStartDate();

    Date fixDate(Date date);

    void initPeriodStartDate();

    /**
     * Throws UnsupportedOperationException unless an implementation overrides it, so the period
     * start can always be read through getPeriodStartDate but changed only where the
     * implementation supports it.
     */
    default void updatePeriodStartDate(@NotNull Date newPeriodStartDate) {
        throw new UnsupportedOperationException();
    }

    @NotNull
    Date getClientPeriodStartDate();

    /**
     * Same default as updatePeriodStartDate: any implementation that does not override it throws
     * UnsupportedOperationException.
     */
    @NotNull
    default Date calcClientPeriodStartDate() {
        throw new UnsupportedOperationException();
    }

    /**
     * Also throws by default; getClientPeriodStartDate, by contrast, is abstract and must be
     * implemented.
     */
    default void updateClientPeriodStartDate(@NotNull Date newClientPeriodStartDate) {
        throw new UnsupportedOperationException();
    }

    void assertDateInPeriod(@NotNull Date date) throws RestoException;

    IntervalCriteria<Date> getCurrentPeriod(boolean includePeriodStart);

    void addEntityLoadListener(@NotNull Runnable listener);

    void removeEntityLoadListener(@NotNull Runnable listener);

    void putNonCachedEntities(@NotNull Map<Guid, CachedEntity> nonCachedEntities);

    void putNonCachedEntitiesToBumpRevision(@NotNull Set<CachedEntity> nonCachedEntities);

    int loadData();

    void finishLoadData();

    boolean isEntitiesLoaded();

    void setEntitiesLoaded(boolean entitiesLoaded);

    void validateAllEntities();

    void clearPendingFlush();

    /**
     * Inert implementation: lookups and copies return null, boolean queries return false, loadData
     * returns 0 and every void operation does nothing. It does not override updatePeriodStartDate,
     * calcClientPeriodStartDate or updateClientPeriodStartDate, so calling those on a Stub throws
     * UnsupportedOperationException.
     */
    class Stub implements EntityManager {

        @Nullable
        @Override
        public <T extends CachedEntity> T get(@NotNull Class<T> cls, @NotNull Guid id) {
            return null;
        }

        @NotNull
        @Override
        public <T extends CachedEntity> T getStrict(@NotNull Class<T> cls, @NotNull Guid id) {
            return null;
        }

        @Override
        public void updating(@NotNull CachedEntity entity) {

        }

        @Override
        public void update(@NotNull CachedEntity entity) {

        }

        @Override
        public void save(@NotNull CachedEntity entity) {

        }

        @Override
        public void delete(@NotNull CachedEntity entity) {

        }

        @Override
        public boolean delete(@NotNull CachedEntity entity, boolean ifExists) {
            // Reports that no real action was performed, whatever ifExists is.
            return false;
        }

        @Override
        public boolean delete(@NotNull Class<? extends CachedEntity> entityClass, @NotNull Guid entityId, boolean ifExists) {
            return false;
        }

        @Override
        public void deleteAll(@NotNull Iterable<? extends CachedEntity> entitiesToDelete) {

        }

        @Override
        public boolean contains(@NotNull CachedEntity entity) {
            // Every entity counts as absent, since nothing is ever stored.
            return false;
        }

        @Override
        public void flushToListeners() {

        }

        @Override
        public <S extends CachedEntity> S merge(@NotNull S entity) {
            return null;
        }

        @Override
        public <T extends CachedEntity> T mergeSaveOrUpdate(@NotNull T entity) {
            return null;
        }

        @Override
        public <T extends CachedEntity> Collection<T> getAll(@NotNull Class<T> cls) {
            return null;
        }

        @Override
        public <T extends PersistedEntity> List<T> getAllCopy(@NotNull Class<T> cls) {
            return null;
        }

        @NotNull
        @Override
        public <T extends PersistedEntity> List<T> getAllNotDeletedCopy(@NotNull Class<T> cls) {
            return null;
        }

        @NotNull
        @Override
        public <T extends CachedEntity> T getSingleton(@NotNull Class<T> cls) {
            return null;
        }

        @Override
        public <T extends PersistedEntity> T getOrCreateSingleton(@NotNull Class<T> cls, @NotNull Factory<T> factory) {
            return null;
        }

        /**
         * The worker is never run, so code passed here has no effect.
         */
        @Override
        public void runTransacted(@NotNull Runnable transactionWorker) {

        }

        @Override
        public <T> T callTransacted(@NotNull Callable<T> transactionWorker) {
            // Returns null without calling the worker, so neither its result nor any exception it
            // would throw is ever seen.
            return null;
        }

        @Override
        public void runWithNewTransaction(@NotNull Runnable transactionWorker) {

        }

        @Override
        public void runTransactedReadonly(@NotNull Runnable transactionWorker) {
            // Delegates with readonly true to the boolean overload, which is also a no-op; the
            // other two readonly variants follow the same pattern.
            runTransacted(true, transactionWorker);
        }

        @Override
        public <T> T callTransactedReadonly(@NotNull Callable<T> transactionWorker) {
            return callTransacted(true, transactionWorker);
        }

        @Override
        public void runWithNewReadonlyTransaction(@NotNull Runnable transactionWorker) {
            runWithNewTransaction(true, transactionWorker);
        }

        @Override
        public void runTransacted(boolean readonly, @NotNull Runnable transactionWorker) {

        }

        @Override
        public <T> T callTransacted(boolean readonly, @NotNull Callable<T> transactionWorker) {
            return null;
        }

        @Override
        public void runWithNewTransaction(boolean readonly, @NotNull Runnable transactionWorker) {

        }

        @Override
        public void commitCurrentTransaction() {

        }

        @Override
        public void rollbackCurrentTransaction() {

        }

        @NotNull
        @Override
        public <T> TransactionLocal<T> newTransactionLocal(@NotNull String name) {
            return null;
        }

        @Override
        public boolean isInsideTransaction() {
            // Always false, so code that branches on being inside a transaction takes the
            // no-transaction path with a Stub.
            return false;
        }

        @Override
        public boolean isInsideReadonlyTransaction() {
            return false;
        }

        @Override
        public <T extends CachedEntity> void addListener(@NotNull Class<? extends T> cls, @NotNull ObjectEventListener<T> listener) {

        }

        @Override
        public <T extends CachedEntity> void removeListener(@NotNull Class<? extends T> cls, @NotNull ObjectEventListener<T> listener) {

        }

        @Override
        public boolean isInPeriod(@NotNull Date timestamp) {
            // Every timestamp counts as outside the period.
            return false;
        }

        @NotNull
        @Override
        public Date getPeriodStartDate() {
            return null;
        }

        @Override
        public Date fixDate(Date date) {
            return null;
        }

        @Override
        public void initPeriodStartDate() {

        }

        @NotNull
        @Override
        public Date getClientPeriodStartDate() {
            return null;
        }

        /**
         * Accepts every date; RestoException is never thrown here.
         */
        @Override
        public void assertDateInPeriod(@NotNull Date date) throws RestoException {

        }

        @Override
        public IntervalCriteria<Date> getCurrentPeriod(boolean includePeriodStart) {
            return null;
        }

        @Override
        public void addEntityLoadListener(@NotNull Runnable listener) {

        }

        @Override
        public void removeEntityLoadListener(@NotNull Runnable listener) {

        }

        @Override
        public void putNonCachedEntities(@NotNull Map<Guid, CachedEntity> nonCachedEntities) {

        }

        @Override
        public void putNonCachedEntitiesToBumpRevision(@NotNull Set<CachedEntity> nonCachedEntities) {

        }

        @Override
        public int loadData() {
            // Reports zero loaded entities; nothing is read.
            return 0;
        }

        @Override
        public void finishLoadData() {

        }

        @Override
        public boolean isEntitiesLoaded() {
            // Always false, since setEntitiesLoaded below stores nothing.
            return false;
        }

        @Override
        public void setEntitiesLoaded(boolean entitiesLoaded) {

        }

        @Override
        public void validateAllEntities() {

        }

        @Override
        public void clearPendingFlush() {

        }
    }
}
