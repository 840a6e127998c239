/*
 * Persists one line of a delivery order: a product with quantity, unit price and line total, plus
 * optional size, comment, guest, waiter, combo and aggregation data, deletion state and an ordered
 * list of modifiers. The index on the order reference column is requested as clustered, and
 * modifiers are fetched eagerly with the item in one join. The class only stores values: callers
 * keep price, amount and sum consistent and set rank, status and the flags through the setters,
 * since no method here derives one value from another.
 */
package resto.delivery.order;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.db.CachedEntity;
import resto.db.CachedEntityWithItems;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.db.upgrade.FillFactorGroup;
import resto.front.User;
import resto.utils.collect.CollectionsUtil;

/**
 * The deliveryOrder_id index is marked clustered, unlike the guest table's index on the same
 * column.
 */
@Entity
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
@TableIndexes(
        fillFactor = FillFactorGroup.SPARSE,
        value = @TableIndex(columnNames = "deliveryOrder_id", clustered = true)
)
public class DeliveryOrderItem extends CachedEntity implements CachedEntityWithItems {

    /**
     * Порядок позиции в заказе.
     */
    @Column
    private int rank;

    /**
     * Required owning order; many items share one order, and this reference is stored in the
     * deliveryOrder_id column named by the index and by DELIVERY_ORDER_ID.
     */
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AbstractDeliveryOrder deliveryOrder;

    /**
     * Two handles for querying items by order: this one names the entity reference field, the next
     * names the raw join column by its database name.
     */
    public static final Property<DeliveryOrder> DELIVERY_ORDER = new Property<DeliveryOrder>("deliveryOrder");
    public static final Property<Guid> DELIVERY_ORDER_ID = new Property<Guid>("deliveryOrder_id");

    /**
     * Количество товара.
     */
    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amount;

    /**
     * Цена единицы товара.
     */
    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal price;

    /**
     * Признак того, что цена предопределена.
     */
    @DefaultBool(false)
    @Column
    private boolean pricePredefined;

    /**
     * Идентификатор комбо.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid comboId;

    /**
     * Идентификатор группы комбо.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid comboGroupId;

    /**
     * Признак того, что позиция расщеплена на несколько.
     */
    @DefaultBool(false)
    @Column
    private boolean splitted;

    /**
     * Идентификатор агрегирования элементов.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid orderItemsAggregationId;

    /**
     * Главный ли элемент в рамках агрегирования.
     */
    @DefaultBool(true)
    @Column
    private boolean mainPiece;

    /**
     * Товар.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private Product product;

    /**
     * Размер.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize size;

    /**
     * общая стоимость позиции
     */
    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal sum;

    /**
     * Удалён ли
     */
    @Column
    private boolean deleted;

    /**
     * Комментарий
     */
    @Column(length = 255)
    @Nullable
    private String comment;

    /**
     * Статус позиции заказа.
     */
    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DeliveryOrderItemStatus status;

    /**
     * Метод удаления позиции заказа.
     */
    @Embedded
    @DefaultNull
    private DeletionMethod deletionMethod;

    /**
     * Идентификатор гостя, на которого приходится позиция.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid guestId;

    /**
     * Официант позиции.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User waiter;

    /**
     * Список модификаторов.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @JoinTable(name = "DeliveryModifiers", joinColumns = @JoinColumn(name = "deliveryOrderItemId"))
    @IndexColumn(name = "list_index")
    @Fetch(FetchMode.JOIN)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<DeliveryOrderItemModifier> modifiers = Lists.newArrayList();

    /**
     * Only for the persistence framework; the required fields stay null until it loads the row,
     * while modifiers already holds an empty list from its initializer.
     */
    protected DeliveryOrderItem() {
        deliveryOrder = null;
        amount = null;
        price = null;
        product = null;
        sum = null;
        status = null;
    }

    /**
     * Sets only the required values. Rank starts at 0, the boolean flags start false (mainPiece
     * too, since its field has no initializer), the nullable references start null and modifiers
     * starts as an empty list. Nothing checks that sum matches price and amount.
     */
    public DeliveryOrderItem(
            Guid id, @org.jetbrains.annotations.NotNull AbstractDeliveryOrder deliveryOrder,
            @org.jetbrains.annotations.NotNull BigDecimal price,
            boolean pricePredefined, @org.jetbrains.annotations.NotNull BigDecimal amount,
            @org.jetbrains.annotations.NotNull Product product, @org.jetbrains.annotations.NotNull BigDecimal sum,
            @org.jetbrains.annotations.NotNull DeliveryOrderItemStatus status
    ) {
        super(id);
        this.deliveryOrder = deliveryOrder;
        this.price = price;
        this.pricePredefined = pricePredefined;
        this.amount = amount;
        this.product = product;
        this.sum = sum;
        this.status = status;
    }

