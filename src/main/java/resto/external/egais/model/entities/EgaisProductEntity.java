/*
 * Keeps one product's registration record: the required alcCode and full name, two product-info
 * snapshots each with its update date, a nullable minimum retail price, and who modified it. It is
 * persisted and cached through the CachedEntity base, and alcCode is the unique lookup key.
 * Setters wrap each assignment in updating() and update(). validate() requires at least one
 * snapshot and checks that each present one carries the entity's alcCode.
 */
package resto.external.egais.model.entities;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.model.EgaisProductInfo;
import resto.utils.DateUtils;
import resto.utils.Named;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Cached as a root entity and loaded through CachingHibernateEntityLoader. The unique index on
 * alcCode rejects a second row with the same code.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes({
        @TableIndex(columnNames = {"alcCode"}, postgresColumnNames = {"alcCode"}, unique = true)
})
public class EgaisProductEntity extends CachedEntity implements Named, Validatable {

    @NotNull private boolean deleted;

    // Required key limited to 64 characters by the column length. validate() compares it with the
    // alcCode inside each product-info snapshot.
    @NotNull // Уникальный ключ
    @Column(length = 64)
    @org.jetbrains.annotations.NotNull private String alcCode;

    @NotNull
    @org.jetbrains.annotations.NotNull private String fullName;

    @DefaultNull
    @Nullable private Date dateUpdatedProductInfoV1;

    // The snapshot is persisted through the custom Hibernate type named in @Type, which is given
    // this class name and field name. productInfoV2 uses the same mapping.
    @DefaultNull
    @Nullable
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisProductEntity"),
            @Parameter(name = "fieldName", value = "productInfoV1")
    })
    private EgaisProductInfo productInfoV1;

    @DefaultNull
    @Nullable private Date dateUpdatedProductInfoV2;

    @DefaultNull
    @Nullable
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisProductEntity"),
            @Parameter(name = "fieldName", value = "productInfoV2")
    })
    private EgaisProductInfo productInfoV2;

    // Null means no minimum retail price is recorded. BigDecimal keeps the exact decimal value.
    @DefaultNull
    @Nullable private BigDecimal minimumRetailPrice;

    @DefaultNull
    @Nullable private OperationInfo modified;

    protected EgaisProductEntity() {
        // hibernate
        super();
    }

    // Only the id, alcCode and full name are set here, so a new instance fails validate() until
    // one product-info snapshot is assigned.
    public EgaisProductEntity(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String alcCode, @org.jetbrains.annotations.NotNull String fullName) {
        super(id);
        this.alcCode = alcCode;
        this.fullName = fullName;
    }

    @Override
    public int getItemsCount() {
        return 0;
    }

    @Override
    public String getName() {
        return getFullName();
    }

    // Every failed rule adds its own error to info. With alcCode "X" and productInfoV1 holding
    // "Y", the message names both values. When both snapshots are null, only the empty-info error
    // appears, because the null guards skip the comparisons.
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        if (productInfoV1 == null && productInfoV2 == null) {
            info.error("empty product info is not allowed");
        }
        if (productInfoV1 != null && !Objects.equals(productInfoV1.getAlcCode(), alcCode)) {
            info.error(String.format("alcCode is not consistent: '%s' requested, but '%s' found in productInfoV1", alcCode, productInfoV1.getAlcCode()));
        }
        if (productInfoV2 != null && !Objects.equals(productInfoV2.getAlcCode(), alcCode)) {
            info.error(String.format("alcCode is not consistent: '%s' requested, but '%s' found in productInfoV2", alcCode, productInfoV2.getAlcCode()));
        }
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        updating();
        this.deleted = deleted;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public String getAlcCode() {
        return this.alcCode;
    }

    public void setAlcCode(@org.jetbrains.annotations.NotNull String alcCode) {
        updating();
        this.alcCode = alcCode;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public String getFullName() {
        return this.fullName;
    }

    public void setFullName(@org.jetbrains.annotations.NotNull String fullName) {
        updating();
        this.fullName = fullName;
        update();
    }

    @Nullable
    public Date getDateUpdatedProductInfoV1() {
        return dateUpdatedProductInfoV1;
    }

    // The field stores the value returned by DateUtils.copyDate, not the caller's reference. Null
    // is allowed.
    public void setDateUpdatedProductInfoV1(@Nullable Date dateUpdatedProductInfoV1) {
        updating();
        this.dateUpdatedProductInfoV1 = DateUtils.copyDate(dateUpdatedProductInfoV1);
        update();
    }

    @Nullable
    public EgaisProductInfo getProductInfoV1() {
        return productInfoV1;
    }

    public void setProductInfoV1(@Nullable EgaisProductInfo productInfoV1) {
        updating();
        this.productInfoV1 = productInfoV1;
        update();
    }

    @Nullable
    public Date getDateUpdatedProductInfoV2() {
        return dateUpdatedProductInfoV2;
    }

    public void setDateUpdatedProductInfoV2(@Nullable Date dateUpdatedProductnfoV2) {
        updating();
        this.dateUpdatedProductInfoV2 = DateUtils.copyDate(dateUpdatedProductnfoV2);
        update();
    }

    @Nullable
    public EgaisProductInfo getProductInfoV2() {
        return productInfoV2;
    }

    public void setProductInfoV2(@Nullable EgaisProductInfo productInfoV2) {
        updating();
        this.productInfoV2 = productInfoV2;
        update();
    }

    @Nullable
    public BigDecimal getMinimumRetailPrice() {
        return minimumRetailPrice;
    }

    // Like the other setters, the change is bracketed by updating() and update() in this order.
    public void setMinimumRetailPrice(@Nullable BigDecimal minimumRetailPrice) {
        updating();
        this.minimumRetailPrice = minimumRetailPrice;
        update();
    }

    @Nullable
    public OperationInfo getModified() {
        return modified;
    }

    public void setModified(@Nullable OperationInfo modified) {
        updating();
        this.modified = modified;
        update();
    }

    // Unlike the organization entity, this builds on defaultToString(this) rather than the super
    // implementation, then adds the bracketed alcCode and the quoted full name.
    @Override
    public String toStringOverride() {
        return String.format("%s [%s] '%s'", defaultToString(this), alcCode, fullName);
    }
}
