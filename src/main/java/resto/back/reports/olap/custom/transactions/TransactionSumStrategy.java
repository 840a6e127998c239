/*
 * Totals transaction sums for a report column, choosing which sign of amounts to aggregate and
 * whether to flip the result by account type. The read function pairs each row's account type with
 * its sum. collapseValues aggregates the sums for the configured Direction, gathers the account
 * types and their groups, and then keeps or inverts the sign. autoSign and direction are set
 * through the constructor or setters before collapsing; with autoSign off, the sign is always
 * kept.
 */
package resto.back.reports.olap.custom.transactions;

import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountType;
import resto.back.accounting.AccountTypeGroup;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.combo.ComboFieldAggregatedFunctionStrategy;
import resto.utils.Aggregators;
import resto.utils.ComparablePair;
import resto.utils.Functions;
import resto.utils.Pair;
import resto.utils.math.Decimal;

public class TransactionSumStrategy<TProj> extends ComboFieldAggregatedFunctionStrategy<TProj,
		ComparablePair<AccountType, Decimal>, BigDecimal> {
	public static final String ACCOUNT_TYPE_KEY = "accountType";
	public static final String TRANSACTION_SUM_KEY = "sum";

	//Типы счетов, знак который следует сохранить
	protected final static Set<AccountType> SAVE_SIGN_ACCOUNT_TYPES = EnumSet.of(
			AccountType.COST_OF_GOODS_SOLD, AccountType.EXPENSES, AccountType.OTHER_EXPENSES
	);
	//Типы групп счетов, знак которых следует сохранить
	protected final static Set<AccountTypeGroup> SAVE_SIGN_ACCOUNT_TYPE_GROUPS = EnumSet.of(AccountTypeGroup.ASSETS);

	/**
	 * When false, which is the default, the sign is always kept and account types play no part in
	 * the result.
	 */
	private boolean autoSign = false;
	private Direction direction = Direction.BOTH;

	public enum Direction {
		INCOMING(1),
		OUTGOING(-1),
		BOTH(0);

		/**
		 * Passed straight to signedDecimalAggregator; the negated value is used when the
		 * opposite-direction sum is needed.
		 */
		private int signum;

		Direction(int signum) {
			this.signum = signum;
		}
	}

	public TransactionSumStrategy() {
		setReadFunction(src -> new ComparablePair<>(
				(AccountType) src.get(ACCOUNT_TYPE_KEY),
				(Decimal) src.get(TRANSACTION_SUM_KEY)
		));
	}

	public TransactionSumStrategy(boolean autoSign, Direction direction) {
		this();
		this.autoSign = autoSign;
		this.direction = direction;
	}

	@Override
	public BigDecimal collapse(@NotNull ReportBuilder reportBuilder,
							   @NotNull Map<FieldGroupStrategy, Comparable> groupKey,
							   @NotNull Collection<ComparablePair<AccountType, Decimal>> values, boolean isSummary) {
		return collapseValues(values);
	}

	@NotNull
	public BigDecimal collapseValues(@NotNull Collection<ComparablePair<AccountType, Decimal>> values) {

		Iterable<Decimal> sumValues = Iterables.transform(values, Pair::getSecondStrict);

		Decimal positiveSum = Functions.aggregate(sumValues, Aggregators.signedDecimalAggregator(direction.signum));
		Decimal negativeSum = direction == Direction.BOTH
				// Противоположное по направлению значение - это инверсия позитивного значения
				? positiveSum.negate()
				// Иначе надо получить негативную сумму по фактическим данным, инвертировав фильтр
				: (Decimal) Functions.aggregate(sumValues, Aggregators.signedDecimalAggregator(-direction.signum));

		// The set may hold null when a row has no account type, and a null type maps to a null
		// group below. EnumSet.containsAll is false for a null element, so such a row turns off
		// both type-based checks.
		Set<AccountType> accountTypes = Functions.aggregate(
				Iterables.transform(values, Pair::getFirstStrict),
				Aggregators.set()
		);
		//Если данная выборка содержит только бизнес группы типов счета
		Set<AccountTypeGroup> accountTypeGroups = Functions.aggregate(
          Iterables.transform(accountTypes, accountType -> accountType != null ? accountType.getGroup() : null),
          Aggregators.set());

		// An empty selection yields empty sets, which containsAll accepts, so the sign is kept.
		// With autoSign on, rows of only EXPENSES and COST_OF_GOODS_SOLD keep the sign. Adding any
		// type outside that list whose group is not ASSETS picks negativeSum instead.
		boolean saveSign = isAlwaysSaveSign() ||
				SAVE_SIGN_ACCOUNT_TYPE_GROUPS.containsAll(accountTypeGroups) ||
				SAVE_SIGN_ACCOUNT_TYPES.containsAll(accountTypes);

		// For example, in BOTH mode a positiveSum of 100 with saveSign false returns -100. In
		// INCOMING or OUTGOING mode the chosen sum is returned as its absolute value.
		BigDecimal result = (saveSign ? positiveSum : negativeSum).toBigDecimal();
		// В режиме BOTH значение возвращается со знаком, в остальных режимах - по модулю.
		return direction == Direction.BOTH ? result : result.abs();
	}

	private boolean isAlwaysSaveSign() {
		return !isAutoSign();
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public boolean isAutoSign() {
		return autoSign;
	}

	public void setAutoSign(boolean autoSign) {
		this.autoSign = autoSign;
	}
}
