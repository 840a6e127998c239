/*
 * A persistent record of one combo entry attached to a delivery order, holding its name, amount,
 * price, source id and optional program id. Rows are indexed by the owning order's column. Order
 * items point at it through their comboId, which is why DeliveryOrder.cloneWithNewId copies these
 * records and remaps that id.
 */
package resto.delivery.order;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.loaders.NonCachingHibernateEntityLoader;

@Entity
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
@TableIndexes({@TableIndex(columnNames = {"deliveryOrder_id"})})
public class DeliveryOrderComboInfo extends CachedEntity {
    // The property name must match the deliveryOrder field for queries built from it to resolve.
    public static final Property<DeliveryOrder> DELIVERY_ORDER = new Property<>("deliveryOrder");

    // The field is typed as AbstractDeliveryOrder, so a combo can be attached to any order in that
    // hierarchy, not only DeliveryOrder.
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AbstractDeliveryOrder deliveryOrder;

    @Column(length = 255)
    private String name;

    @Column
    private int amount;

    @Column
    @org.jetbrains.annotations.NotNull
    private BigDecimal price;

    @Column
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private Guid sourceId;

    // This is the only nullable reference here, and it has no setter, so it can only be given
    // through the full constructor.
    @Column
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid programId;

    // Protected no-argument constructor used for persistence.
    protected DeliveryOrderComboInfo() {
    }

    // Only the id is set; every other field stays at its default until a setter is called.
    public DeliveryOrderComboInfo(@org.jetbrains.annotations.NotNull Guid id) {
        super(id);
    }

    // All fields except programId go through their setters; programId is assigned directly because
    // it has no setter.
    public DeliveryOrderComboInfo(@org.jetbrains.annotations.NotNull Guid id, String name, int amount, BigDecimal price,
                                @org.jetbrains.annotations.NotNull AbstractDeliveryOrder deliveryOrder, Guid sourceId, Guid programId) {
        super(id);
        this.setAmount(amount);
        this.setPrice(price);
        this.setName(name);
        this.setDeliveryOrder(deliveryOrder);
        this.setSourceId(sourceId);
        this.programId = programId;
    }

    public int getItemsCount() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDeliveryOrder(@org.jetbrains.annotations.NotNull AbstractDeliveryOrder deliveryOrder) {
        this.deliveryOrder = deliveryOrder;
    }

    @org.jetbrains.annotations.NotNull
    public AbstractDeliveryOrder getDeliveryOrder() {
        return deliveryOrder;
    }

    public Guid getSourceId() {
        return sourceId;
    }

    public Guid getProgramId() {
        return programId;
    }

    public void setSourceId(Guid sourceId) {
        this.sourceId = sourceId;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(@org.jetbrains.annotations.NotNull BigDecimal price) {
        this.price = price;
    }

}
