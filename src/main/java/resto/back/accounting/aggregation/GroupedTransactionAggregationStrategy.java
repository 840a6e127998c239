/*
 * Builds an abstract base for strategies whose result maps a key to a BigDecimal sum. The key is
 * computed from each row's account, counteragent, product and department by the subclass's getKey.
 * SimpleTransactionAggregationStrategy supplies each row to transformResult, which turns it into a
 * single-entry AmountMap. A null key means that row adds nothing. getResultGroup gives the
 * AmountMapVectorSpace these maps belong to.
 */
package resto.back.accounting.aggregation;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.front.User;
import resto.utils.DecimalUtils;
import resto.utils.DecimalVectorSpace;
import resto.utils.collect.AmountMap;
import resto.utils.math.AmountMapVectorSpace;
import resto.utils.math.Decimal;

/**
 * Создает Map, в котором значения группируются по полученным из конкретной стратегии ключам.
 *
 * @param <TKey> тип ключа
 */
abstract class GroupedTransactionAggregationStrategy<TKey>
        extends SimpleTransactionAggregationStrategy<Decimal, AmountMap<TKey, BigDecimal>>
{
    protected GroupedTransactionAggregationStrategy(@NotNull final ValueField valueField, GroupField... groupFields) {
        super(valueField, groupFields);
    }

    @Override
    public DecimalVectorSpace<AmountMap<TKey, BigDecimal>> getResultGroup() {
        // The raw cast is needed because createInstance is not typed by TKey; unlike the custom
        // strategy, no value result group is passed in.
        return (DecimalVectorSpace) AmountMapVectorSpace.createInstance();
    }

    @Override
    protected AmountMap<TKey, BigDecimal> transformResult(
            final Account account,
            final User counteragent,
            final Product product,
            final DepartmentEntity department,
            final Decimal amount)
    {
        final TKey key = getKey(account, counteragent, product, department);
        // A subclass can return null to drop a row; it yields an empty map instead of an entry
        // under a null key.
        if (key == null)
            return AmountMap.empty();

        // amount goes through DecimalUtils.guardNulls before it is converted to BigDecimal; for
        // example, getKey returning department D with amount 10 gives {D: 10}.
        return AmountMap.singleton(key, DecimalUtils.toBigDecimal(DecimalUtils.guardNulls(amount)));
    }

    /**
     * The returned key must have proper equals and hashCode, since it becomes the key of the
     * AmountMap.
     */
    protected abstract TKey getKey(final Account account, final User counteragent, final Product product, final DepartmentEntity department);
}
