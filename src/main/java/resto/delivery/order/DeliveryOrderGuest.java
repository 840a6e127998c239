/*
 * Persists a named guest of a delivery order as its own entity row, loaded through
 * NonCachingHibernateEntityLoader and indexed on its order reference column. The link to the order
 * is required, the name is optional, and a guest reports no child items.
 */
package resto.delivery.order;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.db.upgrade.FillFactorGroup;

@Entity
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
@TableIndexes(
        fillFactor = FillFactorGroup.SPARSE,
        value = @TableIndex(columnNames = "deliveryOrder_id")
)
public class DeliveryOrderGuest extends CachedEntity {

    /**
     * Names the deliveryOrder field for code that refers to it through Property instead of a
     * literal string.
     */
    public static final Property<DeliveryOrder> DELIVERY_ORDER = new Property<DeliveryOrder>("deliveryOrder");

    /**
     * Many guests can share one order; this reference is stored in the deliveryOrder_id column
     * that the table index above covers.
     */
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AbstractDeliveryOrder deliveryOrder;

    @Column(length = 255)
    private String name;

    /**
     * Only for the persistence framework, which fills the fields when it loads a row; until then
     * deliveryOrder is null despite its non-null contract.
     */
    @ConstructorWithoutArgs
    protected DeliveryOrderGuest() {
        this.deliveryOrder = null;
    }

    /**
     * The id is handed to CachedEntity; the annotations declare id and order non-null, but nothing
     * here checks them.
     */
    public DeliveryOrderGuest(@org.jetbrains.annotations.NotNull Guid id, String name,
            @org.jetbrains.annotations.NotNull AbstractDeliveryOrder deliveryOrder) {
        super(id);
        this.name = name;
        this.deliveryOrder = deliveryOrder;
    }

    /**
     * A guest holds no nested items, so the count is always zero.
     */
    @Override
    public int getItemsCount() {
        return 0;
    }


    public String getName () { return name; }
    public void setName (String name) { this.name = name; }

    public void setDeliveryOrder (@org.jetbrains.annotations.NotNull AbstractDeliveryOrder deliveryOrder) { this.deliveryOrder = deliveryOrder; }
    @org.jetbrains.annotations.NotNull
    public AbstractDeliveryOrder getDeliveryOrder () { return deliveryOrder; }
}
