/*
 * Persistent event carrying the essentials of an accounting transaction: its source and target
 * parts, its type and its sum, with department membership through DepartmentableEntity. Both parts
 * are embedded, and the type is stored through a custom Hibernate type mapping in a column of at
 * most 20 characters.
 */
package resto.back.store.recompute.service.slidingavg;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionType;
import resto.chain.corporation.DepartmentableEntity;
import resto.event.RestoEvent;

public class AccountingTransactionEssentials extends RestoEvent implements DepartmentableEntity {
    @Embedded
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AccountingTransactionPart from;

    @Embedded
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AccountingTransactionPart to;

    /**
     * Unlike the other fields, sum has no not-null constraint and can be replaced through setSum.
     */
    protected BigDecimal sum;

    @Type(type = "resto.back.accounting.TransactionTypeMapping")
    @Column(length = 20)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private TransactionType type;

    /**
     * Always 0, since this class declares no items.
     */
    public int getItemsCount() {
        return 0;
    }

    /**
     * Any partType other than TO, including null, returns the source part.
     */
    public AccountingTransactionPart getPart(AccountingTransaction.PartType partType) {
        return partType == AccountingTransaction.PartType.TO ? to : from;
    }

    @org.jetbrains.annotations.NotNull
    public TransactionType getType() {
        return type;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    @Override
    public String toStringOverride() {
        return String.format("AccountingTransactionEssentials{%s, %s, type=%s, sum=%s, from=%s, to=%s}",
                getId(), getDate(), type, sum, from, to
        );
    }
}
