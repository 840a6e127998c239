/*
 * Describes a delivery order for incentive calculation: its order, courier, delivery operator,
 * status and actual time. CalculationContext indexes deliveries by getOrderId, and a repeated
 * order id makes building the context fail.
 */
package resto.incentive.context;

import com.google.common.base.Function;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.front.delivery.DeliveryStatus;

/**
 * Данные для рассчета мотивации
 */
public interface CalculationDelivery {

    /**
     * Функция для получения id заказа доставки
     */
    Function<CalculationDelivery, Guid> FUNCTION_ORDER_ID = CalculationDelivery::getOrderId;

    @Nullable
    Guid getOrderId();

    @Nullable
    Guid getCourierId();

    @Nullable
    Guid getDeliveryOperatorId();

    @NotNull
    DeliveryStatus getStatus();

    @Nullable
    Date getActualTime();
}
