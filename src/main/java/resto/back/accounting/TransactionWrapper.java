/*
 * One side (from or to) of an accounting transaction as the DAOs and indexes see it: the part of
 * that side and the opposite parts, the date, the signed amount, sum and VAT sum of the side, and
 * the transaction-wide type, department, conception and cash-flow category. The constants are the
 * key functions, predicate and orderings the transaction indexes and range queries are built on:
 * wrappers are ordered by date, then by transaction id, then from side before to side.
 */
package resto.back.accounting;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.aggregation.GroupField;
import resto.back.accounting.aggregation.GroupKey;
import resto.back.accounting.dao.AccountDepartmentCounteragentKey;
import resto.back.store.Product;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.Guid;
import resto.front.User;
import resto.utils.Pair;

public interface TransactionWrapper {

    Function<TransactionWrapper, Date> FUNCTION_DATE = TransactionWrapper::getDate;
    Function<TransactionWrapper, BigDecimal> FUNCTION_AMOUNT = TransactionWrapper::getAmount;
    Function<TransactionWrapper, BigDecimal> FUNCTION_SUM = TransactionWrapper::getSum;
    Function<TransactionWrapper, BigDecimal> FUNCTION_SUM_NDS = TransactionWrapper::getSumNds;
    Function<TransactionWrapper, Account> FUNCTION_ACCOUNT = TransactionWrapper::getAccount;
    Function<TransactionWrapper, Product> FUNCTION_PRODUCT = TransactionWrapper::getProduct;
    /** Counteragent of this side. */
    Function<TransactionWrapper, User> FUNCTION_USER = TransactionWrapper::getCounteragent;
    /** Counteragent of the opposite side. */
    Function<TransactionWrapper, User> FUNCTION_SECONDARY_USER = tr -> tr.getSecondaryPart().getCounteragent();
    Function<TransactionWrapper, Pair<Account, Product>> FUNCTION_ACCOUNT_PRODUCT =
            tr -> new Pair<>(tr.getAccount(), tr.getProduct());
    Function<TransactionWrapper, Pair<Account, User>> FUNCTION_ACCOUNT_USER =
            tr -> new Pair<>(tr.getAccount(), tr.getCounteragent());
    Function<TransactionWrapper, AccountDepartmentCounteragentKey> FUNCTION_ACCOUNT_DEPARTMENT_COUNTERAGENT =
            tr -> new AccountDepartmentCounteragentKey(tr.getAccount(), tr.getDepartment(), tr.getCounteragent());

    /** Group fields a wrapper can answer by itself, without reading its counterpart. */
    Set<GroupField> OWN_GROUP_FIELDS = Arrays.stream(GroupField.values())
            .filter(field -> !field.isCounterPart())
            .collect(Collectors.toCollection(() -> EnumSet.noneOf(GroupField.class)));
    /** Key over every non-counterpart group field; finer keys are folded with GroupKey.toPartialKey. */
    Function<TransactionWrapper, GroupKey> FUNCTION_PARTIAL_GROUP_KEY = tr -> GroupKey.newPartialKey(OWN_GROUP_FIELDS, tr);

    Predicate<TransactionWrapper> ACCOUNT_IS_STORE_PREDICATE = tr -> tr.getAccount() != null && tr.getAccount().isStore();

    /** Orders wrappers of one date: by transaction id, then the from side before the to side. */
    Comparator<TransactionWrapper> SAME_DATE_TRANSACTION_WRAPPER_COMPARATOR = (tr1, tr2) -> ComparisonChain.start()
            .compare(tr1.getId(), tr2.getId())
            .compareFalseFirst(tr1.isToFlag(), tr2.isToFlag())
            .result();

    /** Orders wrappers by date, and wrappers of one date by SAME_DATE_TRANSACTION_WRAPPER_COMPARATOR. */
    Ordering<TransactionWrapper> TRANSACTION_WRAPPER_ORDERING =
            Ordering.natural().onResultOf(FUNCTION_DATE).compound(SAME_DATE_TRANSACTION_WRAPPER_COMPARATOR);
    Ordering<TransactionWrapper> TRANSACTION_WRAPPER_REVERSE_ORDERING = TRANSACTION_WRAPPER_ORDERING.reverse();
    Comparator<TransactionWrapper> COMPARATOR = TRANSACTION_WRAPPER_ORDERING;

    @NotNull
    Guid getId();

    @NotNull
    AccountingTransaction get();

    /** True for the to side of the transaction. */
    boolean isToFlag();

    @NotNull
    AccountingTransactionPart getTransactionPart();

    @NotNull
    AccountingTransactionPart getSecondaryPart();

    @NotNull
    Collection<TransactionWrapper> getCounterParts();

    @NotNull
    Date getDate();

    @NotNull
    TransactionType getType();

    @NotNull
    AccountingTransactionPartType getPartType();

    @NotNull
    AccountingTransactionPartType getSecondaryPartType();

    @Nullable
    DepartmentEntity getDepartment();

    @Nullable
    CashFlowCategory getCashFlowCategory();

    @Nullable
    Conception getConception();

    @NotNull
    Account getAccount();

    @Nullable
    User getCounteragent();

    @Nullable
    Product getProduct();

    @NotNull
    BigDecimal getAmount();

    @NotNull
    BigDecimal getSum();

    void setSum(@NotNull BigDecimal newSum);

    @NotNull
    BigDecimal getSumNds();

    void setSumNds(@NotNull BigDecimal newSumNds);

    @NotNull
    ProductValue getProductValue();

    boolean isStoreIncome();

    boolean isStoreWriteoff();

    /** Store income, or any other side with a positive amount. */
    boolean isGeneralIncome();

    /** A side that is no store income but brings a positive amount whose cost is computed. */
    boolean isIncomeWithComputedCost();
}
