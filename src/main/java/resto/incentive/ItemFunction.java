/*
 * A value of an item counted by an incentive program (a sold dish or an order), computed within
 * the calculation context the item belongs to.
 */
package resto.incentive;

import resto.incentive.context.CalculationContext;

@FunctionalInterface
public interface ItemFunction<T, R> {

    R apply(T item, CalculationContext context);
}
