/*
 * Turns profit and loss balances into a tree report with one data column per grouping key and a
 * closing total column. newInstancePnL wires a ProfitAndLossDataSource, choosing the date
 * projection from the detalization and sharing one entity comparator for departments and
 * conceptions. build fetches the balances and makes a column for each key. createReport can fold
 * empty conceptions together, fills per-node amounts with income signs flipped, and builds the
 * tree inside a transaction. It then inserts extra builder columns after each data column and
 * finally moves key dates back one day for display. Throughout, entry i of the data list belongs
 * to data column i of the report.
 */
package resto.back.reports.pnl;

import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.back.accounting.AccountTypeGroup;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.pnl.DateDepartmentConceptionStructure;
import resto.back.accounting.dao.pnl.PnLSelectionType;
import resto.back.reports.BusinessDateSettings;
import resto.back.reports.DateDetalization;
import resto.back.reports.ReportColumn;
import resto.back.reports.ReportRow;
import resto.back.reports.TreeReportBuilder;
import resto.back.reports.TreeReportNode;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DateFormatSettings;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.db.hibernate.ConstantProjection;
import resto.db.hibernate.TypedProjection;
import resto.front.CafeSetup;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoReportResources;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Named;
import resto.utils.collect.AmountMap;

@SuppressWarnings("WeakerAccess")
public class ProfitAndLossReportBuilder {
    /**
     * Must be set before build; its end is treated as exclusive, so the shown end date is always
     * one day before getTo().
     */
    private IntervalCriteria<Date> dateCriteria;
    private BusinessDateSettings businessDateSettings;
    /**
     * Applied in insertion order to every data column, including the total column.
     */
    private List<ColumnBuilder> columnBuilders = new ArrayList<>();
    private ProfitAndLossDataSource dataSource;
    private Collection<DepartmentEntity> departments;
    private boolean includeNullConception;
    /**
     * When set, keys whose conception counts as empty are folded into one key with a null
     * conception per date and department.
     */
    private boolean mergeEmptyConceptions;

    private ProfitAndLossReportBuilder() {
    }

    public IntervalCriteria<Date> getDateCriteria() {
        return dateCriteria;
    }

    public void setDateCriteria(IntervalCriteria<Date> dateCriteria) {
        this.dateCriteria = dateCriteria;
    }

