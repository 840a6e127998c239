/*
 * Accounting posting created for one scheduled payment. It moves the payment sum from the
 * payment's write-off account to its expense account, with the counteragent attached to the
 * receiving side. The payment-based constructor reads every value from the payment and delegates
 * to the full constructor. That constructor builds the two transaction parts and then copies the
 * identifiers and classification onto the base transaction. The id of the originating payment is
 * kept in causeEventId.
 */
package resto.back.payments.schedule;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionType;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.front.User;

/**
 * Транзакция для боевой проводки по плановым платежам
 */
@Entity
@Inheritance
@Access(AccessType.FIELD)
@DiscriminatorValue("SPT")
public class ScheduledPaymentTransaction extends AccountingTransaction {

    /**
     * Property handle for causeEventId; both argument constructors set that field to the payment's
     * id.
     */
    public static final Property<Guid> PAYMENT_ID = new Property<>("causeEventId");
    
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Column(name = "causeEvent_id")
    @org.jetbrains.annotations.NotNull
    private Guid causeEventId;
    
	/** Хибернейт */
    @ConstructorWithoutArgs
	protected ScheduledPaymentTransaction() {
		// Leaves the cause event unset, so getCauseEventId returns null until the field is
		// populated.
		this.causeEventId = null;
	}
	
    public ScheduledPaymentTransaction(
    		final Guid id,
    		@org.jetbrains.annotations.NotNull final String orderNumber,
    		@org.jetbrains.annotations.NotNull final AbstractScheduledPayment payment 
    		) {
    	// The posting date is the payment's due date, the document number is the payment's number,
    	// and the transaction type is derived from the payment by
    	// ScheduledPayment.getTransactionType.
    	this(id, payment.getId(), payment.getDueDate(), payment.getNumber(), orderNumber,
    			ScheduledPayment.getTransactionType(payment),
    			payment.getWriteoffAccount(),
    			payment.getExpenseAccount(),
    			payment.getCounteragent(),
    			payment.getSum(),
    			payment.getDepartment(),
    			payment.getConception(),
    			payment.getCashFlowCategory());
    }
    	
    /**
     * Транзакция для события платежа
     */
    public ScheduledPaymentTransaction(@org.jetbrains.annotations.NotNull final Guid id,
											@org.jetbrains.annotations.NotNull final Guid paymentId,
											@org.jetbrains.annotations.NotNull final Date dueDate,
											@org.jetbrains.annotations.NotNull final String number,
											final String orderNumber,
											final TransactionType type,
											final Account writeoffAccount,
											final Account expenseAccount,
											final User counteragent,
											final BigDecimal sum,
											final DepartmentEntity department,
											final Conception conception,
											final CashFlowCategory cashFlowCategory) {
        // The from part carries the write-off account with no counteragent, and the to part
        // carries the expense account together with the counteragent. The getters below read these
        // values back from the same parts.
        super(dueDate,
        		type,
        		new AccountingTransactionPart(writeoffAccount, null),
                new AccountingTransactionPart(expenseAccount, counteragent),
                sum);
        // These setters run after the base constructor, so they overwrite whatever the base
        // assigned for id, document, number, department, conception and cash-flow category.
        setId(id);
        setDocumentId(paymentId);
        setNum(number);
        setCashOrderNumber(orderNumber); // внутренний кассовый номер документа
        setDepartment(department);
        setConception(conception);
        setCashFlowCategory(cashFlowCategory);
        // The payment id is stored twice, as the document id and as the cause event, so both link
        // back to the same payment.
        causeEventId = paymentId;
    }

	@org.jetbrains.annotations.NotNull
    public Guid getCauseEventId() {
        return causeEventId;
    }

    public void setCauseEventId(@org.jetbrains.annotations.NotNull final Guid causeEventId) {
        this.causeEventId = causeEventId;
    }

    /**
     * Read from the from part, which the full constructor built from the payment's write-off
     * account.
     */
    public Account getWriteoffAccount() {
        return this.getFromPart().getAccount();
    }

    public Account getExpenseAccount() {
        return this.getToPart().getAccount();
    }

    /**
     * Taken from the to part, because the constructor attaches the counteragent only to the
     * expense side.
     */
    public User getCounteragent() {
        return this.getToPart().getCounteragent();
    }
}
