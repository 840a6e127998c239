/*
 * Describes one order for incentive calculation. CalculationContext keys orders by the inherited
 * getOrderId, while getId is the value it formats for the test-exception check.
 */
package resto.incentive.context;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.IncentiveBase;
import resto.db.Guid;

/**
 *
 * Данные для расчёта мотивации.
 *
 */
public interface CalculationOrderPaymentEvent extends IncentiveBase {

    /**
     * Сторнирован ли заказ
     */
    boolean isStorned();

    Date getCloseTime();
    boolean isDelivery();

    Date getOpenTime();

    /**
     * Возвращает, если авторизован по заказу, то id официанта, если нет
     * то возвращается id пользователя, открывшего заказ (который не обязательно официант)
     */
    @Nullable
    Guid getWaiterId();

    /**
     * Возвращает id заказа.
     *
     * @return id заказа
     */
    @NotNull
    Guid getId();
}
