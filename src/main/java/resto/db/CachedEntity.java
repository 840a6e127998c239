/*
 * A mapped base for replicated entities. It adds a persisted revision counter and the node that
 * last changed the entity, plus per-instance flags that are not persisted. Persistence actions are
 * forwarded to the EntityManager found through RestoServiceLocator. bumpRevision shows the order
 * the manager expects: announce the change, modify, then mark as updated. Identity is by
 * reference, never by id.
 */
package resto.db;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.replication.Replicatable;
import resto.utils.log4j.RestoLogger;

/**
 * Класс, расширяющий Entity полями для синхронизации сущности
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@TableIndexes({
        @TableIndex(columnNames = "revision")
})
@XmlRootElement
public abstract class CachedEntity extends Entity implements Replicatable {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Флаг проверки бизнес-полей сущности.
     */
    @Transient
    private boolean businessFieldsCheckEnabled = true;

    /**
     * Флаг разрешения воссоздания удаленных сущностей.
     */
    @Transient
    private boolean createDeletedEntityEnabled = true;

    // Not persisted and true by default. This class only stores it and reads it back.
    @Transient
    private boolean changeLastModifyNode = true;

    /**
     * Версия (ревизия) сущности, увеличивается в {@link #bumpRevision()}
     */
    @DefaultNumber(0)
    @Type(type = "resto.db.hibernate.type.DefaultZeroIntegerType")
    int revision;

    // Узел, последним изменивший сущность
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    Guid lastModifyNode;

    protected CachedEntity() {
    }


    protected CachedEntity(@NotNull Guid id) {
        super(id);
    }


    // The change is announced with updating() before the counter moves, and update() afterwards.
    // It marks the entity only if the manager holds it. The business-field check is turned off and
    // never turned back on here, so a later save of this instance skips it until the setter
    // re-enables it. For example, revision 4 becomes 5.
    public void bumpRevision() {
        updating();
        businessFieldsCheckEnabled = false;
        revision++;
        update();
    }

    public boolean isBusinessFieldsCheckEnabled() {
        return businessFieldsCheckEnabled;
    }

    /**
     * Включает/выключает проверку бизнес-полей сущности.
     */
    public void setBusinessFieldsCheckEnabled(boolean businessFieldsCheckEnabled) {
        this.businessFieldsCheckEnabled = businessFieldsCheckEnabled;
    }

    /**
     * Разрешено ли воссоздание удаленной сущности. По-умолчанию значение true.
     */
    public boolean isCreateDeletedEntityEnabled() {
        return createDeletedEntityEnabled;
    }

    /**
     * Разрешает или запрещает воссоздание удаленной сущности. По-умолчанию значение true.
     *
     * @param createDeletedEntityEnabled Включить воссоздание удаленной сущности
     */
    public void setCreateDeletedEntityEnabled(boolean createDeletedEntityEnabled) {
        this.createDeletedEntityEnabled = createDeletedEntityEnabled;
    }

    public boolean isChangeLastModifyNode() {
        return changeLastModifyNode;
    }

    public void setChangeLastModifyNode(boolean changeLastModifyNode) {
        this.changeLastModifyNode = changeLastModifyNode;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    /**
     * Установка номера ревизии сущности.
     *
     * @param revision Новое значение
     */
    public void setRevision(int revision) {
        this.revision = revision;
    }

    @Override
    @Nullable
    public Guid getLastModifyNode() {
        return lastModifyNode;
    }

    @Override
    public void setLastModifyNode(@Nullable Guid lastModifyNode) {
        // The guard keeps defaultToString and the formatting from running when tracing is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace.format("Changed lastModifyNode to %s from %s for %s",
                    lastModifyNode, this.lastModifyNode, Entity.defaultToString(this)
            );
        }
        this.lastModifyNode = lastModifyNode;
    }

    /**
     * Возвращает количество подчиненных сущностей
     */
    public abstract int getItemsCount();


    public void save() {
        RestoServiceLocator.get(EntityManager.class).save(this);
    }

    /**
     * Сообщает менеджеру сущностей, что сущность начинает изменяться.
     */
    public void updating() {
        RestoServiceLocator.get(EntityManager.class).updating(this);
    }

    /**
     * Помечает сущность как изменённую, если она есть в менеджере сущностей
     */
    public void update() {
        // A detached entity or one not yet saved is left unmarked, without an error.
        if (RestoServiceLocator.get(EntityManager.class).contains(this)) {
            RestoServiceLocator.get(EntityManager.class).update(this);
        }
    }

    public void merge() {
        RestoServiceLocator.get(EntityManager.class).merge(this);
    }

    public void delete() {
        RestoServiceLocator.get(EntityManager.class).delete(this);
    }

    public void mergeSaveOrUpdate() {
        RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(this);
    }

    /**
     * Принудительное удаление; по умолчанию вызывает {@link #delete()}
     */
    protected void forcedDelete() {
        delete();
    }

    /**
     * Принудительное сохранение; по умолчанию вызывает {@link #merge()}
     */
    protected void forcedMerge() {
        merge();
    }

    /**
     * Сущности сравниваются по ссылке
     */
    @Override
    public final boolean equals(@Nullable Object obj) {
        return this == obj;
    }

    @Override
    public final int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    String defaultToString() {
        // For example, an Order at revision 3 prints as "Order[<id>]@<identity hash>,r3". The
        // identity hash tells apart separate instances that share an id.
        return String.format("%s[%s]@%d,r%d", getClass().getSimpleName(), getId(), System.identityHashCode(this), getRevision());
    }
}
