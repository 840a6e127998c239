/*
 * Stores one discount or increase applied to a delivery order: the owning order, the discount
 * type, an optional card number and card id, and the amount. The order link is many-to-one, and
 * deliveryOrder_id is indexed so that rows can be looked up per order. The caller supplies the id.
 * After construction, only the order can be changed through the public methods; the other values
 * are read-only.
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
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.front.order.discount.DiscountType;

@Entity
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
@TableIndexes(@TableIndex(columnNames = "deliveryOrder_id"))
public class DeliveryDiscount extends CachedEntity {

    /**
     * Many discounts can point at one order. setDeliveryOrder can reattach this row to a different
     * order.
     */
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AbstractDeliveryOrder deliveryOrder;
    public static final Property<DeliveryOrder> DELIVERY_ORDER = new Property<>("deliveryOrder");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DiscountType discountCardType;

    /**
     * The card number and card id are independent and both nullable, so a discount may carry
     * neither of them, one of them, or both.
     */
    @Column
    @DefaultNull
    @Nullable
    private String cardNumber;
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid discountCardId;

    /**
     * This field is protected rather than private, so subclasses can read it or assign it
     * directly; there is no public setter.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected BigDecimal discountOrIncreaseSum;


    /**
     * No-argument form marked with ConstructorWithoutArgs; every field stays null until the entity
     * is loaded.
     */
    @ConstructorWithoutArgs
    protected DeliveryDiscount() {
    }

    public DeliveryDiscount(@org.jetbrains.annotations.NotNull Guid id,@org.jetbrains.annotations.NotNull AbstractDeliveryOrder deliveryOrder,@org.jetbrains.annotations.NotNull DiscountType discountCardType,@Nullable String cardNumber,
                            @Nullable Guid discountCardId,@org.jetbrains.annotations.NotNull BigDecimal discountOrIncreaseSum) {
        // The caller chooses the id, so the same Guid passed twice gives two objects with the same
        // identity.
        super(id);

        this.deliveryOrder = deliveryOrder;
        this.discountCardType = discountCardType;
        this.cardNumber = cardNumber;
        this.discountCardId = discountCardId;
        this.discountOrIncreaseSum = discountOrIncreaseSum;
    }

    @Override
    public int getItemsCount() {
        // Always reports zero items, as DeliveryCourierLocation does.
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public AbstractDeliveryOrder getDeliveryOrder() {
        return deliveryOrder;
    }

    public void setDeliveryOrder(@org.jetbrains.annotations.NotNull AbstractDeliveryOrder deliveryOrder) {
        this.deliveryOrder = deliveryOrder;
    }

    @org.jetbrains.annotations.NotNull
    public DiscountType getDiscountCardType() {
        return this.discountCardType;
    }

    @Nullable
    public String getCardNumber() {
        return this.cardNumber;
    }

    @Nullable
    public Guid getDiscountCardId() {
        return this.discountCardId;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDiscountOrIncreaseSum() {
        return discountOrIncreaseSum;
    }
}
