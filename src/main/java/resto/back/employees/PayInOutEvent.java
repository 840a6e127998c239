/*
 * Event of a pay-in, pay-out or cash collection made at a cash register during a cash session:
 * the transaction type, the sum, the cashier, the cash register, the counteragent the money came
 * from or went to, and the correspondent account. The matching accounting transaction is a
 * PayInOutTransaction built from this event.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.sales.CloseSessionEvent;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.devices.CashRegister;
import resto.devices.Terminal;
import resto.event.UserActionEvent;
import resto.event.UserActionEventType;
import resto.front.ICafeSession;
import resto.front.User;
import resto.utils.Exceptions;

/**
 * Событие внесения, изъятия или инкассации.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("PIOE")
public class PayInOutEvent extends UserActionEvent {

    /**
     * PAYIN, PAYOUT or PAY_COLLECTION.
     */
    @Type(type = "resto.back.accounting.TransactionTypeMapping")
    @Column(length = 20)
    private TransactionType type;

    /**
     * Always positive; the type gives the direction.
     */
    private BigDecimal sum;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User cashier;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private CashRegister cashRegister;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private User counterAgent;

    /**
     * Account the money comes from (pay-in) or goes to (pay-out, collection); null for the default
     * account of the type.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Account account;

    // for hibernate
    protected PayInOutEvent() {
    }

    public PayInOutEvent(@NotNull Date date, @NotNull TransactionType type, @NotNull BigDecimal sum,
                         @Nullable User cashier, @Nullable Terminal terminal, @Nullable ICafeSession session,
                         @Nullable CashRegister cashRegister, @Nullable User counterAgent,
                         @Nullable Account account, @Nullable String comment) {
        super(date, toEventType(type), cashier, terminal, session);
        this.type = type;
        this.sum = sum.abs();
        this.cashier = cashier;
        this.cashRegister = cashRegister;
        this.counterAgent = counterAgent;
        this.account = account;
        if (comment != null) {
            setComment(comment);
        }
    }

    /**
     * An event of an imported session: made by the session's user on its terminal, in the
     * session's department, with the default account.
     */
    public PayInOutEvent(@NotNull Guid id, @NotNull Date date, @NotNull CloseSessionEvent sessionEvent,
                         @NotNull TransactionType type, @NotNull BigDecimal sum) {
        this(date, type, sum, sessionEvent.getUser(), sessionEvent.getTerminal(), sessionEvent.getSession(),
                null, null, null, null);
        setId(id);
        setDepartment(sessionEvent.getDepartment());
    }

    @NotNull
    private static UserActionEventType toEventType(@NotNull TransactionType type) {
        switch (type) {
            case PAYIN:
                return UserActionEventType.PAYIN;
            case PAYOUT:
                return UserActionEventType.PAYOUT;
            case PAY_COLLECTION:
                return UserActionEventType.PAYCOL;
            default:
                throw Exceptions.illegalArgument("Illegal pay in/out type: %s", type);
        }
    }

    public TransactionType getType() {
        return type;
    }

    public BigDecimal getSum() {
        return sum;
    }

    @Nullable
    public User getCashier() {
        return cashier;
    }

    @Nullable
    public CashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(@Nullable CashRegister cashRegister) {
        updating();
        this.cashRegister = cashRegister;
        update();
    }

    @Nullable
    public User getCounterAgent() {
        return counterAgent;
    }

    @Nullable
    public Account getAccount() {
        return account;
    }
}
