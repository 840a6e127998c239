/*
 * Persistent record of one server-level system event, with the server time it was logged at, its
 * type, a text description, the server info and owner fingerprint objects, and the id of the
 * instance that wrote it. Hibernate fills the fields directly (field access) through the protected
 * no-argument constructor, and callers fill them through the setters. The clustered index on
 * dateTimeServer orders stored rows by server time. DATE_TIME_SERVER names the dateTimeServer property
 * for typed criteria queries such as SystemService.getSystemEvents.
 */
package resto.server;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.lock.ServerFingerPrintsInfo;
import resto.db.lock.ServerVolatileInfo;
import resto.utils.DateUtils;

@Entity
@Access(AccessType.FIELD)
@TableIndexes({
        @TableIndex(columnNames = "dateTimeServer", clustered = true)
})
public class SystemEvent extends resto.db.Entity {

    // Query handle for dateTimeServer (timestampDb is not mapped); SystemService.getSystemEvents filters on it
    // with betweenIncludingLower.
    public static final ComparableProperty<Date> DATE_TIME_SERVER = new ComparableProperty<>("dateTimeServer");

    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private Guid instanceId = null;

    // Marked @Transient, so Hibernate maps no column for it; it is the only field allowed to stay
    // null.
    @Transient
    @Nullable
    private Date timestampDb = null;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateTimeServer = null;

    // Stored as the enum constant name in a column of at most 20 characters, so renaming a
    // constant or adding one with a longer name changes what is read or written.
    @NotNull
    @Column(length = 20)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private SystemEventType eventType = null;

    @NotNull
    @Type(type = "text")
    @org.jetbrains.annotations.NotNull
    private String description = null;

    @org.jetbrains.annotations.NotNull
    private ServerVolatileInfo info = null;

    @org.jetbrains.annotations.NotNull
    private ServerFingerPrintsInfo owner = null;

    // Every field stays null until a setter or Hibernate fills it, even those annotated @NotNull.
    @ConstructorWithoutArgs
    protected SystemEvent() {
    }

    @org.jetbrains.annotations.NotNull
    public Guid getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(@org.jetbrains.annotations.NotNull Guid instanceId) {
        this.instanceId = instanceId;
    }

    @Nullable
    public Date getTimestampDb() {
        return timestampDb;
    }

    public void setTimestampDb(@Nullable Date timestampDb) {
        this.timestampDb = DateUtils.copyDate(timestampDb);
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateTimeServer() {
        // Returns the held Date instance itself, so a caller that mutates it changes this entity's
        // value.
        return dateTimeServer;
    }

    public void setDateTimeServer(@org.jetbrains.annotations.NotNull Date dateTimeServer) {
        this.dateTimeServer = DateUtils.copyDate(dateTimeServer);
    }

    @org.jetbrains.annotations.NotNull
    public SystemEventType getEventType() {
        return eventType;
    }

    public void setEventType(@org.jetbrains.annotations.NotNull SystemEventType eventType) {
        this.eventType = eventType;
    }

    @org.jetbrains.annotations.NotNull
    public String getDescription() {
        return description;
    }

    public void setDescription(@org.jetbrains.annotations.NotNull String description) {
        this.description = description;
    }

    @org.jetbrains.annotations.NotNull
    public ServerVolatileInfo getInfo() {
        return info;
    }

    public void setInfo(@org.jetbrains.annotations.NotNull ServerVolatileInfo info) {
        this.info = info;
    }

    @org.jetbrains.annotations.NotNull
    public ServerFingerPrintsInfo getOwner() {
        return owner;
    }

    public void setOwner(@org.jetbrains.annotations.NotNull ServerFingerPrintsInfo owner) {
        this.owner = owner;
    }
}
