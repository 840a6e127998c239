/*
 * Describes one order item for incentive calculation, with its order id inherited from
 * IncentiveBase. CalculationContext groups items by that order id and maps each item back to its
 * order. Calculators read the discounted sum through FUNCTION_DISH_DISCOUNT_SUM to sort items and
 * to cap amounts.
 */
package resto.incentive.context;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.DishDeletionStatus;
import resto.back.sales.IncentiveBase;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;

/**
 * Данные для рассчета мотивации
 */
public interface CalculationItemSaleEvent extends IncentiveBase  {

    /**
     * Функция для получения значения getDishAmount
     */
    Function<CalculationItemSaleEvent, BigDecimal> FUNCTION_DISH_AMOUNT = CalculationItemSaleEvent::getDishAmount;

    /**
     * Функция для получения суммы со скидкой для блюда
     */
    Function<CalculationItemSaleEvent, BigDecimal> FUNCTION_DISH_DISCOUNT_SUM = CalculationItemSaleEvent::getDishDiscountSum;

    /**
     * Функция для получения id позиции заказа
     */
    Function<CalculationItemSaleEvent, Guid> FUNCTION_ID = CalculationItemSaleEvent::getId;

    /**
     * Never null. CalculationContext adds only positive values into an order's total, while the
     * percent calculator subtracts every value, whatever its sign, from the remaining paid budget.
     */
    @NotNull
    BigDecimal getDishDiscountSum();

    @NotNull
    Product getDishInfo();

    @NotNull
    BigDecimal getDishAmount();

    /**
     * Items themselves are keys of the context's item-to-order map, so their equality, not this
     * id, decides which items collide there.
     */
    Guid getId();
    DepartmentEntity getDepartment();

    /**
     * Время печати позиции заказа в кухню/бар
     *
     */
    Date getPrintTime();

    /**
     * Удалена ли позиция заказа с ее списанием, с простым удалением или нет
     */
    @NotNull
    DishDeletionStatus getDeletedWithWriteoff();

    /**
     * @return id зального плана, на котором находится столик, с которого была добавлена дишка
     */
    Guid getRestaurantSectionId();

    /**
     * Если авторизация позиции учтена, то здесь будет id официанта
     */
    @Nullable
    Guid getWaiterId();


    /**
     * Сопоставляет позиции заказа с блюдом в концепции, в рамках которых заказ был создан.
     * Null, если заказ не был создан в рамках концепции или концепция была удалена
     */
    @Nullable
    Guid getConceptionId();

    /**
     * Точка приготовления (цех), в которой должна готовиться данная дишка
     *
     * @return id точки приготовления
     */
    Guid getCookingPlaceTypeId();
}
