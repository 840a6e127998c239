/*
 * Holds an immutable grouping key with one nullable slot per GroupField dimension, used as the key
 * of AmountMap results. A slot is null either when that dimension is not grouped or when the
 * grouped value itself is null, and both cases compare equal. Three factories build keys that fill
 * only the slots listed in a GroupField collection. The first reads values from a
 * TransactionWrapper, the second from a query result row through the GroupField projections, and
 * the third projects an existing key down to fewer dimensions. equals and hashCode cover all seven
 * slots, so keys built from different sources with the same groupings and values land in the same
 * map entry.
 */
package resto.back.accounting.aggregation;

import com.google.common.base.MoreObjects;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.hibernate.CriteriaResult;
import resto.front.User;
import resto.utils.Named;

/**
 * Slots line up one-to-one with the GroupField constants; adding a constant needs a new slot here,
 * a constructor argument, a getter and an entry in each factory, equals, hashCode and the string
 * helper.
 */
public class GroupKey {
    @Nullable private final Account account;
    @Nullable private final User counteragent;
    @Nullable private final Product product;
    @Nullable private final Account counterPartAccount;
    @Nullable private final DepartmentEntity department;
    @Nullable private final CashFlowCategory cashFlowCategory;
    @Nullable private final Conception conception;

    public GroupKey(
            @Nullable final Account account,
            @Nullable final User counteragent,
            @Nullable final Product product,
            @Nullable final Account counterPartAccount,
            @Nullable final DepartmentEntity department,
            @Nullable final CashFlowCategory cashFlowCategory,
            @Nullable final Conception conception)
    {
        this.account = account;
        this.counteragent = counteragent;
        this.product = product;
        this.counterPartAccount = counterPartAccount;
        this.department = department;
        this.cashFlowCategory = cashFlowCategory;
        this.conception = conception;
    }

    @NotNull
    public static GroupKey newPartialKey(@NotNull final Collection<GroupField> groupFields, @NotNull final TransactionWrapper tr) {
        // For groupFields {ACCOUNT, DEPARTMENT}, a transaction with account A, product P and
        // department D gives (A, null, null, null, D, null, null); P is dropped because PRODUCT is
        // not grouped.
        return new GroupKey(
                (Account) getValueIfGroupedBy(tr, groupFields, GroupField.ACCOUNT),
                (User) getValueIfGroupedBy(tr, groupFields, GroupField.COUNTERAGENT),
                (Product) getValueIfGroupedBy(tr, groupFields, GroupField.PRODUCT),
                (Account) getValueIfGroupedBy(tr, groupFields, GroupField.COUNTERPART_ACCOUNT),
                (DepartmentEntity) getValueIfGroupedBy(tr, groupFields, GroupField.DEPARTMENT),
                (CashFlowCategory) getValueIfGroupedBy(tr, groupFields, GroupField.CASH_FLOW_CATEGORY),
                (Conception) getValueIfGroupedBy(tr, groupFields, GroupField.CONCEPTION)
        );
    }

    @Nullable
    private static <T> T getValueIfGroupedBy(
            @NotNull final TransactionWrapper tr,
            @NotNull final Collection<GroupField> groupFields,
            @NotNull final GroupField groupField)
    {
        // Dimensions that are not grouped are left null rather than read, so two transactions that
        // differ only in an ungrouped field produce equal keys.
        return groupFields.contains(groupField) ? groupField.<T>getValue(tr) : null;
    }

    @NotNull
    public static GroupKey newPartialKey(
            @NotNull final Collection<GroupField> groupFields,
            @NotNull final AccountingTransactionQueryType atQueryType,
            @NotNull final CriteriaResult result)
    {
        // Used by CustomGroupedTransactionAggregationStrategy on each row; groupFields and
        // atQueryType must be the ones used to build the query, or the projection lookups do not
        // match its columns.
        return new GroupKey(
                (Account) getValueIfGroupedBy(atQueryType, result, groupFields, GroupField.ACCOUNT),
                (User) getValueIfGroupedBy(atQueryType, result, groupFields, GroupField.COUNTERAGENT),
                (Product) getValueIfGroupedBy(atQueryType, result, groupFields, GroupField.PRODUCT),
                (Account) getValueIfGroupedBy(atQueryType, result, groupFields, GroupField.COUNTERPART_ACCOUNT),
                (DepartmentEntity) getValueIfGroupedBy(atQueryType, result, groupFields, GroupField.DEPARTMENT),
                (CashFlowCategory) getValueIfGroupedBy(atQueryType, result, groupFields, GroupField.CASH_FLOW_CATEGORY),
                (Conception) getValueIfGroupedBy(atQueryType, result, groupFields, GroupField.CONCEPTION)
        );
    }

