/*
 * Lists the transaction values that can be aggregated. Each one is bound to the vector space its
 * totals live in, a way to read the value from one wrapped transaction, a way to get its running
 * total from an indexed view, a query projection that sums it, and a conversion for values read
 * back from a query. The generic getters cast these stored functions to whatever type the caller
 * asks for, so the caller must request the type that matches the field's vector space, such as
 * BigDecimal for fields in DecimalVectorSpace.DECIMALS.
 */
package resto.back.accounting.aggregation;

import java.util.Date;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionIndexedView;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.store.recompute.ProductValue;
import resto.back.store.recompute.ProductValueProjection;
import resto.db.hibernate.TypedProjection;
import resto.utils.DecimalUtils;
import resto.utils.DecimalVectorSpace;
import resto.utils.math.Decimal;

public enum ValueField {

    SUM(
            DecimalVectorSpace.DECIMALS,
            TransactionWrapper::getSum,
            TransactionIndexedView::getTotalSum,
            atQueryType -> AccountingTransaction.SUM.typedSum(), 
            v -> DecimalUtils.toBigDecimal((Decimal) v)
    ),

    SUM_NDS(
            DecimalVectorSpace.DECIMALS,
            TransactionWrapper::getSumNds,
            TransactionIndexedView::getTotalSumNds,
            atQueryType -> AccountingTransaction.SUM_NDS.typedSum(),
            v -> v instanceof Decimal ? DecimalUtils.toBigDecimal((Decimal) v) : v
    ),

    AMOUNT(
            DecimalVectorSpace.DECIMALS,
            TransactionWrapper::getAmount,
            TransactionIndexedView::getTotalAmount,
            atQueryType -> atQueryType.getPartProperties().getAmount().typedSum(),
            v -> DecimalUtils.toBigDecimal((Decimal) v)
    ),

    PRODUCT_VALUE(
            ProductValue.VECTOR_SPACE,
            TransactionWrapper::getProductValue,
            TransactionIndexedView::getTotalValue,
            ProductValueProjection::new,
            v -> v
    );
    
    
    @NotNull
    private DecimalVectorSpace<?> decimalVectorSpace;
    @NotNull
    private Function<TransactionWrapper, ?> valueFunction;
    @NotNull 
    private TotalFunction<GroupKey, ?> totalFunction;
    @NotNull
    private Function<AccountingTransactionQueryType, TypedProjection<?>> projectionFunction;
    @NotNull
    private Function<?, ?> readFunction;

    ValueField(@NotNull DecimalVectorSpace<?> decimalVectorSpace,
               @NotNull Function<TransactionWrapper, ?> valueFunction,
               @NotNull TotalFunction<GroupKey, ?> totalFunction,
               @NotNull Function<AccountingTransactionQueryType, TypedProjection<?>> projectionFunction,
               @NotNull
               Function<?, ?> readFunction) {
        this.decimalVectorSpace = decimalVectorSpace;
        this.valueFunction = valueFunction;
        this.totalFunction = totalFunction;
        this.projectionFunction = projectionFunction;
        this.readFunction = readFunction;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public <T> DecimalVectorSpace<T> getResultGroup() {
        return (DecimalVectorSpace<T>)decimalVectorSpace;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public <T> T getValue(@NotNull TransactionWrapper tr) {
        // This is an unchecked cast, so a wrong T is not caught here and fails only later, with a
        // ClassCastException where the caller uses the value as T.
        return (T)valueFunction.apply(tr);
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public <T> T getTotalValue(@NotNull TransactionIndexedView view, @NotNull GroupKey indexKey, @NotNull Date dateAt) {
        return (T)totalFunction.getTotal(view, indexKey, dateAt);
    }

    @NotNull 
    @SuppressWarnings("unchecked")
    public <T> TypedProjection<T> getProjection(@NotNull AccountingTransactionQueryType atQueryType) {
        return (TypedProjection<T>)projectionFunction.apply(atQueryType);
    }

    @SuppressWarnings("unchecked")
    @NotNull
    <T> T readValue(@NotNull Object value) {
        // readFunction is stored with wildcard types, so it is cast here to accept any Object; a
        // value of the wrong runtime type fails inside the function, for example when SUM casts it
        // to Decimal.
        return ((Function<Object, T>) readFunction).apply(value);
    }

    private interface TotalFunction<THashKey, TValue> {

        TValue getTotal(@NotNull TransactionIndexedView view, @NotNull THashKey indexKey, @NotNull Date dateAt);
    }
}
