/*
 * Sums a single value field over all matching transactions with no grouping, and returns the total
 * as a BigDecimal in the plain decimal result space.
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
import resto.utils.math.Decimal;

class TotalTransactionAggregationStrategy extends SimpleTransactionAggregationStrategy<Decimal, BigDecimal> {
    
    protected TotalTransactionAggregationStrategy(@NotNull ValueField valueField) {
        // No group fields are passed, so the projection holds only the value column and
        // containsCounterPartProjection always returns false.
        super(valueField);
    }

    @Override
    public DecimalVectorSpace<BigDecimal> getResultGroup() {
        return DecimalVectorSpace.DECIMALS;
    }

    @Override
    protected BigDecimal transformResult(Account account,
                                         User counteragent,
                                         Product product,
                                         DepartmentEntity department,
                                         Decimal amount) {
        // Account, counteragent, product and department are ignored; only the amount is converted.
        return DecimalUtils.toBigDecimal(amount);
    }
}