    @Nullable
    private static <T> T getValueIfGroupedBy(
            @NotNull final AccountingTransactionQueryType atQueryType,
            @NotNull final CriteriaResult result,
            @NotNull final Collection<GroupField> groupFields,
            @NotNull final GroupField groupField)
    {
        // A fresh projection is fetched from GroupField for each lookup; the unchecked cast relies
        // on the column holding the dimension's entity type.
        return groupFields.contains(groupField) ? (T) result.get(groupField.getProjection(atQueryType)) : null;
    }

    @NotNull
    public GroupKey toPartialKey(@NotNull final Collection<GroupField> groupFields) {
        // Projects a key onto a subset of dimensions: the key (A, null, P, …) with {ACCOUNT}
        // becomes (A, null, null, …), so keys that differed only in product become equal. Listing
        // a field that was not grouped originally just copies its null.
        return new GroupKey(
                (Account) getValueIfGroupedBy(groupFields, GroupField.ACCOUNT),
                (User) getValueIfGroupedBy(groupFields, GroupField.COUNTERAGENT),
                (Product) getValueIfGroupedBy(groupFields, GroupField.PRODUCT),
                (Account) getValueIfGroupedBy(groupFields, GroupField.COUNTERPART_ACCOUNT),
                (DepartmentEntity) getValueIfGroupedBy(groupFields, GroupField.DEPARTMENT),
                (CashFlowCategory) getValueIfGroupedBy(groupFields, GroupField.CASH_FLOW_CATEGORY),
                (Conception) getValueIfGroupedBy(groupFields, GroupField.CONCEPTION)
        );
    }

    @Nullable
    private <T> T getValueIfGroupedBy(
            @NotNull final Collection<GroupField> groupFields,
            @NotNull final GroupField groupField)
    {
        // Reads through the GroupField extractor rather than the field directly, so the
        // slot-to-field mapping is defined only in GroupField.
        return groupFields.contains(groupField) ? groupField.<T>getValue(this) : null;
    }

    @Nullable
    public Account getAccount() {
        return account;
    }

    @Nullable
    public User getCounteragent() {
        return counteragent;
    }

    @Nullable
    public Product getProduct() {
        return product;
    }

    @Nullable
    public Account getCounterPartAccount() {
        return counterPartAccount;
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Matching on the exact class keeps equals symmetric if GroupKey is ever subclassed.
        if (o == null || getClass() != o.getClass()) return false;
        GroupKey groupKey = (GroupKey) o;
        return Objects.equals(account, groupKey.account)
                && Objects.equals(counteragent, groupKey.counteragent)
                && Objects.equals(product, groupKey.product)
                && Objects.equals(counterPartAccount, groupKey.counterPartAccount)
                && Objects.equals(department, groupKey.department)
                && Objects.equals(cashFlowCategory, groupKey.cashFlowCategory)
                && Objects.equals(conception, groupKey.conception);
    }

    @Override
    public int hashCode() {
        return Objects.hash(account, counteragent, product, counterPartAccount, department, cashFlowCategory, conception);
    }

    private MoreObjects.ToStringHelper newToStringHelper() {
        // Each entity is shown by what Named.FUNCTION_NAME gives for it, not by its own toString;
        // toString keeps every slot, while formatShort drops the null ones.
        return MoreObjects.toStringHelper(this)
                .add("account", Named.FUNCTION_NAME.apply(account))
                .add("counteragent", Named.FUNCTION_NAME.apply(counteragent))
                .add("product", Named.FUNCTION_NAME.apply(product))
                .add("counterPartAccount", Named.FUNCTION_NAME.apply(counterPartAccount))
                .add("department", Named.FUNCTION_NAME.apply(department))
                .add("cashFlowCategory", Named.FUNCTION_NAME.apply(cashFlowCategory))
                .add("conception", Named.FUNCTION_NAME.apply(conception));
    }

    /**
     * Выдает короткое представление ключа. Пропускаются null-значения ключа.
     */
    @NotNull
    public String formatShort() {
        return newToStringHelper().omitNullValues().toString();
    }

    @Override
    public String toString() {
        return newToStringHelper().toString();
    }
}
