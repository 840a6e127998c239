/*
 * Loads a document's accounting transactions as aggregated rows. A Hibernate criteria query
 * filtered by document id groups by from/to account and product, transaction type and document
 * item id. It also sums the from/to amounts and the transaction sum. Each result row becomes one
 * TransactionInfo, and getDocumentTransactionsGrouped buckets those rows by document item id.
 * Instances are built only by these static loaders.
 */
package resto.transfer.documents;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.store.Product;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;
import static resto.back.accounting.AccountingTransaction.DOCUMENT_ID;
import static resto.back.accounting.AccountingTransaction.DOCUMENT_ITEM_ID;
import static resto.back.accounting.AccountingTransaction.FROM;
import static resto.back.accounting.AccountingTransaction.SUM;
import static resto.back.accounting.AccountingTransaction.TO;
import static resto.back.accounting.AccountingTransaction.TYPE;
import static resto.utils.DecimalUtils.toBigDecimal;

class TransactionInfo {
	private Account accountFrom;
	private Product productFrom;
	private BigDecimal amountFrom;

	private Account accountTo;
	private Product productTo;
	private BigDecimal amountTo;
	private BigDecimal sum;

	private TransactionType type;
	private Guid itemId;

	private TransactionInfo() {
	}

	/**
	 * Each value is read back by the same typed projection key it was appended with in
	 * getDocumentTransactions. The two lists must stay in step. Only the total sum goes through
	 * guardNulls; the amounts are converted as returned, and their getters are marked nullable.
	 */
	private TransactionInfo(CriteriaResult criteriaResult) {
		this.accountFrom = criteriaResult.get(FROM.getAccount().typedGroupValue());
		this.productFrom = criteriaResult.get(FROM.getProduct().typedGroupValue());
		this.amountFrom = toBigDecimal(criteriaResult.get(FROM.getAmount().typedSum()));

		this.accountTo = criteriaResult.get(TO.getAccount().typedGroupValue());
		this.productTo = criteriaResult.get(TO.getProduct().typedGroupValue());
		this.amountTo = toBigDecimal(criteriaResult.get(TO.getAmount().typedSum()));

		this.sum = toBigDecimal(DecimalUtils.guardNulls(criteriaResult.get(AccountingTransaction.SUM.typedSum())));
		this.itemId = criteriaResult.get(DOCUMENT_ITEM_ID.typedGroupValue());
		this.type = criteriaResult.get(TYPE.typedGroupValue());
	}

	@NotNull
	public static List<TransactionInfo> getDocumentTransactions(@NotNull Guid documentId)
	{
		Criteria criteria = HibernateSession.get()
				.createCriteria(AccountingTransaction.class)
				.add(DOCUMENT_ID.isEqualTo(documentId));

		// Account, product, type and item id are group values, so transactions sharing all of them
		// collapse into one row with summed amounts. For example, postings of 3 and 2 units
		// between the same accounts, for the same item and type, give one row with amount 5.
		final ProjectionBuilder projections = new ProjectionBuilder();
		projections.append(FROM.getAccount().typedGroupValue());
		projections.append(FROM.getProduct().typedGroupValue());
		projections.append(FROM.getAmount().typedSum());

		projections.append(TO.getAccount().typedGroupValue());
		projections.append(TO.getProduct().typedGroupValue());
		projections.append(TO.getAmount().typedSum());

		projections.append(SUM.typedSum());
		projections.append(TYPE.typedGroupValue());

		projections.append(DOCUMENT_ITEM_ID.typedGroupValue());

		// No ordering is applied, so rows keep whatever order the query returns.
		List<TransactionInfo> result = newArrayList();
		for (CriteriaResult item : projections.buildAndList(criteria))
		{
			result.add(new TransactionInfo(item));
		}
		return result;
	}

	@NotNull
	public static Map<Guid, List<TransactionInfo>> getDocumentTransactionsGrouped(@NotNull Guid documentId)
	{
		// The map has no key order, and each list keeps query order. Rows with a null item id are
		// gathered under the null key, which HashMap allows.
		Map<Guid, List<TransactionInfo>> result = newHashMap();
		for (TransactionInfo item : getDocumentTransactions(documentId))
		{
			List<TransactionInfo> itemTransactions = result.get(item.getItemId());
			if (itemTransactions == null)
			{
				itemTransactions = newArrayList();
				result.put(item.getItemId(), itemTransactions);
			}
			itemTransactions.add(item);
		}
		return result;
	}

	@Nullable
	public Account getAccountFrom() {
		return accountFrom;
	}

	@Nullable
	public Product getProductFrom() {
		return productFrom;
	}

	@Nullable
	public BigDecimal getAmountFrom() {
		return amountFrom;
	}

	@Nullable
	public Account getAccountTo() {
		return accountTo;
	}

	@Nullable
	public Product getProductTo() {
		return productTo;
	}

	@Nullable
	public BigDecimal getAmountTo() {
		return amountTo;
	}

	/**
	 * This getter is non-null because the constructor passes the summed value through guardNulls.
	 */
	@NotNull
	public BigDecimal getSum() {
		return sum;
	}

	@NotNull
	public TransactionType getType() {
		return type;
	}

	/**
	 * This is the key used by getDocumentTransactionsGrouped to bucket rows.
	 */
	public Guid getItemId() {
		return itemId;
	}

	@Override
	public String toString() {
		// Only amountFrom, sum and productFrom are printed.
		return "TransactionInfo{" +
				", amountFrom=" + amountFrom +
				", sum=" + sum +
				", productFrom=" + productFrom +
				'}';
	}
}
