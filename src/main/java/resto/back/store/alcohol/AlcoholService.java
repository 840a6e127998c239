/*
 * Exposes alcohol reports as the remote service "alcohol". The sales report queries write-off
 * transactions for a business-day range and then filters them in memory by source store, sale
 * document and product. The turnover, income and return reports are each built by their own
 * builder over the same period, with the upper date moved one day past `to`; buildAlcoholReport
 * runs all three and combines them. getProductsOfAlcoholTypes picks products by the type of their
 * alcohol class group and reports a bad class setup as a displayable error.
 */
package resto.back.store.alcohol;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.reports.alcohol.AlcoholIncomeReport;
import resto.back.reports.alcohol.AlcoholIncomeReportBuilder;
import resto.back.reports.alcohol.AlcoholReport;
import resto.back.reports.alcohol.AlcoholReturnReport;
import resto.back.reports.alcohol.AlcoholReturnReportBuilder;
import resto.back.reports.alcohol.AlcoholSalesReport;
import resto.back.reports.alcohol.AlcoholSalesReportItem;
import resto.back.reports.alcohol.AlcoholTurnoverReport;
import resto.back.reports.alcohol.AlcoholTurnoverReportBuilder;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.TypedCriteria;
import resto.event.RestoEvent;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInfo;
import resto.utils.DateUtils;

@RemoteService(
    name = "alcohol"
)
public class AlcoholService {

	/**
	 * Collects write-off lines from the selected stores for products with an applicable alcohol
	 * percentage, optionally limited to the given sale documents.
	 */
	@Op
	@UsesDB
	public static AlcoholSalesReport buildAlcoholSalesReportByPercentageOfAlcohol(
			@Arg("dateFrom") @NotNull Date dateFrom, @Arg("dateTo") @NotNull Date dateTo,
			@Arg("storeIds") @Nullable Set<Guid> storeIds,
			@Arg("saleDocumentIds") @Nullable Set<Guid> saleDocumentIds) {
		// The report period comes from this criteria rather than from the raw dates, and its
		// bounds are the ones stored in the result.
		IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
		// A null storeIds means every non-deleted store; otherwise each id is looked up
		// individually with getStrict.
		Set<Store> stores = storeIds == null ? new HashSet<>(RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Store.class)) :
				storeIds.stream()
						.map(storeId -> RestoServiceLocator.get(EntityManager.class).getStrict(Store.class, storeId))
						.collect(Collectors.toSet());
		TypedCriteria<AccountingTransaction> criteria = TypedCriteria.forClass(AccountingTransaction.class)
				.add(RestoEvent.DATE.satisfies(dateCriteria))
                .add(AccountingTransaction.TYPE.isIn(java.util.Arrays.asList(TransactionType.SESSION_WRITEOFF, TransactionType.WRITEOFF)));
		// Фильтруем по складам в запросе, только если они заданы и их число меньше лимита параметров SQL-запроса
		final boolean useInClauseForStores = storeIds != null &&
				storeIds.size() < RestoServiceLocator.get(RestoProperties.class).getSqlServerMaxQueryParamsCount();
        if (useInClauseForStores) {
            criteria.add(AccountingTransaction.FROM.getAccount().isIn(stores));
        }
		List<AccountingTransaction> transactions = criteria.list();
		AlcoholSalesReport result = new AlcoholSalesReport(dateCriteria.getFrom(), dateCriteria.getTo(), stores);
		// A null set here means no filtering by sale document.
		result.setSaleDocumentIds(saleDocumentIds);
		fillAlcoholSalesReportInternal(result, transactions);

