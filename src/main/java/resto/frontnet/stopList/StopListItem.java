/*
 * Persistent, cached stop-list position that ties a product, optionally narrowed by size and
 * group, to a decimal amount and an item type. Identity fields are set once by the constructor.
 * Only amount and modification info are marked updatable, and their setters bracket each change
 * with updating() and update(). Timestamp, timestamp id and revision part back the local and
 * global revision interfaces. Two table indexes serve lookups by the full product, size and group
 * key and by group alone, and the Property constants name those same columns for queries.
 */
package resto.frontnet.stopList;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.Updatable;
import resto.db.hibernate.Property;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.replication.WithGlobalRevision;
import resto.utils.WithLocalRevision;
import resto.utils.math.Decimal;

/**
 * Представляет собой позицию в стоп листе
 */
@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@Access(value = AccessType.FIELD)
@DataClass
@TableIndexes({
        // The composite index orders its key as product, then size, then group, and the second
        // index lets group-only lookups use a key that starts with group.
        @TableIndex(columnNames = {"productId", "productSizeId", "groupId"}),
        @TableIndex(columnNames = {"groupId"})
})
@FrontSourceEntity
public class StopListItem extends CachedEntity implements WithLocalRevision, WithGlobalRevision {
    // Typed property handles whose names must match the field names declared below.
    public static final Property<Guid> PRODUCT_ID = new Property<>("productId");
    public static final Property<Guid> PRODUCT_SIZE_ID = new Property<>("productSizeId");
    public static final Property<Guid> GROUP_ID = new Property<>("groupId");

    // Checked both by bean validation and by the JetBrains null annotations, whereas productSizeId
    // and groupId may be null.
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private Guid productId;
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid productSizeId;
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid groupId;

    @NotNull
    @Type(type = "resto.db.hibernate.type.DecimalType")
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Decimal amount;
    // Stored as the enum constant's name in a column of length 10, so every StopListItemType name
    // must fit in ten characters.
    @NotNull
    @Column(length = 10)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private StopListItemType stopListItemType;

    // Embedded operation info whose date and user parts map to the dateModified and userModified
    // columns; it stays null until setModifiedInfo is called.
    @DefaultNull
    @Updatable
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "dateModified")),
            @AttributeOverride(name = "user", column = @Column(name = "userModified"))
    })
    @Nullable
    private OperationInfo modifiedInfo;

    // Annotated defaults are revision part 1, timestamp 0 and timestamp id null.
    @DefaultNumber(1)
    private int revisionPart;

    @DefaultNumber(0)
    private long timestamp;
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid timestampId;

    // No-argument constructor for Hibernate: amount starts at zero, while productId and
    // stopListItemType are left null.
    protected StopListItem() {
        amount = Decimal.ZERO;
        productId = null;
        stopListItemType = null;
    }

    public StopListItem(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull Guid productId,
                        @Nullable Guid productSizeId, @Nullable Guid groupId,
                        @org.jetbrains.annotations.NotNull Decimal amount,
                        @org.jetbrains.annotations.NotNull StopListItemType stopListItemType) {
        super(id);

        this.productId = productId;
        this.productSizeId = productSizeId;
        this.groupId = groupId;
        this.amount = amount;
        this.stopListItemType = stopListItemType;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getProductId() {
        return productId;
    }

    @Nullable
    public Guid getProductSizeId() {
        return productSizeId;
    }

    @Nullable
    public Guid getGroupId() {
        return groupId;
    }

    @org.jetbrains.annotations.NotNull
    public Decimal getAmount() {
        return amount;
    }

    // The assignment sits between updating() and update(), matching the @Updatable mark on the
    // field; setModifiedInfo follows the same pattern.
    public void setAmount(@org.jetbrains.annotations.NotNull Decimal amount) {
        updating();
        this.amount = amount;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public StopListItemType getStopListItemType() {
        return stopListItemType;
    }

    @Nullable
    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    public void setModifiedInfo(@Nullable OperationInfo modifiedInfo) {
        updating();
        this.modifiedInfo = modifiedInfo;
        update();
    }

    public int getItemsCount() {
        return 0;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    // Unlike the updatable setters, the revision and timestamp setters assign directly without the
    // updating() and update() bracket.
    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Nullable
    @Override
    public Guid getTimestampId() {
        return timestampId;
    }

    @Override
    public void setTimestampId(@Nullable Guid timestampId) {
        this.timestampId = timestampId;
    }

    public int getRevisionPart() {
        return revisionPart;
    }

    public void setRevisionPart(int revisionPart) {
        this.revisionPart = revisionPart;
    }
}
