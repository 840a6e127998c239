/*
 * A draft delivery order kept in the same AbstractDeliveryOrder hierarchy under its own
 * discriminator. Each draft refers to one DeliveryOrder through the indexed deliveryOrderId
 * column, so the drafts of a given order can be found by that column.
 */
package resto.delivery.order;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.loaders.NonCachingHibernateEntityLoader;

/**
 * Черновик заказа доставки, привязанный к исходному заказу.
 */
@Entity
@DiscriminatorValue("DOD")
@Access(AccessType.FIELD)
@Inheritance
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@TableIndexes({
        @TableIndex(name = "AbstractDeliveryOrder_draft_deliveryOrderId", columnNames = {"deliveryOrderId"}),
})
public class DeliveryOrderDraft extends AbstractDeliveryOrder {
    // The name must match the deliveryOrder field below for queries to resolve.
    public static final Property<DeliveryOrder> DELIVERY_ORDER = new Property<>("deliveryOrder");

    @NotNull
    @ManyToOne
    @JoinColumn(name = "deliveryOrderId")
    @org.jetbrains.annotations.NotNull
    private DeliveryOrder deliveryOrder;

    @ConstructorWithoutArgs
    protected DeliveryOrderDraft() {
        this.deliveryOrder = null;
    }

    // The no-argument super constructor runs, so a new draft copies none of the order's data; only
    // the link to the order is set.
    public DeliveryOrderDraft(@org.jetbrains.annotations.NotNull DeliveryOrder deliveryOrder) {
        super();
        this.deliveryOrder = deliveryOrder;
    }

    @org.jetbrains.annotations.NotNull
    public DeliveryOrder getDeliveryOrder() {
        return deliveryOrder;
    }

    // Repoints the draft to another order, replacing the value stored in deliveryOrderId.
    public void setDeliveryOrder(@org.jetbrains.annotations.NotNull DeliveryOrder deliveryOrder) {
        this.deliveryOrder = deliveryOrder;
    }
}
