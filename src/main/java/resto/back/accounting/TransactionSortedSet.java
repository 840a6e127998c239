/*
 * Keeps transaction wrappers ordered by date and answers running totals of amount, sum and Nds sum
 * before a given date. Each AggregatingIndex lazily caches a cumulative total per transaction
 * date. add, remove and sumOrAmountChanged drop the cached totals from the affected date onward,
 * so the next query recomputes only that tail. Every total also includes a base value set from
 * outside.
 */
package resto.back.accounting;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

import resto.index.IdentityFunction;
import resto.index.IntervalCriteria;
import resto.index.TreeKeyedSortedSet;
import resto.utils.DateUtils;

/**
 * Ordered set of transactions.
 *
 */
public class TransactionSortedSet extends TreeKeyedSortedSet<TransactionWrapper, TransactionWrapper, Date> {

	private final AggregatingIndex indexAmount = new AggregatingIndex(TransactionWrapper::getAmount);
	private final AggregatingIndex indexSum = new AggregatingIndex(TransactionWrapper::getSum);
	private final AggregatingIndex indexSumNds = new AggregatingIndex(TransactionWrapper::getSumNds);

	public TransactionSortedSet() {
		super(new IdentityFunction<>(),
				TransactionWrapper.SAME_DATE_TRANSACTION_WRAPPER_COMPARATOR,
				TransactionWrapper.FUNCTION_DATE,
				Ordering.natural());
	}

	@Override
	public boolean add(TransactionWrapper data) {
		// Cached totals from this transaction's date on are dropped before the set changes.
		invalidate(data);
		return super.add(data);
	}

	@Override
	public boolean remove(TransactionWrapper data) {
		invalidate(data);
		return super.remove(data);
	}
	
	private void invalidate(TransactionWrapper data) {
		indexAmount.invalidate(data);
		indexSum.invalidate(data);
		indexSumNds.invalidate(data);
	}
	
	public BigDecimal getTotalAmount(Date dateAt) {
		return indexAmount.getTotal(dateAt);
	}
	
	public BigDecimal getTotalSum(Date dateAt) {
		return indexSum.getTotal(dateAt);
	}

	public BigDecimal getTotalSumNds(Date dateAt) {
		return indexSumNds.getTotal(dateAt);
	}

	public BigDecimal getBaseAmount() {
		return indexAmount.getBase();
	}
	
	public void setBaseAmount(BigDecimal baseAmount) {
		indexAmount.setBase(baseAmount);
	}
	
	public BigDecimal getBaseSum() {
		return indexSum.getBase();
	}

	public void setBaseSum(BigDecimal baseSum) {
		indexSum.setBase(baseSum);
	}

	public BigDecimal getBaseSumNds() {
		return indexSumNds.getBase();
	}

	public void setBaseSumNds(BigDecimal baseSumNds) {
		indexSumNds.setBase(baseSumNds);
	}

	/**
	 * Needed when a contained transaction's amount or sum changes in place, which the set cannot
	 * detect; totals from dateAt onward are recomputed on the next query.
	 */
	public void sumOrAmountChanged(Date dateAt) {
		indexAmount.invalidate(dateAt);
		indexSum.invalidate(dateAt);
		indexSumNds.invalidate(dateAt);
	}
	
	@Override
	public boolean isEmpty() {
		// Empty only when there are no transactions and both the base amount and the base sum are
		// zero; the base Nds sum is not checked.
		return super.isEmpty() && getBaseAmount().signum() == 0 && getBaseSum().signum() == 0;
	}

	private class AggregatingIndex {

		private BigDecimal base = BigDecimal.ZERO;

		/**
		 * Maps each date to the running total of all transactions through that date; when several
		 * transactions share a date, the last put holds the total through that date.
		 */
		private final TreeMap<Date, BigDecimal> cache = new TreeMap<>();
		private final Function<TransactionWrapper, BigDecimal> valueFunction;
		// running totals are valid only for dates before this one; null means nothing is computed yet
		private Date minInvalidatedDate = null;

		private AggregatingIndex(Function<TransactionWrapper, BigDecimal> valueFunction) {
			this.valueFunction = valueFunction;
		}

		public BigDecimal getBase() {
			return base;
		}

		public void setBase(BigDecimal base) {
			this.base = base;
		}

		public void invalidate(TransactionWrapper data) {
			invalidate(data.getDate());
		}

		public void invalidate(Date date) {
			// Drops cached entries from date on and moves the boundary back only when the boundary
			// lies after date; otherwise nothing stale is cached.
			if (minInvalidatedDate != null && minInvalidatedDate.getTime() > date.getTime()) {
				cache.tailMap(date, true).clear();
				minInvalidatedDate = DateUtils.copyDate(date);
			}
		}

		/**
		 * Example: amounts of 5 on day 1 and 2 on day 3 give the cache {day1:5, day3:7};
		 * getTotal(day 4) is 7 + base and getTotal(day 3) is 5 + base, since dateAt itself is
		 * excluded.
		 */
		public BigDecimal getTotal(@NotNull Date dateAt) {
			computeEntriesBefore(dateAt);
			Map.Entry<Date, BigDecimal> entry = cache.lowerEntry(dateAt);
			return entry != null
					? entry.getValue().add(base)
					: base;
		}

		private void computeEntriesBefore(@NotNull Date dateAt) {
			// Extends the cache from the boundary up to dateAt, continuing from the last cached
			// total; a null value adds nothing but still records that date.
			if ((minInvalidatedDate == null) || minInvalidatedDate.getTime() < dateAt.getTime()) {
				Map.Entry<Date, BigDecimal> lowerEntry = cache.lowerEntry(dateAt);
				BigDecimal accumulator = lowerEntry != null
						? lowerEntry.getValue()
						: BigDecimal.ZERO;
				for (TransactionWrapper data : searchRange(IntervalCriteria.betweenIncludingLower(minInvalidatedDate, dateAt))) {
					BigDecimal sumInc = valueFunction.apply(data);
					if (sumInc != null) {
						accumulator = accumulator.add(sumInc);
					}
					cache.put(data.getDate(), accumulator);
				}
				minInvalidatedDate = new Date(dateAt.getTime());
			}
		}
	}

}
