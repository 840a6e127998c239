/*
 * Builds a read-only row that describes one cash-session transaction for the closed-session table,
 * from one of three transaction kinds. Each public constructor chooses the display group, whether
 * the row is seen from the source or the target account, and whether to keep a counteragent or a
 * payment type. It then delegates to the private constructor, which copies the shared fields from
 * the CafeSessionTransaction. The protected no-argument constructor leaves every field null for
 * serialization.
 */
package resto.back.sales;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.CardOrderTransaction;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.CreditOrderTransaction;
import resto.back.accounting.TransactionType;
import resto.back.employees.PayInOutTransaction;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;
import resto.front.card.AuthData;
import resto.front.payment.PaymentType;

/**
 * Информация о транзакции для отображения в таблицу в закрытой кассовой смене.
 */
@DataClass
public class ClosedSessionTransactionInfo {
	private final Guid id;
	private final Date date;
	private final Date creationDate;
	private final ClosedSessionTransactionGroup group;
	private final Account account;
	/**
	 * Set only for pay-in/out and credit rows; card rows always pass null.
	 */
	@Nullable private User counteragent;
	/**
	 * Set only for card rows; pay-in/out and credit rows always pass null.
	 */
	@Nullable private PaymentType paymentType;
	private final TransactionType type;
	private final BigDecimal sum;
	private final String comment;
	private final AuthData auth;
	private final Guid causeEventId;
	private final User cashier;
	@Nullable private final DepartmentEntity department;
	@Nullable private final CashFlowCategory cashFlowCategory;

	// Для сериализации
	protected ClosedSessionTransactionInfo() {
		this.id = null;
		this.date = null;
		this.creationDate = null;
		this.group = null;
		this.account = null;
		this.counteragent = null;
		this.paymentType = null;
		this.type = null;
		this.sum = null;
		this.comment = null;
		this.auth = null;
		this.causeEventId = null;
		this.cashier = null;
		this.department = null;
		this.cashFlowCategory = null;
	}

	private ClosedSessionTransactionInfo(ClosedSessionTransactionGroup group,
	                                     @NotNull CafeSessionTransaction transaction,
	                                     boolean useAccountFrom,
	                                     @Nullable User counteragent,
	                                     @Nullable PaymentType paymentType) {
		this.id = transaction.getId();
		this.date = transaction.getDate();
		// Null when the transaction carries no creation info.
		this.creationDate = transaction.getCreatedInfo() != null ? transaction.getCreatedInfo().getDate() : null;
		this.group = group;
		// When the row is seen from the source account, it shows that account and the negated sum,
		// so 100 leaving the account appears as -100; otherwise it shows the target account and
		// the sum unchanged.
		this.account = useAccountFrom ? transaction.getAccountFrom() : transaction.getAccountTo();
		this.counteragent = counteragent;
		this.paymentType = paymentType;
		this.type = transaction.getType();
		this.sum = useAccountFrom ? transaction.getSum().negate() : transaction.getSum();
		this.comment = transaction.getComment();
		this.auth = transaction.getAuth();
		this.causeEventId = transaction.getEventId();
		this.cashier = transaction.getCashier();
		this.department = transaction.getDepartment();
		this.cashFlowCategory = transaction.getCashFlowCategory();
	}

	public ClosedSessionTransactionInfo(PayInOutTransaction transaction) {
		// PAYOUT is chosen only when the type is not PAYIN and the sum is zero or negative: a
		// non-PAYIN sum of -50 gives PAYOUT, a sum of 50 gives PAYIN, and a PAYIN type is always
		// PAYIN. The row always uses the source account, so the shown sum has the opposite sign.
		this(transaction.getType() != TransactionType.PAYIN && transaction.getSum().signum() <= 0 ? 
						ClosedSessionTransactionGroup.PAYOUT : ClosedSessionTransactionGroup.PAYIN, 
				transaction, 
				true, 
				transaction.getCounteragent(), 
				null);
	}

	public ClosedSessionTransactionInfo(CreditOrderTransaction transaction) {
		// Credit rows use the target account and the original sign, and they keep the
		// counteragent.
		this(ClosedSessionTransactionGroup.CREDIT, transaction, false, transaction.getCounteragent(), null);
	}

	public ClosedSessionTransactionInfo(CardOrderTransaction transaction) {
		// Card rows use the target account and keep the payment type instead of a counteragent.
		this(ClosedSessionTransactionGroup.CARD, transaction, false, null, transaction.getPaymentType());
	}

	public Guid getId() {
		return id;
	}

	public Date getDate() {
		return date;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public Account getAccount() {
		return account;
	}

	@Nullable
	public User getCounteragent() {
		return counteragent;
	}

	@Nullable
	public PaymentType getPaymentType() {
		return paymentType;
	}

	public TransactionType getType() {
		return type;
	}

	public BigDecimal getSum() {
		return sum;
	}

	public String getComment() {
		return comment;
	}

	public AuthData getAuth() {
		return auth;
	}

	public Guid getCauseEventId() {
		return causeEventId;
	}

	public User getCashier() {
		return cashier;
	}

	public ClosedSessionTransactionGroup getGroup() {
		return group;
	}

	@Nullable
	public DepartmentEntity getDepartment() {
		return department;
	}

	@Nullable
	public CashFlowCategory getCashFlowCategory() {
		return cashFlowCategory;
	}
}
