/*
 * Backs the remote accounting_reports service with two static operations, and each one checks a
 * view permission before it builds its report. The balance operation gathers opening totals and
 * per-period turnover into one date-keyed map. It then walks the period boundary dates,
 * accumulating totals per account, and turns every boundary after the first into a balance column
 * whose cell map feeds a tree builder run inside a database transaction. The profit and loss
 * operation fills in default business date settings, configures a report builder with optional
 * spreading and revenue-percent extras, and returns what that builder builds.
 */
package resto.back.reports;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.back.accounting.AccountTypeGroup;
import resto.back.accounting.aggregation.TransactionAggregationStrategy;
import resto.back.accounting.dao.AccountingBalanceSelector;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.accounting.dao.pnl.PnLSelectionType;
import resto.back.reports.balance.BalanceAccountHierarchy;
import resto.back.reports.balance.BalanceDataColumn;
import resto.back.reports.balance.BalanceReport;
import resto.back.reports.pnl.AccountTypePercentColumnBuilder;
import resto.back.reports.pnl.ProfitAndLossReport;
import resto.back.reports.pnl.ProfitAndLossReportBuilder;
import resto.back.reports.pnl.SpreadingProfitAndLossDataProcessor;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DateFormatSettings;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.index.IntervalCriteria;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.collect.AmountMap;

/**
 * Методы бэкофиса для получения отчетов по учету.
 */
@RemoteService(name = "accounting_reports")
public class AccountingReportsService {

