/*
 * Parameters of generating test sales for a period: the department sales are made in, how many
 * orders a day and how many dishes an order has.
 */
package resto.replication.importer.generator;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;

public class PeriodSalesGenerationContext {

    @NotNull
    private final DepartmentEntity department;

    private final int salesPerDay;

    private final int dishesPerCheque;

    public PeriodSalesGenerationContext(@NotNull DepartmentEntity department, int salesPerDay, int dishesPerCheque) {
        this.department = department;
        this.salesPerDay = salesPerDay;
        this.dishesPerCheque = dishesPerCheque;
    }

    @NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    public int getSalesPerDay() {
        return salesPerDay;
    }

    public int getDishesPerCheque() {
        return dishesPerCheque;
    }
}
