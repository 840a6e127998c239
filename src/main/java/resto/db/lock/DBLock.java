/*
 * Persistent record of one database lock, keyed by the Guid given to the Entity superclass. It
 * holds the owning instance, the last refresh and break times, volatile server data and the
 * owner's fingerprint. Both short constructors create empty info and owner objects, so those
 * NotNull fields are set from the start; the full constructor stores them as supplied. Incoming
 * dates pass through DateUtils.copyDate, but the getters return the stored Date objects
 * themselves.
 */
package resto.db.lock;

import java.util.Date;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.utils.DateUtils;

@DataClass(convert = false)
public class DBLock extends Entity {

    /**
     * Persisted through the GuidType mapping named here, and null until a constructor or setter
     * supplies it.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid instanceId;

    @Nullable
    private Date timestampRefresh;
    @Nullable
    private Date timestampBreak;

    @NotNull
    private ServerVolatileInfo info;
    @NotNull
    private ServerFingerPrintsInfo owner;

    public DBLock(@NotNull Guid id) {
        super(id);
        info = new ServerVolatileInfo();
        owner = new ServerFingerPrintsInfo();
    }

    /**
     * Protected no-argument constructor that calls the implicit superclass constructor, yet still
     * fills info and owner so getInfo and getOwner do not start out null.
     */
    @ConstructorWithoutArgs
    protected DBLock() {
        info = new ServerVolatileInfo();
        owner = new ServerFingerPrintsInfo();
    }

    public DBLock(
            @NotNull Guid id,
            @Nullable Guid instanceId,
            @Nullable Date timestampRefresh,
            @Nullable Date timestampBreak,
            @NotNull ServerVolatileInfo info,
            @NotNull ServerFingerPrintsInfo owner) {
        super(id);
        this.instanceId = instanceId;
        this.timestampRefresh = DateUtils.copyDate(timestampRefresh);
        this.timestampBreak = DateUtils.copyDate(timestampBreak);
        this.info = info;
        this.owner = owner;
    }

    @Nullable
    public Guid getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(@Nullable Guid instanceId) {
        this.instanceId = instanceId;
    }

    @Nullable
    public Date getTimestampRefresh() {
        return timestampRefresh;
    }

    public void setTimestampRefresh(@Nullable Date timestampRefresh) {
        this.timestampRefresh = DateUtils.copyDate(timestampRefresh);
    }

    @Nullable
    public Date getTimestampBreak() {
        return timestampBreak;
    }

    public void setTimestampBreak(@Nullable Date timestampBreak) {
        this.timestampBreak = DateUtils.copyDate(timestampBreak);
    }

    @NotNull
    public ServerVolatileInfo getInfo() {
        return info;
    }

    public void setInfo(@NotNull ServerVolatileInfo info) {
        this.info = info;
    }

    @NotNull
    public ServerFingerPrintsInfo getOwner() {
        return owner;
    }

    public void setOwner(@NotNull ServerFingerPrintsInfo owner) {
        this.owner = owner;
    }

    @Override
    public String toStringOverride() {
        // %tF and %<tT print the date and then the time from the same timestampRefresh argument. A
        // null refresh time prints as null in both slots, and the global lock id prints as empty,
        // giving DBLock[].
        return String.format(
                "%s[%s] {refreshed on %tF %<tT by %s: %s, %s}",
                DBLock.class.getSimpleName(),
                PredefinedGuids.DB_LOCK_GLOBAL.getId().equals(getId()) ? "" : getId(),
                timestampRefresh,
                instanceId,
                info,
                owner
        );
    }
}
