/*
 * Manual transaction entered by a user in an account register: a sum moved between two accounts,
 * each with an optional counteragent, with the user's number and comment.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.front.User;

/**
 * Rows are marked with the discriminator value CustAT in the single table that JPA's default
 * inheritance strategy uses.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("CustAT")
public class CustomAccountingTransaction extends AccountingTransaction {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CustomAccountingTransaction() {
    }

    /**
     * The number, both counteragents and the comment may be null; the date, the accounts and the
     * sum are passed on as given.
     */
    public CustomAccountingTransaction(@Nullable String number,
                                       Date date,
                                       Account accountFrom,
                                       Account accountTo,
                                       @Nullable User counteragentFrom,
                                       @Nullable User counteragentTo,
                                       BigDecimal sum,
                                       @Nullable String comment) {
        // Each side is one AccountingTransactionPart that pairs an account with its counteragent.
        // For example, accountFrom could be cashAssets with no counteragent and accountTo
        // suppliersAccount with a supplier. The settings get type CUSTOM, then the number and
        // comment through the chained num and comment calls, before the base constructor receives
        // them.
        super(new TransactionSettings(date,
                TransactionType.CUSTOM,
                new AccountingTransactionPart(accountFrom, counteragentFrom),
                new AccountingTransactionPart(accountTo, counteragentTo),
                sum)
                .num(number)
                .comment(comment));
    }
}
