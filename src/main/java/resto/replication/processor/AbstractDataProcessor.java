/*
 * Default base for replication data processors. By default it allows replication and deletion,
 * adds no selection criterion, needs no preload and has no change id, and its entity event hooks
 * do nothing. process is final: it filters data through isReplicatable and then delegates to the
 * processReplicatable hook. Static helpers classify the direction of a replication from three
 * inputs: the current edition's chain flag, whether the source node is a chain node, and whether
 * this server is a standalone RMS pushing its own data.
 */
package resto.replication.processor;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.customization.EditionManager;
import resto.replication.ReplicationContext;
import resto.replication.ServerInstance;

/**
 * Базовая реализация {@link DataProcessor}, по умолчанию указывает в методе
 * {@link DataProcessor#process(Object, ReplicationContext)} что все данные нужно реплицировать.
 */
public abstract class AbstractDataProcessor<T> implements DataProcessor<T> {
    /**
     * Fixed at construction and returned by a final getter, so subclasses cannot change which
     * class they process.
     */
    @NotNull
    private final Class<? extends T> processingClass;

    protected AbstractDataProcessor(@NotNull Class<? extends T> processingClass) {
        this.processingClass = processingClass;
    }

    /**
     * Возвращает класс данных реплицируемых процессором.
     *
     * @return класс данных реплицируемых процессором
     */
    @Override
    @NotNull
    public final Class<? extends T> getProcessingClass() {
        return processingClass;
    }

    /**
     * Признак, можно ли реплицировать данные.
     *
     * @param t данные, которые будут реплицироваться.
     * @return true - реплицировать. false - не реплицировать.
     */
    public boolean isReplicatable(@NotNull T t) {
        // Defaults to true, so process always reaches processReplicatable unless a subclass
        // overrides this check.
        return true;
    }

    /**
     * При выборке данных для репликации возвращаемым предикатом помечаются записи из выборки на возможность реплицирования.
     * По умолчанию считается, что ограничений для проверки целостности данных нет.
     *
     * @param entityClass        класс экземпляров репликейтов
     * @param replicationContext контекст репликации
     * @return критерий по которому проверяется возможность реплицировать данные
     */
    @Nullable
    @Override
    public Criterion getCriterion(Class<?> entityClass, ReplicationContext replicationContext) {
        // Null means no restriction is added to the selection.
        return null;
    }

    @Override
    public boolean isPreloadRequired() {
        // Processors do not ask for preloading unless they override this.
        return false;
    }

    /**
     * Если данные нельзя реплицировать, возвращает {@link EntityReplicationAction#NOT_REPLICATE},
     * иначе результат {@link #processReplicatable(Object, ReplicationContext)}.
     *
     * @param t                  данные, которые подаются на обработку.
     * @param replicationContext контекст репликации
     */
    @Override
    @NotNull
    public final EntityReplicationAction process(@NotNull T t, ReplicationContext replicationContext) {
        // Rejected data returns NOT_REPLICATE at once, and processReplicatable is then not called.
        if (!isReplicatable(t)) {
            return EntityReplicationAction.NOT_REPLICATE;
        }

        EntityReplicationAction action = processReplicatable(t, replicationContext);
        return action;
    }

    protected EntityReplicationAction processReplicatable(@NotNull T t, ReplicationContext replicationContext) {
        // The default replicates every item that passed isReplicatable; subclasses override this
        // to decide per item.
        return EntityReplicationAction.REPLICATE;
    }


    /**
     * Возвращает флаг, разрешается ли удаление сущности c текущей ноды.
     *
     * @param t                  сущность, удаление которой проверяется
     * @param replicationContext контекст репликации
     * @return true - разрешается, false - запрещается
     */
    @Override
    public boolean isDeletionAllowed(@NotNull T t, ReplicationContext replicationContext) {
        // Deletion is allowed unless a subclass overrides this.
        return true;
    }

    /**
     * Событие, происходящее при сохранении или обновлении сущности, до фактического сохранения.
     *
     * @param t                  текущая сущность
     * @param replicationContext контекст репликации
     */
    @Override
    public void beforeEntitySavingOrUpdating(@NotNull T t, ReplicationContext replicationContext) {
    }

