/*
 * Lists the dimensions a transaction can be grouped or filtered by, and binds each to four things:
 * its entity class, a counterpart flag, a reader for its slot in a GroupKey and a reader for a
 * TransactionWrapper. Each also gets a function that picks the persisted Property for a given
 * query type. GroupKey uses the two readers and getProjection to fill its slots, and the
 * aggregation strategies use getProjection and isIn to build queries. The Property function is the
 * one place the query type matters: ACCOUNT, COUNTERAGENT and PRODUCT read it from the part
 * properties, and COUNTERPART_ACCOUNT from the counterpart properties. The last three ignore the
 * query type and always use fixed AccountingTransaction properties.
 */
package resto.back.accounting.aggregation;

import java.util.Collection;
import java.util.function.Function;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.PersistedEntity;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.db.hibernate.TypedProjection;
import resto.front.User;

public enum GroupField {
    ACCOUNT(
            Account.class,
            false,
            GroupKey::getAccount,
            TransactionWrapper::getAccount,
            toFlag -> toFlag.getPartProperties().getAccount()
    ),
    COUNTERAGENT(
            User.class,
            false,
            GroupKey::getCounteragent,
            TransactionWrapper::getCounteragent,
            toFlag -> toFlag.getPartProperties().getCounteragent()
    ),
    PRODUCT(
            Product.class,
            false,
            GroupKey::getProduct,
            TransactionWrapper::getProduct,
            toFlag -> toFlag.getPartProperties().getProduct()
    ),
    /**
     * Read from the wrapper's secondary part rather than from the wrapper itself, matching the
     * counterpart properties used in queries.
     */
    COUNTERPART_ACCOUNT(
            Account.class,
            true,
            GroupKey::getCounterPartAccount,
            tr -> tr.getSecondaryPart().getAccount(),
            toFlag -> toFlag.getCounterPartProperties().getAccount()
    ),
    DEPARTMENT(
            DepartmentEntity.class,
            false,
            GroupKey::getDepartment,
            TransactionWrapper::getDepartment,
            toFlag -> AccountingTransaction.DEPARTMENT
    ),
    CASH_FLOW_CATEGORY(
            CashFlowCategory.class,
            false,
            GroupKey::getCashFlowCategory,
            TransactionWrapper::getCashFlowCategory,
            toFlag -> AccountingTransaction.CASH_FLOW_CATEGORY
    ),
    CONCEPTION(
            Conception.class,
            false,
            GroupKey::getConception,
            TransactionWrapper::getConception,
            toFlag -> AccountingTransaction.CONCEPTION
    );

    @NotNull
    private final Class<? extends PersistedEntity> dataType;

    /**
     * True only for COUNTERPART_ACCOUNT; strategies use it to tell whether a query needs the
     * counterpart side.
     */
    private final boolean counterPart;

    @NotNull
    private final Function<GroupKey, ? extends PersistedEntity> groupKeyValueExtractor;

    @NotNull
    private final Function<TransactionWrapper, ? extends PersistedEntity> transactionWrapperValueExtractor;

    /**
     * Stored with a wildcard element type so that all constants fit one field, although each
     * constant's function returns a Property of its own entity type.
     */
    @NotNull
    private final Function<AccountingTransactionQueryType, Property<? extends PersistedEntity>>
            transactionPropertyFunction;

    <T extends PersistedEntity> GroupField(
            @NotNull final Class<T> dataType,
            final boolean counterPart,
            @NotNull final Function<GroupKey, T> groupKeyValueExtractor,
            @NotNull final Function<TransactionWrapper, T> transactionWrapperValueExtractor,
            @NotNull final Function<AccountingTransactionQueryType, Property<T>> transactionPropertyFunction)
    {
        this.dataType = dataType;
        this.counterPart = counterPart;
        this.groupKeyValueExtractor = groupKeyValueExtractor;
        this.transactionWrapperValueExtractor = transactionWrapperValueExtractor;
        // Java generics are invariant, so Function<…, Property<T>> cannot be assigned to the
        // wildcard type directly; the cast through Object widens it, and the constructor's type
        // parameter T has already tied all four arguments to one entity type.
        this.transactionPropertyFunction = (Function<AccountingTransactionQueryType, Property<? extends PersistedEntity>>) (Object) transactionPropertyFunction;
    }

    @NotNull
    public Class<? extends PersistedEntity> getDataType() {
        return dataType;
    }

    public boolean isCounterPart() {
        return counterPart;
    }

    @NotNull
    public <T> Criterion isIn(@NotNull final AccountingTransactionQueryType atQueryType, @NotNull final Collection<T> filterValues) {
        // The Property is chosen per query type, so the same filter field maps to different
        // columns for part and counterpart queries; the element type T is not tied to dataType by
        // the signature.
        final PropertyValuesAllowedRaw property = PropertyValuesAllowedRaw.ofLegacy(transactionPropertyFunction.apply(atQueryType));
        return property.isIn(filterValues);
    }

    @NotNull
    public <T> TypedProjection<T> getProjection(@NotNull final AccountingTransactionQueryType atQueryType) {
        // GroupKey reads row values back with a projection from this same method, so building the
        // query and reading the row must use the same atQueryType.
        final TypedProjection projection = transactionPropertyFunction.apply(atQueryType).typedGroupValue();
        return projection;
    }

    @Nullable
    public <T> T getValue(@NotNull final TransactionWrapper tr) {
        // The cast to the caller's T is unchecked; a mismatch with dataType surfaces as
        // ClassCastException where the caller uses the value.
        return (T) transactionWrapperValueExtractor.apply(tr);
    }

    @Nullable
    public <T> T getValue(@NotNull final GroupKey groupKey) {
        return (T) groupKeyValueExtractor.apply(groupKey);
    }
}
