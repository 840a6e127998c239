/*
 * How the rows of an accounting transaction query are aggregated into one result: which
 * projection the query selects for a given query type, and the vector space the per-row results
 * are added in. The constants are the strategies the balance queries use: totals of the sum or the
 * amount, and sums, amounts or product values grouped by account, store, product, counteragent,
 * department or their combinations.
 */
package resto.back.accounting.aggregation;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.dao.AccountDepartmentCounteragentKey;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.reports.AccountCounteragentPair;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.db.hibernate.TypedProjection;
import resto.front.User;
import resto.utils.DecimalVectorSpace;
import resto.utils.collect.AmountMap;
import resto.utils.math.AmountMapVectorSpace;

/**
 * Folds the rows of an accounting transaction query into one result. Each strategy supplies the
 * projection for a query type, the vector space in which per-row results are added, and whether
 * counterpart sides are read. The constants pair a value field (sum, amount or product value) with
 * group fields. The grouped ones turn each row's account, counteragent, product and department
 * into a key through getKey, and the private factories let the sum and amount variants share one
 * key rule.
 */
public interface TransactionAggregationStrategy<TResult> {

    /**
     * Adds the sum field of every row into one BigDecimal, with no grouping; AMOUNT_TOTAL below
     * does the same for the amount field.
     */
    TransactionAggregationStrategy<BigDecimal> SUM_TOTAL = new TotalTransactionAggregationStrategy(ValueField.SUM);

    TransactionAggregationStrategy<BigDecimal> AMOUNT_TOTAL = new TotalTransactionAggregationStrategy(ValueField.AMOUNT);

