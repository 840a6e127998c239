/*
 * Holds the exchange progress of one delivery terminal: the last known revision number and the
 * date of the last exchange. It is loaded without caching, and an index on terminalId supports
 * lookups by terminal. The terminalId column is written through the terminalId field; the
 * deliveryTerminal join over the same column is read-only. For that reason, the constructor and
 * setDeliveryTerminal always assign both together.
 */
package resto.delivery.terminal;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.utils.DateUtils;

@Entity
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
@TableIndexes({
        @TableIndex(name = "deliveryTerminalExchangeState_terminal", columnNames = "terminalId")
})
public class DeliveryTerminalExchangeState extends CachedEntity {
    // Query handle for the terminalId column; its string must match the field name.
    public static final Property<Guid> DELIVERY_TERMINAL_ID = new Property<Guid>("terminalId");

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid terminalId;

    // Mapped onto the terminalId column with insert and update disabled, so changing only this
    // reference would not change the stored link; terminalId must change with it.
    @NotNull
    @OneToOne
    @JoinColumn(name = "terminalId", updatable = false, insertable = false,
            referencedColumnName = "id")
    @org.jetbrains.annotations.NotNull
    private DeliveryTerminal deliveryTerminal;

    // Defaults to 0 for a new state until setKnownRevision is called.
    private int knownRevision;

    @DefaultNull
    @Nullable
    private Date lastExchangeDate;

    public int getItemsCount() {
        return 0;
    }

    // No-argument constructor that leaves deliveryTerminal null, so getDeliveryTerminal returns
    // null on such an instance until the reference is set.
    @SuppressWarnings("NullableProblems")
    @ConstructorWithoutArgs
    protected DeliveryTerminalExchangeState() {
        super(Guid.next());
        this.deliveryTerminal = null;
    }

    // Copies the terminal's id into terminalId so the stored column matches the reference from the
    // start.
    public DeliveryTerminalExchangeState(@org.jetbrains.annotations.NotNull DeliveryTerminal deliveryTerminal) {
        super(Guid.next());
        this.deliveryTerminal = deliveryTerminal;
        this.terminalId = deliveryTerminal.getId();
    }

    @org.jetbrains.annotations.NotNull
    public DeliveryTerminal getDeliveryTerminal() {
        return deliveryTerminal;
    }

    public void setDeliveryTerminal(@org.jetbrains.annotations.NotNull DeliveryTerminal deliveryTerminal) {
        this.deliveryTerminal = deliveryTerminal;
        this.terminalId = deliveryTerminal.getId();
    }

    public int getKnownRevision() {
        return knownRevision;
    }

    public void setKnownRevision(int knownRevision) {
        this.knownRevision = knownRevision;
    }

    @Nullable
    public Date getLastExchangeDate() {
        return lastExchangeDate;
    }

    public void setLastExchangeDate(@Nullable Date lastExchangeDate) {
        // Stores the result of DateUtils.copyDate for the given value; null is accepted and clears
        // the date.
        this.lastExchangeDate = DateUtils.copyDate(lastExchangeDate);
    }
}
