/*
 * Decides whether a deleted entity needs a DeletedEntity record, and builds that record;
 * subclasses supply the entity manager and the event wiring in initialize and uninitialize.
 * createDeletedEntityIfNeeded applies its checks in order: first a one-shot opt-out flag on the
 * entity, then registration of its data class in replicatedClasses, then, for accounting
 * transactions only, the discriminator. Only when all of these pass is the record saved through
 * the subclass's entity manager. createDeletedEntity is static and also captures the department id
 * of Departmentable entities.
 */
package resto.db.deleted;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.chain.menu.PriceListItem;
import resto.config.ServerComponent;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.index.ClassMultiMap;
import resto.utils.log4j.RestoLogger;

/**
 * Создает сущность {@link DeletedEntity}, когда удаляется какая-либо реплицируемая сущность
 * (для {@link resto.chain.corporation.Departmentable} запоминается подразделение)
 */
public abstract class DeletedEntityCreator implements ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private TransactionIsReplicatableDiscriminator accountingTransactionProcessor;
    //какими классами объектов мы интересуемся
    protected ClassMultiMap<Boolean> replicatedClasses;

    protected DeletedEntityCreator(@NotNull TransactionIsReplicatableDiscriminator accountingTransactionProcessor) {
        this.replicatedClasses = ClassMultiMap.newInstance();
        this.accountingTransactionProcessor = accountingTransactionProcessor;
    }

    protected DeletedEntityCreator(@NotNull Set<Class<? extends CachedEntity>> replicatedClasses,
                          @NotNull TransactionIsReplicatableDiscriminator accountingTransactionProcessor) {
        // Starts from the empty map before the given classes are added.
        this(accountingTransactionProcessor);
        for (Class<? extends CachedEntity> cls : replicatedClasses) {
            // устанавливаем, что объекты такого класса реплицируются на сервер
            this.replicatedClasses.add(cls, Boolean.TRUE);
        }
        // но есть исключения - не интересуемся изменениями для ассемблинговых карт и цен
        this.replicatedClasses.add(PreparedAssemblyChart.class, Boolean.FALSE);
        this.replicatedClasses.add(PriceListItem.class, Boolean.FALSE);
    }

    protected abstract EntityManager getEntityManager();

    /**
     * Подписываемся на события создания и удаления объектов
     */
    @Override
    abstract public void initialize();

    /**
     * Отписываемся
     */
    abstract public void uninitialize();

    protected boolean createDeletedEntityIfNeeded(CachedEntity entity){
        // The flag is reset to true even though this deletion is skipped, so disabling covers one
        // deletion only; the next deletion of that object is checked normally.
        if (!entity.isCreateDeletedEntityEnabled()) {
            // создание DeletedEntity для этой сущности было отключено: пропускаем его и восстанавливаем флаг
            entity.setCreateDeletedEntityEnabled(true);
            return false;
        }

        // The lookup uses the data class from TypesUtil rather than getClass.
        Class<? extends CachedEntity> cls = TypesUtil.getDataClass(entity);
        if (replicatedClasses.getAll(cls).isEmpty()) {
            // не подписаны на изменения таких объектов
            return false;
        }

        // Only accounting transactions are asked about replication; other types pass once their
        // class is registered.
        if (entity instanceof AccountingTransaction
                && !accountingTransactionProcessor.isReplicatable((AccountingTransaction) entity)) {
            return false;
        }

        final DeletedEntity deletedEntity = createDeletedEntity(entity);
        // Returns true only when the record has been handed to the entity manager.
        getEntityManager().save(deletedEntity);
        return true;
    }

    public static DeletedEntity createDeletedEntity(CachedEntity entity){

        // Stays null for entities that are not Departmentable or have no department.
        // listDeletedItemIdsDb lets rows with a null department id match any department filter.
        Guid departmentId = null;
        if(entity instanceof Departmentable) {
            final DepartmentEntity department = ((Departmentable) entity).getDepartment();
            if(department != null){
                departmentId = department.getId();
            }
        }

        final DeletedEntity result = new DeletedEntity(entity, departmentId);
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("created %s for %s", result, entity));
        }

        return result;

    }

}