    TransactionAggregationStrategy<AmountMap<Account, BigDecimal>> SUM_BY_ACCOUNT =
            new GroupedTransactionAggregationStrategy<Account>(ValueField.SUM, GroupField.ACCOUNT) {
                @Override
                protected Account getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                    // Returns the row's account unchanged, null included.
                    return account;
                }
            };

    TransactionAggregationStrategy<AmountMap<User, BigDecimal>> SUM_BY_USER =
            new GroupedTransactionAggregationStrategy<User>(ValueField.SUM, GroupField.COUNTERAGENT) {
                @Override
                protected User getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                    return counteragent;
                }
            };

    TransactionAggregationStrategy<AmountMap<AccountCounteragentPair, BigDecimal>> SUM_BY_ACCOUNT_USER =
            new GroupedTransactionAggregationStrategy<AccountCounteragentPair>(ValueField.SUM, GroupField.ACCOUNT, GroupField.COUNTERAGENT) {
                @Override
                protected AccountCounteragentPair getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                    // Only a missing account yields a null key; a null counteragent still forms a
                    // pair, for example (account, null).
                    return account != null ? new AccountCounteragentPair(account, counteragent) : null;
                }
            };

    TransactionAggregationStrategy<AmountMap<AccountDepartmentCounteragentKey, BigDecimal>> SUM_BY_DEPARTMENT_ACCOUNT_USER =
            new GroupedTransactionAggregationStrategy<AccountDepartmentCounteragentKey>(ValueField.SUM,
                    GroupField.ACCOUNT, GroupField.DEPARTMENT, GroupField.COUNTERAGENT) {
                @Override
                protected AccountDepartmentCounteragentKey getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                    // The key takes its parts in account, department, counteragent order, unlike
                    // the getKey parameters; department and counteragent may be null inside it.
                    return account != null ? new AccountDepartmentCounteragentKey(account, department, counteragent) : null;
                }
            };

    TransactionAggregationStrategy<AmountMap<Store, BigDecimal>> SUM_BY_STORE = byStore(ValueField.SUM);

    TransactionAggregationStrategy<AmountMap<Store, BigDecimal>> AMOUNT_BY_STORE = byStore(ValueField.AMOUNT);

    TransactionAggregationStrategy<AmountMap<Product, BigDecimal>> SUM_BY_PRODUCT = byProduct(ValueField.SUM);

    TransactionAggregationStrategy<AmountMap<Product, BigDecimal>> AMOUNT_BY_PRODUCT = byProduct(ValueField.AMOUNT);

    TransactionAggregationStrategy<AmountMap<StoreProductPair, BigDecimal>> SUM_BY_STORE_PRODUCT = byStoreProduct(ValueField.SUM);

    TransactionAggregationStrategy<AmountMap<StoreProductPair, BigDecimal>> AMOUNT_BY_STORE_PRODUCT = byStoreProduct(ValueField.AMOUNT);

    /**
     * Its results are ProductValue rather than BigDecimal, so it builds the per-row map itself
     * instead of a getKey rule. The account and product group fields supply the store and product
     * of each row.
     */
    TransactionAggregationStrategy<AmountMap<StoreProductPair, ProductValue>> PRODUCT_VALUE_BY_STORE_PRODUCT =
            new SimpleTransactionAggregationStrategy<ProductValue, AmountMap<StoreProductPair, ProductValue>>(
                    ValueField.PRODUCT_VALUE, GroupField.ACCOUNT, GroupField.PRODUCT) {
                @Override
                public DecimalVectorSpace<AmountMap<StoreProductPair, ProductValue>> getResultGroup() {
                    // Each call returns a new space wrapping ProductValue.VECTOR_SPACE, so map
                    // values are combined as product values.
                    return new AmountMapVectorSpace<>(ProductValue.VECTOR_SPACE);
                }

                @Override
                protected AmountMap<StoreProductPair, ProductValue> transformResult(Account account, User counteragent, Product product,
                                                                                   DepartmentEntity department, ProductValue amount) {
                    AmountMap<StoreProductPair, ProductValue> result = AmountMap.newInstance(ProductValue.VECTOR_SPACE);
                    StoreProductPair key = toStoreProductPair(account, product);
                    // A row whose account is not a store, whose product is missing or whose value
                    // is null contributes an empty map.
                    if (key != null && amount != null) {
                        result.add(key, amount);
                    }
                    return result;
                }
            };

    /**
     * The vector space the results of single rows are added in.
     */
    DecimalVectorSpace<TResult> getResultGroup();

    /**
     * Projection that selects the result of one row of a query of the given type.
     */
    @Nullable
    TypedProjection<TResult> getProjection(AccountingTransactionQueryType atQueryType);

    /**
     * Whether the projection reads the counterpart side of the transactions, which precomputed
     * sums do not keep.
     */
    boolean containsCounterPartProjection();

    /**
     * Groups by the account field but keeps only accounts that are stores; any other account gives
     * a null key.
     */
    private static TransactionAggregationStrategy<AmountMap<Store, BigDecimal>> byStore(ValueField valueField) {
        return new GroupedTransactionAggregationStrategy<Store>(valueField, GroupField.ACCOUNT) {
            @Override
            protected Store getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                return account instanceof Store ? (Store) account : null;
            }
        };
    }

    /**
     * Keys by product alone, across all accounts; the value field passed in decides whether sums
     * or amounts are grouped.
     */
    private static TransactionAggregationStrategy<AmountMap<Product, BigDecimal>> byProduct(ValueField valueField) {
        return new GroupedTransactionAggregationStrategy<Product>(valueField, GroupField.PRODUCT) {
            @Override
            protected Product getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                return product;
            }
        };
    }

    private static TransactionAggregationStrategy<AmountMap<StoreProductPair, BigDecimal>> byStoreProduct(ValueField valueField) {
        return new GroupedTransactionAggregationStrategy<StoreProductPair>(valueField, GroupField.ACCOUNT, GroupField.PRODUCT) {
            @Override
            protected StoreProductPair getKey(Account account, User counteragent, Product product, DepartmentEntity department) {
                // Uses the same helper as PRODUCT_VALUE_BY_STORE_PRODUCT, so the BigDecimal and
                // product-value strategies build their store-product keys by one rule.
                return toStoreProductPair(account, product);
            }
        };
    }

    /**
     * Null unless the account is a store and the product is known.
     */
    @Nullable
    private static StoreProductPair toStoreProductPair(@Nullable Account account, @Nullable Product product) {
        return account instanceof Store && product != null ? new StoreProductPair((Store) account, product) : null;
    }
}