    public ProfitAndLossDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(ProfitAndLossDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Needs a non-null dateCriteria when the detalization is null or trivial, because its end date
     * then becomes the constant projected date.
     */
    public static ProfitAndLossReportBuilder newInstancePnL(IntervalCriteria<Date> dateCriteria,
                                                            DateDetalization detalization,
                                                            @NotNull BusinessDateSettings businessDateSettings,
                                                            @NotNull DateFormatSettings dateFormatSettings,
                                                            Collection<Conception> conceptions,
                                                            @Nullable Collection<DepartmentEntity> departments,
                                                            List<PnLSelectionType> selection,
                                                            boolean includeNullConception, boolean mergeEmptyConceptions) {
        TypedProjection<Date> dateTypedProjection;
        // Only a non-trivial detalization splits transactions by date; otherwise a constant
        // projection of the interval end is used, so date does not split the data into several
        // columns.
        if (detalization != null && !detalization.isTrivial()) {
            dateTypedProjection = detalization.getHandler().getTypedProjection(
                dateFormatSettings, AccountingTransaction.DATE.getName());
        } else {
            dateTypedProjection = ConstantProjection.getInstance(dateCriteria.getTo());
        }

        // The raw casts let the one PersistedEntity comparator serve as both the department and
        // the conception comparator; dates use natural ordering.
        ProfitAndLossDataSource dataSource = new ProfitAndLossDataSource(dateTypedProjection,
            Ordering.natural(),
            AccountingTransaction.DEPARTMENT.typedGroupValue(),
            (Comparator<DepartmentEntity>)(Comparator)PNL_COMPARATOR,
            AccountingTransaction.CONCEPTION.typedGroupValue(),
            (Comparator<Conception>)(Comparator)  PNL_COMPARATOR,
            conceptions, departments,
            selection, includeNullConception);

        ProfitAndLossReportBuilder builder = new ProfitAndLossReportBuilder();
        builder.setDataSource(dataSource);
        builder.setDateCriteria(dateCriteria);
        builder.setBusinessDateSettings(businessDateSettings);
        builder.setDepartments(departments);
        builder.setIncludeNullConception(includeNullConception);
        builder.setMergeEmptyConceptions(mergeEmptyConceptions);
        return builder;
    }

    /**
     * Nulls sort first and identical references are equal, which also covers two nulls. Named
     * entities compare by Named.COMPARATOR with id as tiebreaker, so two distinct entities with
     * the same name still get a fixed order. o2 is cast based on o1's type, so both sides must be
     * the same kind of entity.
     */
    private static final Comparator<PersistedEntity> PNL_COMPARATOR = (o1, o2) -> {
        if (o1 != null && o2 == null) {
            return 1;
        }
        if (o1 == null && o2 != null) {
            return -1;
        }
        if (o1 == o2) {
            return 0;
        }
        //noinspection ConstantConditions
        if (o1 instanceof Named) {
            Named n1 = (Named)o1;
            Named n2 = (Named)o2;
            int result = Named.COMPARATOR.compare(n1, n2);
            if (result != 0) {
                return result;
            }
        }
        return o1.getId().compareTo(o2.getId());
    };

    public boolean isIncludeNullConception() {
        return includeNullConception;
    }

    public void setIncludeNullConception(boolean includeNullConception) {
        this.includeNullConception = includeNullConception;
    }

    public boolean isMergeEmptyConceptions() {
        return mergeEmptyConceptions;
    }

    public void setMergeEmptyConceptions(boolean mergeEmptyConceptions) {
        this.mergeEmptyConceptions = mergeEmptyConceptions;
    }

    public void setBusinessDateSettings(BusinessDateSettings businessDateSettings) {
        this.businessDateSettings = businessDateSettings;
    }

    public Collection<DepartmentEntity> getDepartments() {
        return departments;
    }

    public void setDepartments(Collection<DepartmentEntity> departments) {
        this.departments = departments;
    }

    public ProfitAndLossReport build() {

        // Falls back to the cafe's settings only when none were given to newInstancePnL or the
        // setter.
        if (businessDateSettings == null) {
            businessDateSettings = CafeSetup.getCafe().getBusinessDateSettings();
        }
        Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> periodAmountMap = dataSource.getData(dateCriteria);
        HashMap<DateDepartmentConceptionStructure, ProfitAndLossDataColumn> keyToColumn = new HashMap<>();
        // Every key's column spans the whole requested interval, not the key's own period; its
        // name comes from createDebugString.
        for (DateDepartmentConceptionStructure structure : periodAmountMap.keySet()) {
            String debugName = createDebugString(structure);
            ProfitAndLossDataColumn profitAndLossDataColumn = new ProfitAndLossDataColumn(debugName,
                dateCriteria.getFrom(),
                DateUtils.toDate(DateUtils.toLocalDateTime(dateCriteria.getTo()).minusDays(1)));
            keyToColumn.put(structure, profitAndLossDataColumn);
        }

        // Exclusive end turned into the last day shown: an interval ending at the start of day N+1
        // gives day N.
        Date actualDateTo = DateUtils.toDate(DateUtils.toLocalDateTime(dateCriteria.getTo()).minusDays(1));
        ProfitAndLossDataColumn totalColumn = new ProfitAndLossDataColumn(LocalizationUtil.getMessage(RestoReportResources.ProfitAndLossReport_total,
                CorporationService.getCurrencyShortName()), dateCriteria.getFrom(),
            actualDateTo);
        return createReport(periodAmountMap, keyToColumn, actualDateTo, totalColumn);
    }

    /**
     * Builds a three-line name of department, conception and date, with a missing department or
     * conception shown as an empty line; the date is shown one day earlier, as prepareDatesForUi
     * does.
     */
    private String createDebugString(DateDepartmentConceptionStructure structure) {
        String dateStr = DateUtils.DATE_FORMAT.format(DateUtils.toDate(DateUtils.toLocalDateTime(structure.getDate()).minusDays(1)));
        String departmentName = structure.getDepartment() == null ? "" : structure.getDepartment().getName();
        String conceptionName = structure.getConception() == null ? "" : structure.getConception().getName();
        return String.format("%s\n%s\n%s", departmentName, conceptionName, dateStr);
    }

    private ProfitAndLossReport createReport(Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> periodAmountMap,
                                             HashMap<DateDepartmentConceptionStructure, ProfitAndLossDataColumn> keyToColumn,
                                             Date actualDateTo, ProfitAndLossDataColumn totalColumn) {
        Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> actualPeriodAmountMap;
        Map<DateDepartmentConceptionStructure, ProfitAndLossDataColumn> actualKeyToColumn;

        // Both rebuilt maps are LinkedHashMaps, so they keep the order in which the source maps
        // are walked. Amounts for keys that collapse to the same null-conception key are combined
        // with AmountMap::addAll.
        if (mergeEmptyConceptions) {
            actualPeriodAmountMap = new LinkedHashMap<>();
            for (Map.Entry<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> entry : periodAmountMap.entrySet()) {
                DateDepartmentConceptionStructure keyToAdd = entry.getKey();
                if (keyToAdd.isConceptionEmpty()) {
                    keyToAdd = new DateDepartmentConceptionStructure(keyToAdd.getDate(), keyToAdd.getDepartment(), null);
                }
                actualPeriodAmountMap.merge(keyToAdd, entry.getValue(), AmountMap::addAll);
            }

            actualKeyToColumn = new LinkedHashMap<>();
            for (Map.Entry<DateDepartmentConceptionStructure, ProfitAndLossDataColumn> entry : keyToColumn.entrySet()) {
                DateDepartmentConceptionStructure keyToAdd = entry.getKey();
                if (keyToAdd.isConceptionEmpty()) {
                    keyToAdd = new DateDepartmentConceptionStructure(keyToAdd.getDate(), keyToAdd.getDepartment(), null);
                }
                // For a merged key only the first column met is kept, so its name comes from
                // whichever original key keyToColumn, a HashMap, happened to yield first.
                actualKeyToColumn.merge(keyToAdd, entry.getValue(), (oldValue, value) -> oldValue);
            }
        } else {
            actualPeriodAmountMap = periodAmountMap;
            actualKeyToColumn = keyToColumn;
        }

        ProfitAndLossAccountHierarchy hierarchy = new ProfitAndLossAccountHierarchy();
        ArrayList<Map<TreeReportNode, BigDecimal>> data = new ArrayList<>();
        // The key set fixes the column order. metainformation starts as a copy of it and loses
        // every key that gets no column, so it lines up with the data columns before the total.
        Set<DateDepartmentConceptionStructure> keys = actualPeriodAmountMap.keySet();
        ProfitAndLossReport report = new ProfitAndLossReport(TerminalSessionImpl.getOpDate(), dateCriteria.getFrom(), actualDateTo);
        AmountMap<TreeReportNode, BigDecimal> totalData = AmountMap.newInstance();
        List<DateDepartmentConceptionStructure> metainformation = new ArrayList<>(keys);
        fillReportWithData(actualPeriodAmountMap, actualKeyToColumn, totalColumn, hierarchy, data, keys, report, totalData, metainformation);
        report.setColumnsMetaInformation(metainformation);
        // buildReport, then addAdditionalColumns, then prepareDatesForUi: the date shift changes
        // the key objects themselves, which are still hash map keys, so it has to come last.
        buildReport(hierarchy, data, report);
        addAdditionalColumns(hierarchy, data, report);
        prepareDatesForUi(report);
        return report;
    }

    /**
     * Calls setDate on the same structure objects that served as map keys, moving each back by one
     * day.
     */
    private void prepareDatesForUi(ProfitAndLossReport report) {
        for (DateDepartmentConceptionStructure structure : report.getColumnsMetaInformation()) {
            structure.setDate(DateUtils.toDate(DateUtils.toLocalDateTime(structure.getDate()).minusDays(1)));
        }
    }

    /**
     * Walks a snapshot of the data columns, so entry i of data still matches column i while the
     * live list grows. Each builder's column goes right after the previous insertion. Example:
     * columns A and Total with two builders end as A, A1, A2, Total, T1, T2.
     */
    private void addAdditionalColumns(ProfitAndLossAccountHierarchy hierarchy, ArrayList<Map<TreeReportNode, BigDecimal>> data, ProfitAndLossReport report) {
        List<ReportColumn> dataColumns = new ArrayList<>(report.getDataColumns());
        for (int i = 0; i < dataColumns.size(); i++) {
            ReportColumn dataColumn = dataColumns.get(i);
            Map<TreeReportNode, BigDecimal> columnData = data.get(i);

            // The position is looked up in the live list because columns inserted for earlier data
            // columns have moved this one to the right.
            int index = report.getDataColumns().indexOf(dataColumn);
            if (index < 0) {
                throw Exceptions.illegalArgument("Column is not part of report: %s, %s", dataColumn, report);
            }

            for (ColumnBuilder columnBuilder : columnBuilders) {
                ReportColumn column = columnBuilder.createColumn(hierarchy, (ProfitAndLossDataColumn)dataColumn);
                report.addDataColumn(column, index + 1);
                Map<ReportRow, BigDecimal> newColumnData = columnBuilder.getColumnData(hierarchy, columnData, report, (ProfitAndLossDataColumn)dataColumn);
                for (Map.Entry<ReportRow, BigDecimal> newColumnEntry : newColumnData.entrySet()) {
                    report.set(newColumnEntry.getKey(), column, newColumnEntry.getValue());
                }
                index++;
            }
        }
    }

    /**
     * Runs inside a transaction and registers the hierarchy's net profit node as necessary before
     * building.
     */
    private void buildReport(ProfitAndLossAccountHierarchy hierarchy, ArrayList<Map<TreeReportNode, BigDecimal>> data, ProfitAndLossReport report) {
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            TreeReportBuilder builder = new TreeReportBuilder(data, report);
            builder.addNeccessaryNode(hierarchy.getNetProfitNode());
            builder.build();
        });
    }

    /**
     * Sums each key's accounts into hierarchy nodes. Accounts outside INCOME_EXPENSES are skipped
     * even if they reached the map. INCOME and OTHER_INCOME amounts are negated, so an income
     * balance of -500 enters the column as 500.
     */
    private void fillReportWithData(Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> periodAmountMap,
                                    Map<DateDepartmentConceptionStructure, ProfitAndLossDataColumn> keyToColumn,
                                    ProfitAndLossDataColumn totalColumn, ProfitAndLossAccountHierarchy hierarchy,
                                    ArrayList<Map<TreeReportNode, BigDecimal>> data, Set<DateDepartmentConceptionStructure> keys,
                                    ProfitAndLossReport report, AmountMap<TreeReportNode, BigDecimal> totalData,
                                    List<DateDepartmentConceptionStructure> metainformation) {
        for (DateDepartmentConceptionStructure key : keys) {
            AmountMap<Account, BigDecimal> amountMap = periodAmountMap.get(key);
            AmountMap<TreeReportNode, BigDecimal> columnData = AmountMap.newInstance();
            for (Account account : amountMap.getKeys()) {
                if (account.getType().getGroup() == AccountTypeGroup.INCOME_EXPENSES) {
                    TreeReportNode node = hierarchy.getAccountNode(account);
                    BigDecimal amount = amountMap.getAmount(account);
                    if (account.getType() == AccountType.INCOME || account.getType() == AccountType.OTHER_INCOME) {
                        amount = amount.negate();
                    }
                    columnData.add(node, amount);
                    // The total takes every key's amounts, even for keys whose column is later
                    // dropped.
                    totalData.add(node, amount);
                }
            }
            // A key gets a column only if it has one in keyToColumn and at least one node amount;
            // otherwise it leaves metainformation so that list stays aligned with the columns.
            if (keyToColumn.containsKey(key) && !columnData.isEmpty()) {
                ProfitAndLossDataColumn column = keyToColumn.get(key);
                report.addDataColumn(column);
                data.add(columnData.getAmounts());
            } else {
                metainformation.remove(key);
            }
        }
        // The total column always comes last and is added even when no other column was.
        report.addDataColumn(totalColumn);
        data.add(totalData.getAmounts());
    }

    /**
     * Only builders added before build take effect.
     */
    public void addColumnBuilder(ColumnBuilder columnBuilder) {
        columnBuilders.add(columnBuilder);
    }
}