		return result;
	}

    public static AlcoholIncomeReport buildAlcoholIncomeReport(
            @NotNull DateInfo from, @NotNull DateInfo to,
            @NotNull Collection<TransactionType> usedTransactions,
            @Nullable  Collection<Store> stores,
            @NotNull   Set<AlcoholType> alcoholTypes) {

        // The upper bound is the day after `to`, so the whole of the last day is covered; for
        // `from` on the 1st and `to` on the 3rd the interval ends at the 4th.
        return new AlcoholIncomeReportBuilder(
                IntervalCriteria.betweenIncludingLower(from.toDate(), to.plusDays(1).toDate()),
                alcoholTypes, usedTransactions, stores).build();
    }

    public static AlcoholTurnoverReport buildAlcoholTurnoverReport(
            @NotNull DateInfo from, @NotNull DateInfo to,
            @NotNull Collection<TransactionType> usedTransactions,
            @Nullable  Collection<Store> stores,
            @NotNull   Set<AlcoholType> alcoholTypes
    ) {
        return new AlcoholTurnoverReportBuilder(
                IntervalCriteria.betweenIncludingLower(from.toDate(), to.plusDays(1).toDate()),
                alcoholTypes, usedTransactions, stores).build();
    }

    public static AlcoholReturnReport buildAlcoholReturnReport(
            @NotNull DateInfo from, @NotNull DateInfo to,
            @NotNull Collection<TransactionType> usedTransactions,
            @Nullable  Collection<Store> stores,
            @NotNull   Set<AlcoholType> alcoholTypes) {

        return new AlcoholReturnReportBuilder(
                IntervalCriteria.betweenIncludingLower(from.toDate(), to.plusDays(1).toDate()),
                alcoholTypes, usedTransactions, stores).build();
    }

    /**
     * Each part gets its own transaction types but the same period, stores and alcohol types; the
     * three builders run one after another.
     */
    @Op
    @UsesDB
    public static AlcoholReport buildAlcoholReport(
            @Arg("from") @NotNull DateInfo from, @Arg("to") @NotNull DateInfo to,
            @Arg("usedTurnoverTransactions") @NotNull Collection<TransactionType> usedTurnoverTransactions,
            @Arg("usedIncomeTransactions") @NotNull Collection<TransactionType> usedIncomeTransactions,
            @Arg("usedReturnTransactions") @NotNull Collection<TransactionType> usedReturnTransactions,
            @Arg("stores") @Nullable Collection<Store> stores,
            @Arg("alcoholTypes") @NotNull Set<AlcoholType> alcoholTypes) {

        final AlcoholTurnoverReport alcoholTurnoverReport =
                buildAlcoholTurnoverReport(from, to, usedTurnoverTransactions, stores, alcoholTypes);

        final AlcoholIncomeReport alcoholIncomeReport =
                buildAlcoholIncomeReport(from, to, usedIncomeTransactions, stores, alcoholTypes);

        final AlcoholReturnReport alcoholReturnReport =
                buildAlcoholReturnReport(from, to, usedReturnTransactions, stores, alcoholTypes);

        return new AlcoholReport(alcoholTurnoverReport, alcoholIncomeReport, alcoholReturnReport);
    }

    /**
     * Loads every non-deleted product and keeps those whose alcohol class group type is in the
     * set; products without an alcohol class are dropped.
     */
    public static Collection<Product> getProductsOfAlcoholTypes(Set<AlcoholType> alcoholTypes) {
        return RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Product.class).stream()
                .filter(p -> {
                    final AlcoholClass alcoholClass = p.getAlcoholClass();
                    try {
                        return alcoholClass != null &&
                                alcoholTypes.contains(alcoholClass.getAlcoholClassGroup().getType());
                    } catch (Exception e) {
                        // Only reached with a non-null alcoholClass, because a null class returns
                        // false before any call that could throw, so getName() here is safe to
                        // call.
                        throw DisplayableException
                                .message(RestoServerErrors.AlcoholService_badAlcoholClassGroup, p.getName(), alcoholClass.getName())
                                .cause(e);
                    }
                })
                .collect(Collectors.toList());
    }

	@UsesDB
	private static void fillAlcoholSalesReportInternal(@NotNull AlcoholSalesReport result,
                                                       @NotNull List<AccountingTransaction> transactions) {
		for (AccountingTransaction transaction : transactions) {
            // Only transactions whose source account is a Store count; other source accounts are
            // skipped.
            if (transaction.getAccountFrom().isStore() && transaction.getAccountFrom() instanceof Store) {
                Store store = (Store) transaction.getAccountFrom();

                // This store check is what limits the rows to the chosen stores when the query had
                // no IN clause.
                if (!result.getStoreIds().contains(store.getId()))
                    continue;

                Guid documentId = transaction.getDocumentId();
                // Transactions without a document id are dropped even when no sale documents were
                // specified.
                if (documentId != null &&
                        (result.getSaleDocumentIds() == null || result.getSaleDocumentIds().contains(documentId))) {
                    Product product = transaction.getProductFrom();
                    // The item takes the transaction's date and its source amount.
                    if (product != null && product.getIsPercentageOfAlcoholApplicable()) {
                        AlcoholSalesReportItem reportItem = new AlcoholSalesReportItem(transaction.getDate(),
                                product, transaction.getAmountFrom());
                        result.getItems().add(reportItem);
                    }
                }
            }
        }
	}
}