    /**
     * Событие, происходящее до удаления сущности, до фактического удаления,
     * возвращаемое значение определяет, нужно ли реплицировать удаление сущности.
     *
     * @param t                  текущая сущность
     * @param replicationContext контекст репликации
     * @return true, если удаление сущности нужно реплицировать, false в противном случае
     */
    @Override
    public boolean beforeEntityDeletion(@NotNull T t, ReplicationContext replicationContext) {
        // Deletions are replicated unless a subclass overrides this.
        return true;
    }

    /**
     * Событие, происходящее после успешного сохранения или обновления сущности.
     *
     * @param t                  текущая сущность
     * @param replicationContext контекст репликации
     */
    @Override
    public void afterEntitySavedOrUpdated(@NotNull T t, ReplicationContext replicationContext) {
    }

    /**
     * Событие, происходящее после удаления сущности.
     *
     * @param t                  текущая сущность
     * @param replicationContext контекст репликации
     */
    @Override
    public void afterEntityDeleted(@NotNull T t, ReplicationContext replicationContext) {
    }

    @Override
    @NonNls
    public String getChangeId() {
        // Null by default, meaning this processor has no change id.
        return null;
    }

    /**
     * Выгрузка на мультиресторанную ноду в полной сети
     *
     * @return true при выгрузке данных с мультиресторанной ноды на ЧЦ/ПЦ
     */
    protected static boolean isExportingOnChain(ReplicationContext replicationContext) {
        // Since && binds tighter than ||, this is (chain edition and a chain-node source) or an
        // outgoing push on a standalone RMS; the push case applies whatever the edition.
        return EditionManager.getInstance().current().isChain()
                && replicationContext.getSourceTargetPair().getSource().isChainNode()
                || isOutgoingPushReplicationOnStandaloneRms(replicationContext);
    }

    /**
     * Загрузка сетевой ноды на мультиресторанной ноде в полной сети
     *
     * @return true при загрузке на мультиресторанную ноду из сетевой ноды
     */
    protected static boolean isImportingOnChain(ReplicationContext replicationContext) {
        // True on a chain edition when the source is not a chain node; it excludes
        // isImportingOnRms, which requires a non-chain edition.
        return EditionManager.getInstance().current().isChain()
                && !replicationContext.getSourceTargetPair().getSource().isChainNode();
    }

    /**
     * Соединение мультиресторанной ноды в полной сети
     *
     * @return true при выгрузке данных с ЧЦ/ПЦ на мультиресторанную ноду
     */
    protected static boolean isExportingOnRms(ReplicationContext replicationContext) {
        // Requires a non-chain edition, a non-chain source and no outgoing push, so it is never
        // true together with isExportingOnChain.
        return !EditionManager.getInstance().current().isChain()
                && !replicationContext.getSourceTargetPair().getSource().isChainNode()
                && !isOutgoingPushReplicationOnStandaloneRms(replicationContext);
    }

    /**
     * Соединение мультиресторанной ноды в полной сети
     *
     * @return true при загрузке на ЧЦ/ПЦ из мультиресторанной ноды
     */
    protected static boolean isImportingOnRms(ReplicationContext replicationContext) {
        // True on a non-chain edition when the source is a chain node.
        return !EditionManager.getInstance().current().isChain()
                && replicationContext.getSourceTargetPair().getSource().isChainNode();
    }

    protected static boolean isOutgoingPushReplicationOnStandaloneRms(ReplicationContext replicationContext) {
        // True only when this server is a standalone RMS and the source's id equals this server's
        // current node id, meaning the data is leaving this node.
        return ServerInstance.getCurrent().isStandaloneRms()
                && replicationContext.getSourceTargetPair().getSource().getId().equals(ServerInstance.getCurrent().getCurrentNode().getId());
    }


    /**
     * Выгрузка с мультиресторанных нод 
     * @return true, при выгрузке с РМС или из клиента мультиресторанной ноды в полной сети
     */
    protected static boolean isExporting(ReplicationContext replicationConfig) {
        // For example, a non-chain edition with a non-chain source that is not a push makes
        // isExportingOnRms, and therefore this method, true.
        return isExportingOnRms(replicationConfig) || isExportingOnChain(replicationConfig);
    }

    /**
     * Загрузка, на мультиресторанные ноды
     * @return true, при загрузке на РМС или из клиента мультиресторанной ноды в полной сети
     */
    protected static boolean isImporting(ReplicationContext replicationConfig) {
        // The two operands differ in the edition flag they require, so at most one of them is
        // true.
        return isImportingOnRms(replicationConfig) || isImportingOnChain(replicationConfig);
    }
}
