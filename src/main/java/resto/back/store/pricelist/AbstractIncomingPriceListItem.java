/*
 * Holds the common fields of one incoming price-list row: the product, the container id, a cost
 * price, a percentage tolerance and a soft-delete flag. It also decides whether a proposed price
 * strays too far from the cost price. Subclasses supply their own row validation and the rule for
 * whether a product is used in the row.
 */
package resto.back.store.pricelist;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.Product;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.AllowableDeviationAction;
import resto.utils.DecimalUtils;
import resto.validate.ValidationInfo;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractIncomingPriceListItem extends Entity {

    /**
     * Признак помеченности на удаление элемента
     */
    @DefaultBool(false)
    private boolean deleted = false;

    /**
     * Всегда хранится продукт, указанный в прайс-листе, в ReferenceEntity
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product nativeProduct = null;

    /**
     * Идентификатор тары/фасовки, для которой указана цена.
     */
    @Updatable
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid containerId = null;

    /**
     * Значение цены
     */
    @Updatable
    @DefaultNumber(0)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal costPrice = null;

    /**
     * Допустимое отклонение в процентах между ценой и себестоимостью
     */
    @Updatable
    @DefaultNumber(10)
    private BigDecimal allowablePriceDeviation;

    /**
     * Проверяет позицию прайс-листа.
     */
    public abstract void validateItem(@org.jetbrains.annotations.NotNull final ValidationInfo validationInfo);

    /**
     * Проверяет, используется ли переданый продукт в строке прайслиста.
     *
     * @param product продукт.
     * @return Используется ли продукт.
     */
    public abstract boolean isProductUsed(@org.jetbrains.annotations.NotNull Product product);

    /**
     * Проверяет выбранную цену ее допустимое отклонение, сравнивая ее с себестоимостью.
     *
     * @param price           Проверяемая цена.
     * @param deviationAction Тип проверки.
     * @return Превышает ли текущая цена ее допустимое отклонение от себестоимоси.
     */
    public boolean isDeviatedPrice(@Nullable BigDecimal price, @org.jetbrains.annotations.NotNull AllowableDeviationAction deviationAction) {
        // Цена не задана
        if (price == null)
            return false;

        // Себестоимость задана
        if (!DecimalUtils.isNullOrZero(getCostPrice())) {
            // Допустимое отклонение
            BigDecimal allowableDeviation = getAllowablePriceDeviation();

            // The deviation is the price as a percentage of the cost price, minus 100. For
            // example, a cost of 80 and a price of 100 give 10000 / 80 = 125, minus 100 = 25
            // percent. A price of 70 gives -12.5 percent.
            BigDecimal currentDeviation = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(
                    price.multiply(DecimalUtils.HUNDRED), getCostPrice())
                    .subtract(DecimalUtils.HUNDRED);

            // Проверка в зависимости от режима проверки
            switch (deviationAction) {
                case DISABLE_GREATER:
                    // This mode flags only prices above the cost price. With a tolerance of 10, a
                    // deviation of 25 is flagged but -12.5 is not. A null tolerance never flags.
                    return allowableDeviation != null
                            && (currentDeviation.compareTo(allowableDeviation) > 0);

                case DISABLE:
                case NOTIFY:
                    // These modes compare the absolute deviation, so -12.5 becomes 12.5 and
                    // exceeds a tolerance of 10 in the downward direction as well.
                    return allowableDeviation != null
                            && (currentDeviation.abs().compareTo(allowableDeviation) > 0);

                case NOT_NOTIFY:
                    return false;

                default:
                    // Any enum value added later must be handled in both switches, or the call
                    // throws.
                    throw RestoException.format("Unsupported value of AllowableDeviationAction: %s.", deviationAction);

            }

        } else if (!DecimalUtils.isZero(price)) {
            // Проверка в зависимости от режима проверки
            switch (deviationAction) {
                case DISABLE_GREATER:
                case DISABLE:
                case NOTIFY:
                    // When there is no cost price to compare against, any non-zero price counts as
                    // deviated in every checking mode, whatever the tolerance.
                    return true;

                case NOT_NOTIFY:
                    return false;

                default:
                    throw RestoException.format("Unsupported value of AllowableDeviationAction: %s.", deviationAction);

            }

        } else {
            // The price is zero and the cost price is null or zero, so nothing is flagged.
            return false;
        }
    }

    protected AbstractIncomingPriceListItem() {
        // Each new row gets a fresh Guid. With this constructor the non-null fields stay null
        // until their setters are called.
        super(Guid.next());
    }

    protected AbstractIncomingPriceListItem(@org.jetbrains.annotations.NotNull Product nativeProduct, @org.jetbrains.annotations.NotNull Guid containerId, @org.jetbrains.annotations.NotNull BigDecimal costPrice, BigDecimal allowablePriceDeviation) {
        super(Guid.next());

        this.nativeProduct = nativeProduct;
        this.containerId = containerId;
        this.costPrice = costPrice;
        // The tolerance may be null here, and then isDeviatedPrice never flags a row that has a
        // cost price.
        this.allowablePriceDeviation = allowablePriceDeviation;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(final boolean deleted) {
        // Setting this flag hides the row from the owning list's getItems and its validation, but
        // the row stays in getAllItems.
        this.deleted = deleted;
    }

    @org.jetbrains.annotations.NotNull
    public Product getNativeProduct() {
        return nativeProduct;
    }

    public void setNativeProduct(@org.jetbrains.annotations.NotNull final Product nativeProduct) {
        this.nativeProduct = nativeProduct;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getContainerId() {
        return containerId;
    }

    public void setContainerId(@org.jetbrains.annotations.NotNull final Guid containerId) {
        this.containerId = containerId;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getCostPrice() {
        return costPrice;
    }

    public void setCostPrice(@org.jetbrains.annotations.NotNull final BigDecimal costPrice) {
        this.costPrice = costPrice;
    }

    public BigDecimal getAllowablePriceDeviation() {
        return allowablePriceDeviation;
    }

    public void setAllowablePriceDeviation(BigDecimal allowablePriceDeviation) {
        this.allowablePriceDeviation = allowablePriceDeviation;
    }
}
