/*
 * Persists one record of database shrink bookkeeping: a generated identifier and two nullable
 * timestamps, the date of the last shrink and the time its last execution finished. Field access
 * is used, so the persistence layer reads the fields directly rather than going through the
 * accessors.
 */
package resto.db;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Id;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.DateUtils;

/**
 * Служебная сущность для хранения информации о сокращении БД
 */
@javax.persistence.Entity
@Access(AccessType.FIELD)
public class DbShrinkInfo {

    /**
     * Assigned from Guid.next() when the object is constructed and declared final, so this class
     * never reassigns it; the custom GuidType handles its mapping.
     */
    @Id
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    private final Guid id = Guid.next();

    /***
     * Дата последнего сокращения БД
     */
    @Nullable
    private Date lastDbShrinkDate = null;

    /***
     * Время окончания последнего выполнения сокращения БД
     */
    @Nullable
    private Date lastDbShrinkExecutionEndTime = null;

    @NotNull
    public Guid getId() {
        return id;
    }

    @Nullable
    public Date getLastDbShrinkDate() {
        return DateUtils.copyDate(lastDbShrinkDate);
    }

    public void setLastDbShrinkDate(@Nullable Date lastDbShrinkDate) {
        this.lastDbShrinkDate = DateUtils.copyDate(lastDbShrinkDate);
    }

    @Nullable
    public Date getLastDbShrinkExecutionEndTime() {
        return DateUtils.copyDate(lastDbShrinkExecutionEndTime);
    }

    public void setLastDbShrinkExecutionEndTime(@Nullable Date lastDbShrinkExecutionEndTime) {
        this.lastDbShrinkExecutionEndTime = DateUtils.copyDate(lastDbShrinkExecutionEndTime);
    }
}
