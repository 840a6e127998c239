/*
 * Views one side of an accounting transaction, chosen by toFlag, through the TransactionWrapper
 * interface. Subclasses supply the underlying transaction through get(), this side's part through
 * getTransactionPart(), and the opposite parts, date, sum and sum with VAT. Transaction-wide data
 * such as type, department, conception and cash-flow category come from get(). Account, product,
 * counteragent and amount come from the part. The part type is looked up from the transaction type
 * using toFlag, so the "to" and "from" wrappers of the same transaction report opposite part
 * types. The amount sign also depends on the side, and the income checks are built on that signed
 * amount.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.front.User;
import resto.utils.DateUtils;

public abstract class AbstractTransactionWrapper implements TransactionWrapper {
    protected final boolean toFlag;

    protected AbstractTransactionWrapper(boolean toFlag) {
        this.toFlag = toFlag;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces text like: timestamp, type, "Cash" counteragent: "X" product: "Y" amount: 5
        // ("Store"), then sum: 10.
        sb.append(DateUtils.TIMESTAMP_FORMAT.format(getDate())).append(' ').append(getType()).append(' ');
        writePart(sb, getTransactionPart());
        sb.append(" (");
        // An explicit iterator is used so that ", " goes only between counterparts. No
        // counterparts gives "()".
        for (Iterator<TransactionWrapper> iterator = getCounterParts().iterator(); iterator.hasNext(); ) {
            TransactionWrapper transactionWrapper = iterator.next();
            writePart(sb, transactionWrapper.getTransactionPart());
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append(')');
        sb.append(" sum: ").append(getSum());
        return sb.toString();
    }

    /**
     * The account name is quoted, and "<null>" is printed for a missing account. The counteragent
     * and product are added only when present.
     */
    private static void writePart(StringBuilder sb, AccountingTransactionPart part) {
        Account account = part.getAccount();
        Product product = part.getProduct();
        User counterAgent = part.getCounteragent();
        BigDecimal amount = part.getAmount();

        sb.append(account != null ? "\"" + account.getName() + "\"" : "<null>");
        if (counterAgent != null) {
            sb.append(" counteragent: \"").append(counterAgent.getName()).append('"');
        }
        if (product != null) {
            sb.append(" product: \"").append(product.getName()).append('"');
        }
        // The amount is printed when there is a product, even if it is zero, or when it is
        // non-zero without a product. The part amount must not be null, or signum throws.
        if (product != null || amount.signum() != 0) {
            sb.append(" amount: ").append(amount);
        }
    }

    @Override
    public boolean isToFlag() {
        return toFlag;
    }

    @NotNull
    @Override
    public TransactionType getType() {
        TransactionType type = get().getType();
        return type;
    }

    @Nullable
    @Override
    public DepartmentEntity getDepartment() {
        return get().getDepartment();
    }

    @Nullable
    @Override
    public CashFlowCategory getCashFlowCategory() {
        return get().getCashFlowCategory();
    }

    @Nullable
    @Override
    public Conception getConception() {
        return get().getConception();
    }

    @NotNull
    @Override
    public AccountingTransactionPartType getPartType() {
        // toFlag selects this side's part type. getSecondaryPartType asks for the opposite side
        // with !toFlag.
        AccountingTransactionPartType partType = getType().getPartType(toFlag);
        return partType;
    }

    @NotNull
    @Override
    public AccountingTransactionPartType getSecondaryPartType() {
        AccountingTransactionPartType partType = getType().getPartType(!toFlag);
        return partType;
    }

    @Override
    public boolean isGeneralIncome() {
        // True for a store income part, or for any other part whose signed amount is positive.
        return isStoreIncome() || isIncomeWithComputedCost();
    }

    @Override
    public boolean isIncomeWithComputedCost() {
        // Uses the sign-adjusted amount. For example, a non-store-income part with amount 5 gives
        // true on the "to" side and false on the "from" side, where getAmount returns -5. Zero is
        // always false.
        return !isStoreIncome() && getAmount().signum() > 0;
    }

    @Nullable
    @Override
    public Product getProduct() {
        return getTransactionPart().getProduct();
    }

    @NotNull
    @Override
    public BigDecimal getAmount() {
        BigDecimal amount = getTransactionPart().getAmount();
        // for the "from" side the sign of the part amount is inverted
        BigDecimal result = toFlag ? amount : amount.negate();
        return result;
    }

    @NotNull
    @Override
    public ProductValue getProductValue() {
        // The amount here is the signed value from getAmount. Sum and sum with VAT come from the
        // subclass.
        return new ProductValue(getSum(), getAmount(), getSumNds());
    }

    @Override
    public boolean isStoreIncome() {
        return getPartType().isStoreIncome();
    }

    @Override
    public boolean isStoreWriteoff() {
        return getPartType().isStoreWriteoff();
    }

    @NotNull
    @Override
    public Account getAccount() {
        return getTransactionPart().getAccount();
    }

    @Override
    public User getCounteragent() {
        return getTransactionPart().getCounteragent();
    }

}
