/*
 * Base for order-level sum corrections: a percentage, optional authorization data, a discount type
 * and a lifecycle status. Subclasses decide through apply how an amount changes and through
 * isDiscount which direction it goes. The type accessors tolerate a missing type by returning null
 * or an empty string.
 */
package resto.front.order;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.front.card.AuthData;
import resto.front.order.discount.DiscountItemStatus;
import resto.front.order.discount.DiscountType;

@DataClassEntityField
public abstract class OrderSumCorrection {
    /**
     * May be null after the no-argument constructor; getPercent reports that case as zero.
     */
    private BigDecimal percent;
    private AuthData authData;

    /**
     * Boxed but required non-null; isManual unboxes it, so it must never be set to null.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Boolean manual = false;

    /**
     * Тип примененной скидки
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    public DiscountType type;
    
    
    /**
     * Статус позиции.
     */
    private DiscountItemStatus status = DiscountItemStatus.NEW;

    protected OrderSumCorrection() {
    }

    protected OrderSumCorrection(BigDecimal percent) {
        this.percent = percent;
    }

    /**
     * The only constructor that sets authData and type; the other two leave them null.
     */
    protected OrderSumCorrection(BigDecimal percent, AuthData authData, DiscountType type) {
        this.percent = percent;
        this.authData = authData;
        this.type = type;
    }

    public DiscountItemStatus getStatus() {
        return status;
    }

    public void setStatus(DiscountItemStatus status) {
        this.status = status;
    }

    public BigDecimal getPercent() {
        return percent != null ? percent : BigDecimal.ZERO;
    }

    public AuthData getAuthData() {
        return authData;
    }

    /**
     * Subclasses define how the correction transforms the given amount; nothing here calls it.
     */
    public abstract BigDecimal apply(BigDecimal amount);

    public abstract boolean isDiscount();

    public boolean isManual() {
        return manual;
    }

    public DiscountType getType() {
        return type;
    }

    public @org.jetbrains.annotations.NotNull String getTypeShortName() {
        // Returns "" both when there is no type and when the type has no local short name, so
        // callers never see null.
        return (type != null) ? (type.getShortNameLocal() != null) ? type.getShortNameLocal() : "" : "";
    }


    public void setManual(boolean manual) {
        this.manual = manual;
    }

    @Nullable
    public String getTypeIdString() {
        // Null only when no type is set; otherwise the type's id as text.
        return getType() == null ? null : getType().getId().toString();
    }

    @Nullable
    public String getVisibleName() {
        return getType() == null ? null : getType().getName();
    }
}
