/*
 * Carries one result row of ConsolidatedOrderService.selectIntegratedOrders: the business day, the
 * order blank, the supplying department and the ConsolidatedOrderStatus computed for that group.
 */
package resto.chain.production;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.DateUtils;

/** Интегрированный заказ продукции за бизнес-день по бланку для подразделения-исполнителя */
@DataClass
public class IntegratedProductionOrder {
    private Date date;
    @Nullable // null - без указания конкретного бланка
    private Guid orderBlankId;
    private DepartmentEntity departmentTo;
    private ConsolidatedOrderStatus status;

    /**
     * Leaves every field null; only the public constructor sets them.
     */
    protected IntegratedProductionOrder() {
    }

    public IntegratedProductionOrder(@NotNull Date date, @Nullable Guid orderBlankId,
                                     @NotNull DepartmentEntity departmentTo, @NotNull ConsolidatedOrderStatus status) {
        // The date is passed through DateUtils.copyDate rather than stored directly, but the
        // getter returns the stored instance itself.
        this.date = DateUtils.copyDate(date);
        this.orderBlankId = orderBlankId;
        this.departmentTo = departmentTo;
        this.status = status;
    }

    public Date getDate() {
        return date;
    }

    @Nullable
    public Guid getOrderBlankId() {
        return orderBlankId;
    }

    public DepartmentEntity getDepartmentTo() {
        return departmentTo;
    }

    public ConsolidatedOrderStatus getStatus() {
        return status;
    }
}
