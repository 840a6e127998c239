/*
 * Persisted record of how far data exchange with iiko.net has progressed: the last exported
 * revision, the time of the last exchange and the server the progress belongs to. Subclasses share
 * one table and are told apart by a short string in the dtype column. Changing the server through
 * resetServer drops the stored revision, so the next exchange starts again from the beginning.
 */
package resto.iikonet;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.Guid;
import resto.utils.DateUtils;

/**
 * Класс хранит информацию о последней данных полученных из iiko.net.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorColumn(name = "dtype", discriminatorType = DiscriminatorType.STRING, length = 5)
public abstract class IikoNetExchangeEvent extends CachedEntity {
    
    /**
     * -1 is the starting value and the value resetServer writes back, so it stands for no revision
     * exported yet.
     */
    protected int lastExportedRevision = -1;
    
    /**
     * Stays null until the first exchange is recorded, which is why the getter is marked nullable.
     */
    protected Date lastExchangeDate = null;
    
    @Type(type = "resto.db.hibernate.type.GuidType")
    protected Guid serverId = null;
    
    protected IikoNetExchangeEvent() {
    }
    
    protected IikoNetExchangeEvent(int lastExportedRevision, Date lastExchangeDate, Guid serverId) {
        super(Guid.next());
        this.lastExportedRevision = lastExportedRevision;
        // Goes through DateUtils.copyDate, which, unlike the setter, accepts a null date.
        this.lastExchangeDate = DateUtils.copyDate(lastExchangeDate);
        this.serverId = serverId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemsCount() {
        // Always reports zero items whatever the stored state.
        return 0;
    }

    /**
     * @return Последняя синхронизированная ревизия.
     */
    public int getLastExportedRevision() {
        return lastExportedRevision;
    }

    /**
     * Установка номера синхронизированной ревизии.
     * @param lastExportedRevision Ревизия.
     */
    public void setLastExportedRevision(int lastExportedRevision) {
        this.lastExportedRevision = lastExportedRevision;
    }

    /**
     * @return Время последнего экспорта данных.
     */
    @Nullable
    public Date getLastExchangeDate() {
        return lastExchangeDate;
    }

    /**
     * Установка времени экспорта данных.
     *
     * @param lastExchangeDate новое время
     */
    public void setLastExchangeDate(@NotNull Date lastExchangeDate) {
        // Takes only a non-null date, so once set through here the exchange time cannot go back to
        // null.
        this.lastExchangeDate = DateUtils.copyDateNotNull(lastExchangeDate);
    }

    /**
     * {@inheritDoc}
     */
    public Guid getServerId() {
        return serverId;
    }

    /**
     * Сброс сервера. Обновляем идентификатор сервера и сбрасываем синхронизированную ревизию.
     *
     * @param newServerId Идентификатор сервера.
     */
    public void resetServer(@NotNull Guid newServerId) {
        serverId = newServerId;
        // The revision counter is tied to the server it was counted on, so it goes back to -1
        // together with the id change, and the next export starts from scratch rather than from a
        // revision of another server.
        lastExportedRevision = -1;
    }
}
