/*
 * Abstract base for the exported fields that every price correction on an order shares. fill
 * copies the external id, the percent, the manual and automatic flags and the responsible user. It
 * then derives discountSum from the order sum before discounts. Subclasses call it first and then
 * add their own fields, including discountType.
 */
package resto.transfer.discount;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DataClass;
import resto.front.order.MultiDiscount;
import resto.front.order.OrderIncrease;
import resto.front.order.OrderSumCorrection;
import resto.front.order.discount.Discount;
import resto.transfer.ExportContext;

/**
 * Коррекция стоимости для блюд в чеке.
 * <p/>
 * Используется для следующих видов коррекций:
 * <rt>
 * <li>Скидка
 * <li>Накидка
 * <li>Скидочная карта
 * </rt>
 */
@DataClass
abstract public class ExternalOrderSumCorrection {
    // Признак ручной скидки.
    private boolean isManual;

    // Признак автоматической скидки.
    private boolean isAutomatic;

    // Уникальное имя ответственного сотрудника
    private String responsibleUser;

    // Размер скидки/наценки в %.
    private BigDecimal discountValue;

    // Размер скидки/наценки, вычисленный от суммы заказа.
    private BigDecimal discountSum;

    // Внешний идентификатор скидки/наценки.
    private String discountId;

    /**
     * The base fill never assigns this field; only subclasses set it.
     */
    protected Integer discountType;

    // Input

    /**
     * @param orderSum Sum for order without discounts
     */
    protected ExternalOrderSumCorrection fill(@NotNull OrderSumCorrection correction, @NotNull ExportContext mapping,
                                              @NotNull BigDecimal orderSum) {
        // A MultiDiscount is rejected with a RestoException, so only single corrections are
        // exported.
        if (correction instanceof MultiDiscount) {
            throw RestoException.format("correction instanceof MultiDiscount");
        }

        if (correction.getType() != null) {
            this.discountId = mapping.getExternalKey(correction.getType());
        }

        // The correction's type must be non-null here, because the flag reads below use it without
        // the null check applied to discountId.
        this.discountValue = correction.getPercent();
        this.isAutomatic = correction.getType().isAutomatic();
        this.isManual = correction.getType().isManual();

        // The user is exported as an external key, and only when both the auth data and its user
        // are present.
        if (correction.getAuthData() != null && correction.getAuthData().getUser() != null) {
            this.responsibleUser = mapping.getExternalKey(correction.getAuthData().getUser());
        }

        // когда отдаем коррекцию цены на сумму, то отдаем расчитанное значение
        if (correction instanceof OrderIncrease) {
            // discountSum is the order sum minus the corrected sum. If Discount.apply returns 180
            // for an order sum of 200, discountSum is 20. An increase for which
            // OrderIncrease.apply returns 220 gives -20, so surcharges come out negative.
            discountSum = orderSum.subtract(OrderIncrease.apply(orderSum, correction.getPercent()));
        } else {
            discountSum = orderSum.subtract(Discount.apply(orderSum, correction.getPercent()));
        }
        return this;
    }

    // Accessors

    public boolean isManual() {
        return isManual;
    }

    public void setManual(boolean manual) {
        isManual = manual;
    }

    public boolean isAutomatic() {
        return isAutomatic;
    }

    public void setAutomatic(boolean automatic) {
        isAutomatic = automatic;
    }

    public String getResponsibleUser() {
        return responsibleUser;
    }

    public void setResponsibleUser(String responsibleUser) {
        this.responsibleUser = responsibleUser;
    }

    public BigDecimal getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(BigDecimal discountValue) {
        this.discountValue = discountValue;
    }

    public BigDecimal getDiscountSum() {
        return discountSum;
    }

    public void setDiscountSum(BigDecimal discountSum) {
        this.discountSum = discountSum;
    }

    public String getDiscountId() {
        return discountId;
    }

    public void setDiscountId(String discountId) {
        this.discountId = discountId;
    }

}
