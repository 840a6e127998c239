/*
 * Sums stored-balance amounts for an OLAP report column. ReadFunction turns each raw row map into
 * a Decimal, and collapse aggregates those values for one group. A row contributes its amount when
 * its account is a store, or when it is a service transaction on the side matched in
 * isServiceAndSimilarToStore. Every other row contributes zero, so it is still counted but leaves
 * the total unchanged. accumSign is shared state, set before collapsing, that picks the sign
 * passed to the aggregator.
 */
package resto.back.reports.olap.custom.transactions;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransactionSide;
import resto.back.accounting.TransactionType;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.combo.ComboFieldAggregatedFunctionStrategy;
import resto.utils.Aggregators;
import resto.utils.Functions;
import resto.utils.math.Decimal;

public class TransactionStoredBalanceStrategy extends ComboFieldAggregatedFunctionStrategy<Object, Decimal, BigDecimal> {
	public static final String ACCOUNT_IS_STORE_KEY = "accountIsStore";
	public static final String AMOUNT_KEY = "amount";
	public static final String TRANSACTION_SIDE_KEY = "transactionSide";
	public static final String TRANSACTION_TYPE_KEY = "transactionType";
	
	/**
	 * Zero by default, which keeps the collapsed result signed; any other value makes collapse
	 * return the absolute value of the aggregate.
	 */
	private int accumSign = 0;
	
	public TransactionStoredBalanceStrategy() {
		setReadFunction(new ReadFunction());
	}

	@Override
	public BigDecimal collapse(
			@NotNull ReportBuilder reportBuilder, @NotNull Map<FieldGroupStrategy, Comparable> groupKey,
			@NotNull Collection<Decimal> values, boolean isSummary) {
		BigDecimal result = Functions.aggregate(values, Aggregators.signedDecimalAggregator(accumSign)).toBigDecimal();
		return accumSign != 0 ? result.abs() : result;
	}

	public int getAccumSign() {
		return accumSign;
	}

	public void setAccumSign(int accumSign) {
		this.accumSign = accumSign;
	}
	
	private static boolean isServiceAndSimilarToStore(Map<String, Object> comboMap) {
		TransactionType transactionType = (TransactionType)comboMap.get(TRANSACTION_TYPE_KEY);
		AccountingTransactionSide side = (AccountingTransactionSide)comboMap.get(TRANSACTION_SIDE_KEY);
		
		// A missing transaction type makes this switch throw NullPointerException. For example,
		// INCOMING_SERVICE on the CREDIT side gives true, while INCOMING_SERVICE on DEBIT gives
		// false.
		switch (transactionType) {
		case INCOMING_SERVICE:
			return side == AccountingTransactionSide.CREDIT;
		case OUTGOING_SERVICE:
			return side == AccountingTransactionSide.DEBIT;
		default:
			return false;
		}
	}

	private static class ReadFunction implements Function<Map<String, Object>, Decimal> {
		@Override
		public Decimal apply(Map<String, Object> comboMap) {
			// The flag has to be the String "true"; a Boolean value stored in the map never equals
			// it, so such a row falls through to the service check.
			if (Boolean.TRUE.toString().equals(comboMap.get(ACCOUNT_IS_STORE_KEY)))
				return (Decimal)comboMap.get(AMOUNT_KEY);

			if (isServiceAndSimilarToStore(comboMap))
				return (Decimal)comboMap.get(AMOUNT_KEY);

			return Decimal.ZERO;
		}
	}
}