    /**
     * Получение баланса.
     * 
     * @param dateAt
     *            дата, на которую строится баланс
     * @param departments
     * На какие подразделения строить оборот
     * @param detalization
     *            гранулированность
     * @param detalizationFrom
     *            дата с которой считается оборот
     * @return Отчет о балансе
     */
    @Op
    @UsesDB
    public static BalanceReport selectBalance(
        @Arg("dateAt") DateInfo dateAt,
        @Arg("department") @Nullable Collection<DepartmentEntity> departments,
        @Arg("detalization") DateDetalization detalization,
        @Arg("detalizationFrom") DateInfo detalizationFrom) {
        
        // The permission check comes first, so nothing is read for a caller without the balance
        // sheet right; a null department collection is passed on as null, otherwise it is copied
        // into a set.
        PermissionHelper.checkResponsibilityAndPermissions(Collections.singleton(Permission.CAN_VIEW_BALANCE_SHEET_REPORT), departments != null ? Sets.newHashSet(departments) : null, null);
        // Составляем отчет о движении средств на счетах
        // Получаем данные об оборотах
        final Date dStartDate = detalizationFrom.toDate();
        // One day is added to dateAt so that it works as an exclusive end bound that still covers
        // dateAt itself; it is also the last boundary in dates.
        final Date dEndDate = dateAt.plusDays(1).toDate();
        DateFormatSettings dateSettings = CorporationService.getCorporation().getDateFormatSettings();

        // 1. Сначала считаем начальные остатки (на дату, предшествующую dStartDate)
        SortedMap<Date, AmountMap<Account, BigDecimal>> periodAmountMap = new TreeMap<>();
        IntervalCriteria<Date> dateCriteria = IntervalCriteria.betweenIncludingLower(dStartDate,
                dEndDate);
        // Opening balances, which are the totals per account up to dStartDate and are limited to
        // the given departments when there are any, are stored under the dStartDate key so they
        // enter the running total at the first boundary.
        periodAmountMap
            .put(
                    dStartDate,
                    departments != null ? RestoServiceLocator.get(TransactionsDao.class).getTotalGroupedSumForDepartments(dStartDate, departments) : RestoServiceLocator
                        .get(TransactionsDao.class).getTotalGroupedSum(dStartDate));
        // Turnover is queried only for a non-empty interval; its per-date maps are merged into the
        // same sorted map, grouped by the detalization handler and summed per account, with a
        // department filter only when departments were given.
        if (!IntervalCriteria.isEmpty(dateCriteria)) {
            periodAmountMap // 2. Заносим до кучи все остальное (от одной до дат)
                .putAll(AccountingBalanceSelector.selectTurnoverDetailedByDate(
                        dateCriteria,
                        detalization.getHandler(),
                        dateSettings,
                        TransactionAggregationStrategy.SUM_BY_ACCOUNT,
                        departments == null ? null : (accountProp, counteragentProp, productProp, fromFlag) -> AccountingBalanceSelector.AT_DEPARTMENT.isIn(departments)));
        }
        List<Date> dates;
        // A trivial detalization gives a single period from dStartDate to dEndDate; otherwise the
        // handler's boundary dates are used and either end is added when absent, so both ends are
        // always present.
        if (detalization.isTrivial()) {
            dates = Arrays.asList(dStartDate, dEndDate);
        } else {
            dates = detalization.getHandler()
                .getAllDates(dStartDate, dEndDate, dateSettings);
            if (!dates.contains(dStartDate)) dates.add(0, dStartDate);
            if (!dates.contains(dEndDate)) dates.add(dEndDate);
        }

        // Накопленная прибыль/убыток на начало каждого периода
        final BigDecimal[] retainedEarnings = new BigDecimal[dates.size()];
        boolean hasRetainedEarnings = false;
        // retainedEarnings[i] is the sum of income and expense amounts stored under dates[0..i-1];
        // with -100 under dates[0] and 40 under dates[1], the array starts 0, -100, -60. The
        // amounts of the last date are never added, because the loop stops one step short.
        retainedEarnings[0] = BigDecimal.ZERO;
        BigDecimal retainedEarningsCurrent = BigDecimal.ZERO;
        for (int i = 0; i < dates.size() - 1; i++) {
            Date date = dates.get(i);
            AmountMap<Account, BigDecimal> data = periodAmountMap.get(date);
            if (data != null) {
                for (Account account : data.getKeys()) {
                    if (account.getType().getGroup() == AccountTypeGroup.INCOME_EXPENSES) {
                        retainedEarningsCurrent = retainedEarningsCurrent.add(
                            data.getAmount(account));
                    }
                }
            }
            retainedEarnings[i + 1] = retainedEarningsCurrent;
            // The retained earnings nodes are emitted only if some running total is non-zero.
            hasRetainedEarnings |= retainedEarningsCurrent.signum() != 0;
        }

        // MIN_DATE is only a placeholder: index 0 overwrites prevDate before any column reads it.
        Date prevDate = DateUtils.MIN_DATE;
        BalanceAccountHierarchy hierarchy = new BalanceAccountHierarchy();
        List<Map<TreeReportNode, BigDecimal>> data = new ArrayList<>();
        AmountMap<Account, BigDecimal> amountTotalMap = AmountMap.newInstance();
        BalanceReport report = new BalanceReport(TerminalSessionImpl.getOpDate(), dStartDate,
                hierarchy.getNetIncomeNode().getId());

        for (int i = 0; i < dates.size(); i++) {
            Date date = dates.get(i);
            AmountMap<Account, BigDecimal> amountMap = periodAmountMap.get(date);
            // amountTotalMap accumulates every period map seen so far, so each column holds
            // cumulative balances that start from the opening totals under dStartDate.
            if (amountMap != null) amountTotalMap.addAll(amountMap);
            Map<TreeReportNode, BigDecimal> columnData = new HashMap<TreeReportNode, BigDecimal>();
            for (Account account : amountTotalMap.getKeys()) {
                TreeReportNode node = hierarchy.getAccountNode(account);
                BigDecimal amount = amountTotalMap.getAmount(account);
                // Amounts of accounts outside the asset group are negated, so liabilities, equity
                // and income/expense accounts show the opposite sign to their stored sums.
                if (account != null && account.getType().getGroup() != AccountTypeGroup.ASSETS)
                    amount = amount.negate();
                columnData.put(node, amount);
            }

            /*
             * *** Обработка прибыли/убытка *** Добавляем по прибыли к каждому дню и, в конце,
             * добавляем узел "Нераспределенная прибыль"
             */
            if (hasRetainedEarnings) {
                // The negated node gets the cumulative income/expense total for this boundary and
                // the retained earnings node gets its negation, for example -60 and 60 with the
                // numbers above.
                columnData.put(hierarchy.getRetainedEarningsNegatedNode(), retainedEarnings[i]);
                columnData.put(hierarchy.getRetainedEarningsNode(), retainedEarnings[i].negate());
            }
            
            // The first boundary only seeds the running totals; every later boundary yields one
            // column, and the column and its cell map are added together so that report columns
            // and data stay index-aligned.
            if (i > 0) {
                // Финансовые колонки
                Date reportDateTo = DateUtils.toDate(DateUtils.toLocalDate(date).minusDays(1)); 	// включительно!
                Date reportDateFrom = prevDate; // включительно!
                String dateStr = DateUtils.DATE_FORMAT.format(reportDateTo);
                
                report.addDataColumn(new BalanceDataColumn(dateStr, reportDateFrom, reportDateTo));
                data.add(columnData);
            }
            prevDate = date;
        }
        
        // Добавление стили и все такое...
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            // The builder runs inside runTransacted, and the assets and liabilities/equity nodes
            // are passed to addNeccessaryNode before build.
            TreeReportBuilder builder = new TreeReportBuilder(data, report);
            builder.addNeccessaryNode(hierarchy.getAssetsNode());
            builder.addNeccessaryNode(hierarchy.getLiabilitiesEquityNode());
            builder.build();
        });
        
        return report;
    }
    
    /**
     * Performs the same check as the balance operation, but for the profit and loss view right.
     */
    private static void checkPandLResponsibilityAndPermissions(@Nullable Set<DepartmentEntity> departments) {
        PermissionHelper.checkResponsibilityAndPermissions(Collections.singleton(Permission.CAN_VIEW_PANDL_REPORT), departments, null);
    }
    
    /**
     * Получение отчета о прибылях/убытках по датам и подразделениям
     * 
     * @param dateFrom дата с которой начинать 
     * @param dateTo дата по которую
     * @param detalization - грануляция (по дням, неделям, месяцам...)
     * @param departments - подразделения, по которым строим
     * @param conceptions - концепции, по которым строим
     * @param spreadNullConception - распределять ли потом незаполненые концепции?
     * @param includeRevenuePercent - включить ли в отчет процент от дохода
     * @param selection - список типов выборки
     * @return отчет о прибылях/убытках
     */
	@Op
    @UsesDB
    public static ProfitAndLossReport selectProfitAndLossByDateDepartmentConception(
        @Arg("dateFrom") DateInfo dateFrom,
        @Arg("dateTo") DateInfo dateTo,
        @Arg("detalization") DateDetalization detalization,
        @Arg("businessDateSettings") BusinessDateSettings businessDateSettings,
        @Arg("departments") Set<DepartmentEntity> departments,
        @Arg("conceptions") Collection<Conception> conceptions,
        @Arg("spreadNullConception") boolean spreadNullConception,
        @Arg("includeRevenuePercent") boolean includeRevenuePercent,
        @Arg("includeNullConception") boolean includeNullConception,
        @Arg("mergeEmptyConceptions") boolean mergeEmptyConceptions,
        @Arg("selection") List<PnLSelectionType> selection) {
        
    	// departments is already a set; it is copied, or passed on as null, before the permission
    	// check.
    	checkPandLResponsibilityAndPermissions(departments != null ? Sets.newHashSet(departments) : null);
        // A null argument falls back to the cafe's business date settings.
        if (businessDateSettings == null) {
            businessDateSettings = CafeSetup.getCafe().getBusinessDateSettings();
        }
                
        // The period becomes business-day criteria built from the two local dates; every filter
        // and flag except spreading and revenue percent goes into the builder here.
        ProfitAndLossReportBuilder builder = ProfitAndLossReportBuilder.newInstancePnL(
                DateUtils.getBizDaysCriteria(dateFrom.toLocalDate(), dateTo.toLocalDate()),
                detalization, businessDateSettings, CorporationService.getCorporation().getDateFormatSettings(), conceptions, departments, selection, includeNullConception, mergeEmptyConceptions);
                
        
        // Both extras have to be registered before build() below: spreading is a post-processor on
        // the data source, and the revenue percent column is computed against the INCOME account
        // type.
        if (spreadNullConception)
            builder.getDataSource().addPostProcessor(
                    new SpreadingProfitAndLossDataProcessor());
        if (includeRevenuePercent)
            builder.addColumnBuilder(new AccountTypePercentColumnBuilder(
                    AccountType.INCOME));

        ProfitAndLossReport report = builder.build();
        
        return report;
    }
}
