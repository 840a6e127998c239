/*
 * Abstract persistent base for transactions made at a cash register during a cash session: order
 * payments, pay-ins/outs and employee transactions. Besides the accounting fields it keeps the
 * cashier, the authorization data of the operation and the id of the front event that caused it.
 * The session's id and number go into the transaction's session id and number. getDetailsString is
 * the text reports show for the transaction.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.front.ICafeSession;
import resto.front.User;
import resto.front.card.AuthData;

@Entity
@Access(AccessType.FIELD)
@Inheritance
public abstract class CafeSessionTransaction extends AccountingTransaction {

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User cashier;

    @Embedded
    @Nullable
    private AuthData auth;

    /**
     * Id of the front event (payment, pay-in/out) the transaction was made for.
     */
    @Column(name = "causeEvent_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid eventId;

    // for hibernate
    protected CafeSessionTransaction() {
    }

    protected CafeSessionTransaction(Date date,
                                     TransactionType type,
                                     Account accountFrom,
                                     Account accountTo,
                                     BigDecimal sum,
                                     @Nullable User counteragentFrom,
                                     @Nullable User counteragentTo,
                                     User cashier,
                                     @Nullable ICafeSession session,
                                     @Nullable AuthData auth,
                                     @Nullable Guid causeEventId) {
        // A null session leaves the session id and number unset.
        super(new TransactionSettings(date,
                type,
                new AccountingTransactionPart(accountFrom, counteragentFrom),
                new AccountingTransactionPart(accountTo, counteragentTo),
                sum)
                .sessionId(session != null ? session.getId() : null)
                .num(session != null ? String.valueOf(session.getNumber()) : null));
        this.cashier = cashier;
        this.auth = auth;
        this.eventId = causeEventId;
    }

    public User getCashier() {
        return cashier;
    }

    @Nullable
    public AuthData getAuth() {
        return auth;
    }

    @Nullable
    public Guid getEventId() {
        return eventId;
    }

    /**
     * Text shown for the transaction in reports; subclasses describe themselves more fully.
     */
    public String getDetailsString() {
        return getComment();
    }
}