    /**
     * Position of the item within its order; nothing here keeps ranks unique or contiguous, so
     * code that adds or reorders items must set them.
     */
    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Counts the modifiers through CollectionsUtil.tryGetSize, so an item with three modifiers
     * reports 3 and one without any reports 0.
     */
    @Override
    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(modifiers);
    }

    /**
     * Non-null by contract, except on an instance from the no-argument constructor before loading.
     */
    public @org.jetbrains.annotations.NotNull
    DeliveryOrderItemStatus getStatus() { return status; }

    /**
     * Changing the status leaves the deleted flag and deletionMethod untouched; each is set on its
     * own.
     */
    public void setStatus(@org.jetbrains.annotations.NotNull DeliveryOrderItemStatus status) {
        this.status = status;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Embedded value that is null after either constructor until a deletion method is set.
     */
    public DeletionMethod getDeletionMethod() {
        return deletionMethod;
    }

    public void setDeletionMethod(DeletionMethod deletionMethod) {
        this.deletionMethod = deletionMethod;
    }

    @org.jetbrains.annotations.NotNull
    public AbstractDeliveryOrder getDeliveryOrder() { return deliveryOrder; }
    public void setDeliveryOrder(@org.jetbrains.annotations.NotNull AbstractDeliveryOrder deliveryOrder) { this.deliveryOrder = deliveryOrder; }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmount() { return amount; }
    /**
     * Replaces the quantity only; with a price of 150, raising the amount from 1 to 2 leaves sum
     * at 150 until setSum is called.
     */
    public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) { this.amount = amount; }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPrice() { return price; }

    /**
     * Plain stored flag; no method here reads it when handling price or sum.
     */
    public boolean isPricePredefined() {
        return pricePredefined;
    }

    public void setPricePredefined(boolean pricePredefined) {
        this.pricePredefined = pricePredefined;
    }

    /**
     * Setting this flag neither creates nor links other items.
     */
    public boolean isSplitted() {
        return splitted;
    }

    public void setSplitted(boolean splitted) {
        this.splitted = splitted;
    }

    /**
     * Read together with mainPiece, but the two are stored independently: clearing the id leaves
     * mainPiece as it was.
     */
    @Nullable
    public Guid getOrderItemsAggregationId() {
        return orderItemsAggregationId;
    }

    public void setOrderItemsAggregationId(@Nullable Guid orderItemsAggregationId) {
        this.orderItemsAggregationId = orderItemsAggregationId;
    }

    public boolean isMainPiece() {
        return mainPiece;
    }

    public void setMainPiece(boolean mainPiece) {
        this.mainPiece = mainPiece;
    }

    /**
     * As with setAmount, sum is not recomputed when the price changes.
     */
    public void setPrice(@org.jetbrains.annotations.NotNull BigDecimal price) {
        this.price = price;
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() { return product; }

    /**
     * Does not reset size, so a size chosen for the previous product stays until setSize is
     * called.
     */
    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        this.product = product;
    }

    @Nullable
    public ProductSize getSize() {
        return size;
    }

    public void setSize(@Nullable ProductSize size) {
        this.size = size;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSum() { return sum; }

    public void setSum(@org.jetbrains.annotations.NotNull BigDecimal sum) {
        this.sum = sum;
    }

    /**
     * Returns the live list, so adding or removing through it changes this item's modifiers
     * directly.
     */
    @org.jetbrains.annotations.NotNull
    public List<DeliveryOrderItemModifier> getModifiers() { return modifiers; }

    /**
     * Keeps the given list itself rather than a copy, so later changes to it show up here; its
     * element order is what the list_index column stores.
     */
    public void setModifiers(@org.jetbrains.annotations.NotNull List<DeliveryOrderItemModifier> modifiers) {
        this.modifiers = modifiers;
    }

    @Nullable
    public String getComment() { return comment; }

    public void setComment(@Nullable String comment) { this.comment = comment; }

    /**
     * A plain Guid rather than an entity reference, so nothing here checks that a matching guest
     * of the same order exists.
     */
    @Nullable
    public Guid getGuestId () { return guestId; }
    public void setGuestId (@Nullable Guid guestId) { this.guestId = guestId; }

    /**
     * Optional; stays null after construction until a waiter is set.
     */
    @Nullable
    public User getWaiter () { return waiter; }
    public void setWaiter (@Nullable User waiter) { this.waiter = waiter; }

    /**
     * comboId and comboGroupId are set separately; nothing here requires a group id to come with a
     * combo id or the reverse.
     */
    @Nullable
    public Guid getComboId() { return comboId; }
    public void setComboId(@Nullable Guid comboId) {
        this.comboId = comboId;
    }

    @Nullable
    public Guid getComboGroupId() { return comboGroupId; }
    public void setComboGroupId(@Nullable Guid comboGroupId) {
        this.comboGroupId = comboGroupId;
    }
}
