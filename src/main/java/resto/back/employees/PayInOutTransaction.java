/*
 * Accounting transaction of a pay-in, pay-out or cash collection: money moves between the
 * correspondent account and the cash registers account. The correspondent account is always the
 * from side; a pay-in has a positive sum and a pay-out or collection a negative one, so the cash
 * registers account grows by pay-ins and shrinks by the others. Without an account of its own, the
 * event's money comes from or goes to the main cash (collections: to the cash in transit).
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.ChartOfAccounts;
import resto.back.accounting.TransactionType;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.ICafeSession;
import resto.front.User;
import resto.front.card.AuthData;

/**
 * Проводка внесения, изъятия или инкассации.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("PIOT")
public class PayInOutTransaction extends CafeSessionTransaction {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PayInOutTransaction() {
    }

    public PayInOutTransaction(@NotNull Date date, @NotNull TransactionType type, @NotNull Account account,
                               @NotNull BigDecimal sum, @Nullable User counteragent, @Nullable User cashier,
                               @Nullable ICafeSession session, @Nullable AuthData auth, @Nullable Guid causeEventId) {
        super(date, type, account, CafeSetup.getCafe().getChartOfAccounts().getCashRegistersAccount(),
                type == TransactionType.PAYIN ? sum.abs() : sum.abs().negate(),
                counteragent, null, cashier, session, auth, causeEventId);
    }

    public PayInOutTransaction(@NotNull PayInOutEvent event) {
        this(event.getDate(), event.getType(), accountOf(event), event.getSum(), event.getCounterAgent(),
                event.getCashier(), event.getSession(), event.getAuth(), event.getId());
        setDepartment(event.getDepartment());
        setComment(event.getComment());
    }

    @NotNull
    private static Account accountOf(@NotNull PayInOutEvent event) {
        if (event.getAccount() != null) {
            return event.getAccount();
        }
        ChartOfAccounts chart = CafeSetup.getCafe().getChartOfAccounts();
        return event.getType() == TransactionType.PAY_COLLECTION ? chart.getCashInTheWay() : chart.getCashAssets();
    }

    /**
     * Who the money came from or went to.
     */
    @Nullable
    public User getCounteragent() {
        return getCounteragentFrom();
    }
}
