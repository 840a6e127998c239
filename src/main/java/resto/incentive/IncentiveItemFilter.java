/*
 * Base for named filters applied to a collection of items, given the incentive program, the
 * calculation context and the employee; filter returns nothing, and the name is the toString text.
 */
package resto.incentive;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.front.User;
import resto.incentive.context.CalculationContext;

/**
 * класс для фильтрации позиций, участвующих в получении мотивации
 */
public abstract class IncentiveItemFilter<T> {
    @NotNull
    private String name;

    protected IncentiveItemFilter(@NotNull String name) {
        this.name = name;
    }

    public abstract void filter(Collection<T> payments, IncentiveProgram program, CalculationContext ruleContext, User employee);

    @Override
    public String toString() {
        return name;
    }
}
