/*
 * Collects the parameters for one accounting transaction. The date, type and from and to parts are
 * fixed at construction. Sum, comment, department, session id, number and cash-flow category are
 * set through chained setters that each return this. validate() is the only check, and it looks at
 * the sum and the type's part types.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.utils.Exceptions;

public class TransactionSettings {

	@NotNull
	private final Date date;
	
	@NotNull
	private final AccountingTransactionPart from;
	
	@NotNull
	private final AccountingTransactionPart to;
	
	@NotNull
	private final TransactionType type;
	
	/**
	 * Unlike the final fields, sum may stay null: the four-argument constructor leaves it so, and
	 * validate() decides when that is rejected.
	 */
	private BigDecimal sum;
	
	private String comment;
	
	@Nullable
	private DepartmentEntity department;
	
	@Nullable
	private Guid sessionId;
	
	@Nullable
	private String num;

	@Nullable
	private CashFlowCategory cashFlowCategory;

	public TransactionSettings(@NotNull Date date, @NotNull TransactionType type,
			@NotNull AccountingTransactionPart from, @NotNull AccountingTransactionPart to) {
		this(date, type, from, to, null);
	}

	public TransactionSettings(@NotNull Date date, @NotNull TransactionType type,
			@NotNull  AccountingTransactionPart from, @NotNull AccountingTransactionPart to, BigDecimal sum) {
		// Copies the date so later changes to the caller's Date object do not reach this settings
		// object.
		this.date = new Date(date.getTime());
		this.type = type;
		this.from = from;
		this.to = to;
		this.sum = sum;
	}

	public void validate() {
		// Rejects a missing sum only when both the type's from-part type and its to-part type
		// report isStoreIncome(); any other type passes with a null sum.
		if (sum == null && type.getFromPartType().isStoreIncome() && type.getToPartType().isStoreIncome()) {
			throw Exceptions.illegalArgument("Sum must be specified for transaction of type: %s", type);
		}
	}

	@NotNull
	public Date getDate() {
		// Returns the stored instance, not a copy, so a caller that mutates it changes this
		// object's date.
		return date;
	}

	@NotNull
	public AccountingTransactionPart getFrom() {
		return from;
	}

	@NotNull
	public AccountingTransactionPart getTo() {
		return to;
	}

	@NotNull
	public TransactionType getType() {
		return type;
	}

	public BigDecimal getSum() {
		return sum;
	}

	public TransactionSettings sum(BigDecimal newSum) {
		this.sum = newSum;
		return this;
	}

	public String getComment() {
		return comment;
	}

	public TransactionSettings comment(String newComment) {
		this.comment = newComment;
		return this;
	}

	@Nullable
	public DepartmentEntity getDepartment() {
		return department;
	}

	public TransactionSettings department(@Nullable DepartmentEntity newDepartment) {
		this.department = newDepartment;
		return this;
	}

	@Nullable
	public Guid getSessionId() {
		return sessionId;
	}
	
	public TransactionSettings sessionId(@Nullable Guid id) {
		this.sessionId = id;
		return this;
	}

	@Nullable
	public String getNum() {
		return num;
	}

	public TransactionSettings num(@Nullable String newNum) {
		this.num = newNum;
		return this;
	}

	@Nullable
	public CashFlowCategory getCashFlowCategory() {
		return cashFlowCategory;
	}

	public TransactionSettings cashFlowCategory(@Nullable CashFlowCategory cashFlowCategory) {
		this.cashFlowCategory = cashFlowCategory;
		return this;
	}

	/**
	 * Same effect as cashFlowCategory(...) but returns nothing, so it cannot be chained.
	 */
	public void setCashFlowCategory(@Nullable CashFlowCategory cashFlowCategory) {
		this.cashFlowCategory = cashFlowCategory;
	}
}
