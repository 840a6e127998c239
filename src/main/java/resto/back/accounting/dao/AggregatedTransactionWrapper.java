/*
 * Presents a store-income transaction plus zero-amount incomes for the same account and product as
 * one transaction whose counterparts are merged. The constructor validates the inputs and gathers
 * the counterparts once. getSum and getSumNds then subtract the counterpart totals from the base
 * values. Identity, date and parts delegate to the base wrapper, and the sums cannot be set.
 */
package resto.back.accounting.dao;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AbstractTransactionWrapper;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionWrapper;
import resto.db.Guid;
import resto.utils.Exceptions;
import resto.utils.Functions;

public class AggregatedTransactionWrapper extends AbstractTransactionWrapper {

	@NotNull
	private final TransactionWrapper baseWrapper;

	@NotNull
	private final List<TransactionWrapper> counterParts;
	
	/**
	 * The base must be store income, and every zero income must match its account and product
	 * (compared null-tolerantly) with amount signum 0, or IllegalArgument is thrown. An empty
	 * collection is allowed.
	 */
	public AggregatedTransactionWrapper(@NotNull TransactionWrapper baseWrapper,
			Collection<? extends TransactionWrapper> zeroIncomes) {
		// The side (to/from) is taken from the base wrapper.
		super(baseWrapper.isToFlag());

		if (!baseWrapper.isStoreIncome()) {
			throw Exceptions.illegalArgument();
		}

		for (TransactionWrapper zeroIncome : zeroIncomes) {
			if (!(Objects.equal(zeroIncome.getAccount(), baseWrapper.getAccount()) &&
				    Objects.equal(zeroIncome.getProduct(), baseWrapper.getProduct()) &&
					zeroIncome.getAmount().signum() == 0)
				) {
				throw Exceptions.illegalArgument("Invalid zero income amount: %s", zeroIncome);
			}
		}
		
		this.baseWrapper = baseWrapper;
		this.counterParts = Lists.newArrayListWithExpectedSize(zeroIncomes.size());
		// the base counterparts are taken only when the base transaction is not entirely zero
		if (baseWrapper.getSecondaryPart().getAmount().signum() != 0 || baseWrapper.getSum().signum() != 0) {
		    counterParts.addAll(baseWrapper.getCounterParts());
		}
		// Zero incomes' counterparts are always appended after any base counterparts, so the list
		// order is base first.
		for (TransactionWrapper zeroIncome : zeroIncomes) {
			counterParts.addAll(zeroIncome.getCounterParts());
		}
	}

	@NotNull
	public TransactionWrapper getBaseWrapper() {
		return baseWrapper;
	}

	@Override
	@NotNull
	public Collection<TransactionWrapper> getCounterParts() {
		// Returns the live list that getSum and getSumNds read, so any change to it changes their
		// results.
		return counterParts;
	}

	@NotNull
	@Override
	public AccountingTransaction get() {
		return baseWrapper.get();
	}

	@NotNull
	@Override
	public Date getDate() {
		return baseWrapper.getDate();
	}

	@NotNull
	@Override
	public BigDecimal getSum() {
		// Subtracts the counterparts' sums, as extracted by FUNCTION_SUM, from the base sum.
		// Example: base 100 with counterparts 30 and 20 gives 50; with no counterparts the base
		// sum is returned unchanged.
		return baseWrapper.getSum().subtract(Functions.sum(counterParts, FUNCTION_SUM));
	}

	@Override
	public void setSum(@NotNull BigDecimal newSum) {
		// The sum is derived from the base and counterparts, so it cannot be assigned.
		throw new UnsupportedOperationException();
	}

	@NotNull
	@Override
	public BigDecimal getSumNds() {
		return baseWrapper.getSumNds().subtract(Functions.sum(counterParts, FUNCTION_SUM_NDS));
	}

	@Override
	public void setSumNds(@NotNull BigDecimal newSumNds) {
		throw new UnsupportedOperationException();
	}

	@NotNull
	@Override
	public AccountingTransactionPart getTransactionPart() {
		return baseWrapper.getTransactionPart();
	}

	@NotNull
	@Override
	public AccountingTransactionPart getSecondaryPart() {
		return baseWrapper.getSecondaryPart();
	}

	@NotNull
	@Override
	public Guid getId() {
		return baseWrapper.getId();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AggregatedTransactionWrapper)) return false;

		AggregatedTransactionWrapper that = (AggregatedTransactionWrapper) o;

		// The list comparison is order-sensitive, so the same counterparts in another order are
		// not equal.
		return baseWrapper.equals(that.baseWrapper) && counterParts.equals(that.counterParts);

	}

	@Override
	public int hashCode() {
		// Combines the same two fields as equals, keeping hashCode consistent with it.
		return 31 * baseWrapper.hashCode() + counterParts.hashCode();
	}

	@Override
	public String toString() {
		return "aggregated " + super.toString();
	}
}
