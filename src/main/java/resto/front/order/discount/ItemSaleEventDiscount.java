/*
 * Persisted record that links one item sale event to one applied discount or increase and stores
 * its sum, the dish amount and the combo data. The public constructor copies the event's id and
 * date and puts the sum into discountSum or increaseSum according to the flag. Records are indexed
 * by event date (clustered) and by event id. They are loaded by a timestamped loader keyed on that
 * date, are never kept in memory and are saved through updateOrMerge. Sorting orders them by kind,
 * then by discount event id, then by their own id.
 */
package resto.front.order.discount;

import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.function.Function;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.ItemSaleEvent;
import resto.back.store.ProductSize;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.db.loaders.TimestampedEntityLoader;
import resto.utils.DateUtils;

/**
 * The clustered index on itemSaleEventDate matches ISE_DATE, which the loader below uses as its
 * timestamp property.
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes({
        @TableIndex(columnNames = "itemSaleEventDate", clustered = true),
        @TableIndex(columnNames = "itemSaleEventId")
})
@RootCachedEntity(loader = ItemSaleEventDiscount.ItemSaleEventDiscountsLoader.class)
@FrontSourceEntity(override = "itemSaleEventDate ? ise.getDate()")
public class ItemSaleEventDiscount extends CachedEntity implements Comparable<ItemSaleEventDiscount> {
    // Both strings equal the field and index column names, so renaming a field needs both of them
    // updated.
    public static final Property<Guid> ISE = new Property<Guid>("itemSaleEventId");
    public static final ComparableProperty<Date> ISE_DATE = new ComparableProperty<Date>("itemSaleEventDate");

    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid itemSaleEventId;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date itemSaleEventDate;
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid discountEventId;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DiscountType discountType;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal discountSum;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal increaseSum;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal dishAmount;
    @NotNull
    private boolean isDiscount;

    private int comboAmount;

    @DefaultNull
    private @Nullable String comboName;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private @Nullable Guid comboId;

    @DefaultNull
    private @Nullable String comboGroupName;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private @Nullable Guid comboGroupId;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private @Nullable ProductSize comboSize;


    // JPA entities need this protected no-argument constructor; it leaves every non-null field
    // null until the fields are filled.
    protected ItemSaleEventDiscount() {
        this.itemSaleEventId = null;
        this.itemSaleEventDate = null;
        this.discountType = null;
        this.discountSum = null;
        this.increaseSum = null;
        this.dishAmount = null;
    }

    public ItemSaleEventDiscount(@org.jetbrains.annotations.NotNull ItemSaleEvent itemSaleEvent,
                                 Guid discountEventId, @org.jetbrains.annotations.NotNull DiscountType discountType,
                                 @org.jetbrains.annotations.NotNull BigDecimal sum,
                                 @org.jetbrains.annotations.NotNull BigDecimal dishAmount,
                                 boolean isDiscount, int comboAmount) {
        // Each record gets a fresh id from Guid.next(), even when the same event and discount type
        // are recorded again.
        super(Guid.next());
        this.itemSaleEventId = itemSaleEvent.getId();
        this.itemSaleEventDate = itemSaleEvent.getDate();
        this.discountEventId = discountEventId;
        this.discountType = discountType;
        // Exactly one of the two sums receives sum and the other is zero: with sum 150, isDiscount
        // true gives discountSum 150 and increaseSum 0, and false gives increaseSum 150 and
        // discountSum 0.
        this.discountSum = isDiscount ? sum : BigDecimal.ZERO;
        this.increaseSum = isDiscount ? BigDecimal.ZERO : sum;
        this.dishAmount = dishAmount;
        this.isDiscount = isDiscount;
        // The combo fields are not set here and remain null after this constructor.
        this.comboAmount = comboAmount;
    }


    public int getItemsCount() {
        return 0;
    }

    public @org.jetbrains.annotations.NotNull Guid getItemSaleEventId() {
        return itemSaleEventId;
    }

    public void setItemSaleEventDate(@org.jetbrains.annotations.NotNull Date itemSaleEventDate) {
        // Stores the result of DateUtils.copyDate instead of the argument, while the getter
        // returns the stored field itself.
        this.itemSaleEventDate = DateUtils.copyDate(itemSaleEventDate);
    }

    public @org.jetbrains.annotations.NotNull Date getItemSaleEventDate() {
        return itemSaleEventDate;
    }

    public Guid getDiscountEventId() {
        return discountEventId;
    }

    public @org.jetbrains.annotations.NotNull DiscountType getDiscountType() {
        return discountType;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getDiscountSum() {
        return discountSum;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getIncreaseSum() {
        return increaseSum;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getDishAmount() {
        return dishAmount;
    }

    public void setDishAmount(@org.jetbrains.annotations.NotNull BigDecimal dishAmount) {
        this.dishAmount = dishAmount;
    }

    public boolean isDiscount() {
        return isDiscount;
    }

    public int getComboAmount() {
        return comboAmount;
    }

    public @Nullable String getComboName() {
        return comboName;
    }

    public @Nullable Guid getComboId() {
        return comboId;
    }

    public @Nullable String getComboGroupName() {
        return comboGroupName;
    }

    public @Nullable Guid getComboGroupId() {
        return comboGroupId;
    }

    public @Nullable ProductSize getComboSize() {
        return comboSize;
    }

    @Override
    public int compareTo(@org.jetbrains.annotations.NotNull ItemSaleEventDiscount o) {
        // Ordering.natural() puts false before true, so increases sort before discounts; ties are
        // broken by discountEventId and then by entity id, for example two discounts with the same
        // event id are ordered by their own ids.
        return Comparator.comparing(ItemSaleEventDiscount::isDiscount, Ordering.natural())
                .thenComparing((Function<ItemSaleEventDiscount, Guid>) ItemSaleEventDiscount::getDiscountEventId)
                .thenComparing((Function<ItemSaleEventDiscount, Guid>) resto.db.Entity::getId).compare(this, o);
    }

    public static class ItemSaleEventDiscountsLoader extends TimestampedEntityLoader<ItemSaleEventDiscount> {
        protected ItemSaleEventDiscountsLoader() {
            // ISE_DATE and the getter lambda give the loader each record's timestamp, which must
            // be the same itemSaleEventDate that the clustered index uses.
            super(ItemSaleEventDiscount.class,
                    ISE_DATE,
                    o -> o.getItemSaleEventDate(),
                    true, false);
        }

        @Override
        public void save(@org.jetbrains.annotations.NotNull ItemSaleEventDiscount entity) {
            // Saving goes through updateOrMerge, so this loader's save always takes that path.
            super.updateOrMerge(entity);
        }

        public boolean isCacheable() {
            return false;
        }

        public boolean isPreloadRequired() {
            return false;
        }

        @Override
        public boolean isCachedInMemory(ItemSaleEventDiscount entity) {
            // Always false, because isCacheable returns false, so no record of this type is kept
            // in memory.
            return isCacheable();
        }

        @Override
        public boolean canBeUnloaded(@org.jetbrains.annotations.NotNull ItemSaleEventDiscount entity,
                                     @org.jetbrains.annotations.NotNull Date periodStartDate) {
            // Any record may be unloaded, whatever its date and whatever periodStartDate is given.
            return true;
        }
    }

}
