/*
 * Manages budget plan documents and fills their items with actual figures from accounting and
 * sales data. Plans and their items are saved as separate entities linked by the item's
 * budgetPlanId, so the readers clear each plan's item list and rebuild it from all stored items.
 * Saving and status changes run inside EntityManager transactions, between updating() and
 * update(), and record a user event. The fill methods take a plan record whose start date fixes
 * one month: they query per-day P&L balances or per-session payment totals for that month, or for
 * the matching period a year earlier, and write each daily total into the item whose period number
 * is that day of the month.
 */
package resto.back.reports.budget;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionSpecification;
import resto.back.accounting.aggregation.TransactionAggregationStrategy;
import resto.back.accounting.dao.pnl.AccountingBalanceSelectorPnL;
import resto.back.accounting.dao.pnl.DateDepartmentConceptionStructure;
import resto.back.accounting.dao.pnl.PnLAccountingSelectorComparator;
import resto.back.accounting.dao.pnl.PnLSelectionType;
import resto.back.documents.DocumentStatus;
import resto.back.reports.DateDetalization;
import resto.back.reports.pnl.ProfitAndLossDataSource;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.XMLConverter;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedProjection;
import resto.event.UserEventBuilder;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Named;
import resto.utils.collect.AmountMap;
import resto.web.EventsService;

public class BudgetPlanDao {
    /**
     * Marks a plan item record as having no id yet; fillWithNewItems treats it the same as a null
     * id.
     */
    public static final Guid EMPTY_GUID = Guid.EMPTY;
    /**
     * Its value 1 is used as a day of month in getMonthlyBudgetPlanEndDay, not as a month.
     */
    public static final int FIRST_MONTH_OF_YEAR = 1;

    /**
     * Only the status and the event change here; items are left alone. Restoring always sets NEW,
     * whatever status the plan had before it was deleted.
     */
    public void setDeletedStatus(@NotNull Guid budgetPlanId, boolean deleted) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            BudgetPlan budgetPlan = em.getStrict(BudgetPlan.class, budgetPlanId);
            // Changes are made between updating() and update(), the same bracket saveBudgetPlan
            // uses for a new plan.
            budgetPlan.updating();
            if (deleted) {
                budgetPlan.setStatus(DocumentStatus.DELETED);
                fireBudgetPlanEvent("budgetPlanDeleted");
            } else {
                budgetPlan.setStatus(DocumentStatus.NEW);
                fireBudgetPlanEvent("budgetPlanUndeleted");
            }
            budgetPlan.update();
        });
    }

    /**
     * Returns an unsaved record built from a deep clone of the stored plan. Creator and modifier
     * are cleared so that saveBudgetPlan fills them from the current session. Each item gets a
     * fresh id, so saving the copy creates new item rows instead of overwriting the source plan's
     * items.
     */
    public BudgetPlanDocumentListRecord copyBudgetPlan(@NotNull Guid budgetPlanId) {

        BudgetPlan budgetPlan = getBudgetPlan(budgetPlanId);
        if (budgetPlan != null) {
            BudgetPlan newBudgetPlan =
                    XMLConverter.INSTANCE.deepClone(budgetPlan, EntitiesCutoffStrategies.getByValueCachedEntityStrategy(), true, false);
            newBudgetPlan.setUserCreated(null);
            newBudgetPlan.setUserModified(null);
            BudgetPlanDocumentListRecord budgetPlanDocumentListRecord = new BudgetPlanDocumentListRecord(newBudgetPlan);
            for (BudgetPlanDocumentItemListRecord item : budgetPlanDocumentListRecord.getItems()) {
                // Points every item at the record's budget id so the items are linked to the copy
                // rather than to the source plan.
                item.setBudgetPlanId(budgetPlanDocumentListRecord.getBudgetId());
                item.setId(Guid.next());
            }
            return budgetPlanDocumentListRecord;
        } else {
            // Only reached if getBudgetPlan returns null; getStrict is used there to load the
            // plan.
            throw new IllegalStateException("BugetPlan " + budgetPlanId + " not found");
        }
    }

    /**
     * Inserts a new plan when no plan with the record's budget id is stored, otherwise updates the
     * stored one. Header fields are copied in both cases. Creation date and user are set only when
     * still empty, so an existing plan keeps its original creator.
     */
    public void saveBudgetPlan(@NotNull BudgetPlanDocumentListRecord newPlanDto) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Looked up before the transaction starts; whether it is null decides both the branch
        // below and which event is fired at the end.
        BudgetPlan oldPlan = em.get(BudgetPlan.class, newPlanDto.getBudgetId());

        em.runTransacted(() -> {
            BudgetPlan plan = oldPlan;
            if (oldPlan == null) {
                plan = new BudgetPlan(newPlanDto.getBudgetId(), newPlanDto.getStartDate(), newPlanDto.getNumber());
                // The plan is saved first and only then given items, each of which is merged and
                // saved on its own before being added to the plan's list.
                plan.save();
                plan.updating();
                for (BudgetPlanDocumentItemListRecord itemDto : newPlanDto.getItems()) {
                    // Empty rows of the record are skipped, so a new plan stores only items that
                    // carry a plan value or a fact.
                    if (itemIsFilled(itemDto)) {
                        // Record ids are replaced, so an id coming from the client is never reused
                        // for a new plan's items.
                        itemDto.setId(Guid.next());
                        BudgetPlanItem newItem = new BudgetPlanItem(itemDto);
                        newItem.mergeSaveOrUpdate();
                        plan.getItems().add(newItem);
                    }
                }
                plan.update();
            } else {
                plan.setStartDate(newPlanDto.getStartDate());
                plan.setDocumentNumber(newPlanDto.getNumber());
                fillWithNewItems(plan, newPlanDto);
            }

            plan.setBudgetType(newPlanDto.getBudgetType());
            plan.setComment(newPlanDto.getComment());
            plan.setStatus(newPlanDto.getDocumentStatus());

            plan.setDateModified(TerminalSessionImpl.getOpDate());
            plan.setUserModified(TerminalSessionImpl.getUserSafe());

            if (plan.getDateCreated() == null) {
                plan.setDateCreated(TerminalSessionImpl.getOpDate());
            }
            if (plan.getUserCreated() == null) {
                plan.setUserCreated(TerminalSessionImpl.getUserSafe());
            }

            if (oldPlan == null) {
                fireBudgetPlanEvent("budgetPlanCreated");
            } else {
                fireBudgetPlanEvent("budgetPlanSaved");
            }
        });
    }

    /**
     * An item counts as filled if its plan value is neither null nor zero, or if either fact value
     * is set, even when that fact is zero. For example plan 0 with fact 0 is filled, while plan 0
     * with no facts is not.
     */
    private boolean itemIsFilled(BudgetPlanDocumentItemListRecord item) {
        return !DecimalUtils.isNullOrZero(item.getPlanValue()) || item.getFactValue() != null || item.getFactValueLastYear() != null;
    }

    /**
     * Merges the record's items into an existing plan. Old items are indexed both by id and by
     * natural key so that rows sent without an id can still match a stored item. The plan's new
     * item list is the values of idToItem, so stored items the record does not mention are kept,
     * and the order of the list is not kept.
     */
    private void fillWithNewItems(BudgetPlan plan, BudgetPlanDocumentListRecord planDto) {
        Map<Guid, BudgetPlanItem> idToItem = new HashMap<>();
        Map<BudgetPlanItemNaturalKeyBean, BudgetPlanItem> keyToItem = new HashMap<>();
        for (BudgetPlanItem item : plan.getItems()) {
            idToItem.put(item.getId(), item);
            keyToItem.put(new BudgetPlanItemNaturalKeyBean(item), item);
        }

        for (BudgetPlanDocumentItemListRecord itemDto : planDto.getItems()) {
            // A row without an id is stored only if it is filled; an empty row without an id is
            // dropped.
            if (itemDto.getId() == null || EMPTY_GUID.equals(itemDto.getId())) {
                // item is missing id, search, maybe we can find matching item by natural key
                if (itemIsFilled(itemDto)) {
                    // Matching by natural key stops a second stored item from being created for
                    // the same key when the client sends no id.
                    BudgetPlanItem existingItem = keyToItem.get(new BudgetPlanItemNaturalKeyBean(itemDto));
                    if (existingItem == null) {
                        // it is new item, create new id
                        itemDto.setId(Guid.next());
                    } else {
                        // there is already item with such natural key, reuse its id
                        itemDto.setId(existingItem.getId());
                    }
                    BudgetPlanItem newItem = new BudgetPlanItem(itemDto);
                    newItem.mergeSaveOrUpdate();
                    // Putting the new item under the reused id replaces the old instance in the
                    // final list.
                    idToItem.put(itemDto.getId(), newItem);
                }
            } else if (idToItem.containsKey(itemDto.getId())) {
                // the item with such id already exists, update it
                BudgetPlanItem newItem = new BudgetPlanItem(itemDto);
                newItem.mergeSaveOrUpdate();
                idToItem.put(itemDto.getId(), newItem);
            }
        }

        plan.setItems(Lists.newArrayList(idToItem.values()));
    }

    /**
     * Returns every stored plan, whatever the budget type. Items are attached only to plans of the
     * given type, or to all plans when budgetType is null, so plans of other types come back with
     * an empty item list. Every item is checked against every plan.
     */
    public Collection<BudgetPlan> getBudgetPlans(BudgetType budgetType) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        Collection<BudgetPlan> budgetPlans = em.getAll(BudgetPlan.class);
        Collection<BudgetPlanItem> budgetPlanItems = em.getAll(BudgetPlanItem.class);
        for (BudgetPlan budgetPlan : budgetPlans) {
            // The item list is cleared first so items already held by the loaded plan are not
            // listed twice.
            budgetPlan.getItems().clear();
            if (budgetType == null || budgetPlan.getBudgetType() == budgetType) {
                for (BudgetPlanItem item : budgetPlanItems) {
                    if (item.getBudgetPlanId().equals(budgetPlan.getId())) {
                        budgetPlan.getItems().add(item);
                    }
                }
            }
        }
        return budgetPlans;
    }

    /**
     * Loads one plan by id and rebuilds its item list from all stored items whose budgetPlanId
     * equals the plan's id.
     */
    public BudgetPlan getBudgetPlan(Guid budgetPlanId) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        BudgetPlan budgetPlan = entityManager.getStrict(BudgetPlan.class, budgetPlanId);
        Collection<BudgetPlanItem> budgetPlanItems = entityManager.getAll(BudgetPlanItem.class);

        budgetPlan.getItems().clear();
        for (BudgetPlanItem item : budgetPlanItems) {
            if (item.getBudgetPlanId().equals(budgetPlan.getId())) {
                budgetPlan.getItems().add(item);
            }
        }
        return budgetPlan;
    }

    /**
     * Only the event type is recorded; no plan id is attached to the event.
     */
    private void fireBudgetPlanEvent(String eventType) {
        UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.getEvent().save();
    }

    /**
     * Returns P&L account balances grouped by month, conception and department for the business
     * days between the two dates. A null department collection is passed to the selector
     * unchanged.
     */
    public static Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> getRawDepartmentDateDataByAccounts(
            @Nullable Collection<DepartmentEntity> departments, Date dateFrom, Date dateTo) throws IllegalStateException {
        // When both dates are null the message names only dateFrom.
        if (dateFrom == null || dateTo == null) {
            throw new IllegalStateException(
                    "DateTo and DateFrom must be set: " + (dateFrom == null ? "dateFrom is null; " : "dateTo is null"));
        }
        IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);

        @SuppressWarnings("unchecked")
        TypedProjection<Date> dateDetalization =
                DateDetalization.MONTH.getHandler().getTypedProjection(
                        CorporationService.getCorporation().getDateFormatSettings(), AccountingTransaction.DATE.getName());

        PnLAccountingSelectorComparator accountingSelectorSettings = new PnLAccountingSelectorComparator();
        // Sort order for the three grouping levels is date, then conception, then department, as
        // set in the comparator order below.
        accountingSelectorSettings.setDateComparator(Ordering.natural());
        accountingSelectorSettings.setDepartmentComparator(Named.COMPARATOR);
        accountingSelectorSettings.setConceptionComparator(Named.COMPARATOR);
        accountingSelectorSettings.setDateProjection(dateDetalization);
        accountingSelectorSettings.setDepartmentProjection(AccountingTransaction.DEPARTMENT.typedGroupValue());
        accountingSelectorSettings.setConceptionProjection(AccountingTransaction.CONCEPTION.typedGroupValue());
        accountingSelectorSettings.setComparatorOrder(
                Arrays.asList(PnLSelectionType.DATE, PnLSelectionType.CONCEPTION, PnLSelectionType.DEPARTMENT));

        // Only P&L accounts are selected, through getAccountSpecification, and amounts are summed
        // per account.
        return AccountingBalanceSelectorPnL.selectBalanceForDateDepartmentConception(dateCriteria, accountingSelectorSettings,
                TransactionAggregationStrategy.SUM_BY_ACCOUNT, getAccountSpecification(), departments, null, false);
    }

    /**
     * The P&L account collection is read once per call and captured by the lambda. Only the
     * account property is checked; counteragent, product and the from flag are ignored.
     */
    private static AccountingTransactionSpecification getAccountSpecification() {
        final Collection<Account> earningsAccounts = ProfitAndLossDataSource.getPnLAccounts();
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> accountProperty.isIn(earningsAccounts);
    }

    /**
     * Fills the actual or last-year value of every MONTHLY_INCOME item of the plan's month from
     * daily P&L balances. Other item types are not touched. Items for which no data row matches
     * keep the value they had.
     */
    public void fillMonthlyIncomeInfoForBudget(BudgetPlanDocumentListRecord budgetPlan, Collection<DepartmentEntity> departments,
                                               boolean fillPrevYear) {
        Date dateFrom = budgetPlan.getStartDate();
        // The period ends one second before midnight at the end of the start month.
        Date dateTo = getMonthlyBudgetPlanEndDay(budgetPlan.getStartDate());
        // Returns early when the month ends before the period start and every item already has the
        // value this call would fill.
        if (!shouldContinue(budgetPlan, fillPrevYear, dateTo)) {
            return;
        }
        int shiftDays = 0;
        if (fillPrevYear) {
            // The period is moved back one year by week. shiftDays is the length of that move in
            // whole days; item dates are later moved back by the same amount to find the matching
            // rows. For example, with a shift of 364 days an item for day 10 reads the row 364
            // days before day 10 of the plan's month.
            Date dateFromLastYear = DateUtils.getLastYearDateByWeek(dateFrom);
            Duration duration = DateUtils.getDuration(dateFromLastYear, dateFrom);
            shiftDays = (int) duration.toDays();
            dateFrom = dateFromLastYear;
            dateTo = DateUtils.getLastYearDateByWeek(dateTo);
        }
        PnLAccountingSelectorComparator accountingSelectorSettings = new PnLAccountingSelectorComparator();
        accountingSelectorSettings.setDateComparator(Ordering.natural());
        accountingSelectorSettings.setDepartmentComparator(Named.COMPARATOR);

        // Day detalization gives one row per business day, which is what lets a single item, being
        // one day of the month, find its own total.
        @SuppressWarnings("unchecked")
        TypedProjection<Date> dateDetalization =
                DateDetalization.DAY.getHandler().getTypedProjection(
                        CorporationService.getCorporation().getDateFormatSettings(), AccountingTransaction.DATE.getName());

        accountingSelectorSettings.setDateProjection(dateDetalization);
        accountingSelectorSettings.setDepartmentProjection(AccountingTransaction.DEPARTMENT.typedGroupValue());
        accountingSelectorSettings.setComparatorOrder(
                Arrays.asList(PnLSelectionType.DATE, PnLSelectionType.CONCEPTION, PnLSelectionType.DEPARTMENT));

        IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);

        Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> data = AccountingBalanceSelectorPnL.selectBalanceForDateDepartmentConception(
                dateCriteria, accountingSelectorSettings, TransactionAggregationStrategy.SUM_BY_ACCOUNT, getAccountSpecification(),
                departments, null, false
        );
        Set<Account> incomeAccounts = getIncomeAccounts();

        for (BudgetPlanDocumentItemListRecord item : budgetPlan.getItems()) {
            if (BudgetPlanNodeType.MONTHLY_INCOME == item.getCounterAccount().getItemType()) {
                // Items whose period is a day the month does not have are skipped, since
                // withDayOfMonth would throw for them.
                if (hasValidDateForMonth(budgetPlan, item)) {
                    LocalDateTime itemDate = getBudgetItemDate(budgetPlan, item);
                    if (fillPrevYear) {
                        itemDate = itemDate.minusDays(shiftDays);
                    }
                    fillItemWithData(data, incomeAccounts, item, itemDate, fillPrevYear);
                }
            }
        }
    }

    /**
     * The lookup key is the day after itemDate, together with the item's department and
     * conception. The sum over income accounts is stored negated, so balances of -100 and -50 give
     * a fact of 150. If there is no row for the key, the item is left unchanged.
     */
    private void fillItemWithData(Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> data, Set<Account> incomeAccounts,
                                  BudgetPlanDocumentItemListRecord item, LocalDateTime itemDate, boolean fillLastYear) {
        DateDepartmentConceptionStructure key = new DateDepartmentConceptionStructure(DateUtils.toDate(itemDate.plusDays(1L)),
                item.getDepartment(), item.getConception());
        AmountMap<Account, BigDecimal> amountMap = data.get(key);
        if (amountMap != null) {
            BigDecimal fact = BigDecimal.ZERO;
            for (BigDecimal value : amountMap.getAmounts(incomeAccounts).values()) {
                fact = fact.add(value);
            }
            if (fillLastYear) {
                item.setFactValueLastYear(fact.negate());
            } else {
                item.setFactValue(fact.negate());
            }
        }
    }

    /**
     * Finds the GROUP node of the full budget hierarchy whose synthetic id is the predefined
     * profit and loss node, and returns the accounts that make up that node. Throws if no such
     * node exists.
     */
    private Set<Account> getIncomeAccounts() {
        BudgetPlanAccountHierarchy hierarchy = AnnualPnLBudgetService.getFullHierarchy();

        for (BudgetPlanAccountHierarchyNode node : hierarchy.getResult().keySet()) {
            if ((node.getBudgetAccount().getItemType() == BudgetPlanNodeType.GROUP)
                    && node.getBudgetAccount().getSyntheticId().equals(PredefinedGuids.PROFIT_AND_LOSS_BUDGET_NODE.getId())) {
                return AnnualPnLBudgetServiceHelper.getAccountsToMakeNode(hierarchy, node);
            }
        }
        throw new IllegalStateException("Cant find PROFIT node");
    }

    /**
     * Fills MONTHLY_AVERAGE_CHEQUE and MONTHLY_CHEQUES_NUM items from order payment events of
     * sessions closed in the month. Both are grouped per department and per business day of the
     * session's close date. Unlike the income variant, a department with no data sets the value to
     * zero.
     */
    public void fillChequeInfoForBudget(BudgetPlanDocumentListRecord budgetPlan, Collection<DepartmentEntity> departments,
                                        boolean fillPrevYear) {
        Date dateFrom = budgetPlan.getStartDate();
        Date dateTo = getMonthlyBudgetPlanEndDay(budgetPlan.getStartDate());

        if (!shouldContinue(budgetPlan, fillPrevYear, dateTo)) {
            return;
        }
        int shiftDays = 0;
        if (fillPrevYear) {
            Date dateFromLastYear = DateUtils.getLastYearDateByWeek(dateFrom);
            Duration duration = DateUtils.getDuration(dateFromLastYear, dateFrom);

            shiftDays = (int) duration.toDays();
            dateFrom = dateFromLastYear;
            // Here the end date is moved back by the same number of days as the start, rather than
            // being mapped by week separately.
            dateTo = DateUtils.toDate(DateUtils.toLocalDateTime(dateTo).minusDays(shiftDays));
        }

        final LocalDate dayFrom = DateUtils.toLocalDate(dateFrom);
        final LocalDate dayTo = DateUtils.toLocalDate(dateTo);

        List<CloseSessionEvent> events = EventsService.getCloseSessionEvents(dateFrom, dateTo, null, departments);

        // Maps.uniqueIndex throws IllegalArgumentException if two close events share a session id.
        Map<Guid, CloseSessionEvent> sessionIdToEvent = Maps.uniqueIndex(events, CloseSessionEvent::getSessionId);

        TypedProjection<BigDecimal> sumProjection = OrderPaymentEvent.SUM_AFTER_DISCOUNT.typedSum();
        TypedProjection<BigDecimal> countProjection = OrderPaymentEvent.ORDER_PART.typedSum();
        TypedProjection<Guid> sessionProjection = OrderPaymentEvent.SESSION_ID.typedGroupValue();
        TypedProjection<DepartmentEntity> departmentProjection = OrderPaymentEvent.DEPARTMENT.typedGroupValue();

        // The query is built for each departmentsPart that PropertyUtil.split1 passes in, and the
        // rows it returns make up result.
        List<CriteriaResult> result = PropertyUtil.split1(departments, departmentsPart -> {
            ProjectionBuilder builder = new ProjectionBuilder();
            builder.append(sumProjection);
            builder.append(countProjection);
            builder.append(sessionProjection);
            builder.append(departmentProjection);

            // Subquery selecting the ids of sessions closed within the business days and in this
            // part's departments; payments are then limited to those sessions.
            DetachedCriteria sessionCriteria = DetachedCriteria.forClass(CloseSessionEvent.class).
                    add(CloseSessionEvent.DATE.satisfies(DateUtils.getBizDaysCriteria(dayFrom, dayTo))).
                    add(CloseSessionEvent.DEPARTMENT.isIn(departmentsPart)).
                    setProjection(CloseSessionEvent.SESSION_ID.value());

            Criteria criteria = HibernateSession.get().createCriteria(OrderPaymentEvent.class);
            criteria.add(OrderPaymentEvent.SESSION_ID.isIn(sessionCriteria));
            criteria.add(OrderPaymentEvent.CRITERION_ORDER_NOT_STORNED);
            // Excludes payments that have both zero guests and a zero sum without discount; a
            // payment with only one of these zero is kept.
            Conjunction conjunction = Restrictions.conjunction();
            conjunction.add(OrderPaymentEvent.NUM_GUESTS.isEqualTo(0));
            conjunction.add(OrderPaymentEvent.SUM_WITHOUT_DISCOUNT.isEqualTo(BigDecimal.ZERO));
            criteria.add(Restrictions.not(conjunction));

            // Rows are grouped by session and department, with the discounted sum and the summed
            // ORDER_PART for each group.
            return builder.buildAndList(criteria);
        });

        Map<DepartmentEntity, AmountMap<Date, BigDecimal>> departmentGroupedSalesSum = new HashMap<>();
        Map<DepartmentEntity, AmountMap<Date, BigDecimal>> departmentGroupedOrderCount = new HashMap<>();
        Map<DepartmentEntity, Set<Date>> departmentDateKeys = new HashMap<>();

        // Regroups the per-session rows by department and by the start of the day of the session's
        // close date, adding up sums and order counts of sessions closed on the same day.
        for (CriteriaResult row : result) {
            DepartmentEntity department = row.get(departmentProjection);
            AmountMap<Date, BigDecimal> groupedSalesSum = departmentGroupedSalesSum.get(department);
            if (groupedSalesSum == null) {
                departmentGroupedSalesSum.put(department, AmountMap.<Date>newInstance());
                groupedSalesSum = departmentGroupedSalesSum.get(department);
            }

            AmountMap<Date, BigDecimal> groupedOrderCount = departmentGroupedOrderCount.get(department);
            if (groupedOrderCount == null) {
                departmentGroupedOrderCount.put(department, AmountMap.<Date>newInstance());
                groupedOrderCount = departmentGroupedOrderCount.get(department);
            }

            Set<Date> keys = departmentDateKeys.get(department);
            if (keys == null) {
                departmentDateKeys.put(department, new HashSet<>());
                keys = departmentDateKeys.get(department);
            }

            BigDecimal salesSum = row.get(sumProjection);
            BigDecimal orderCount = row.get(countProjection);
            Guid sessionId = row.get(sessionProjection);

            CloseSessionEvent sessionEvent = sessionIdToEvent.get(sessionId);
            Date startOfPeriod = DateDetalization.DAY.getHandler()
                    .getStartOfPeriod(sessionEvent.getDate(), CorporationService.getCorporation().getDateFormatSettings());
            // The day is recorded even when both sums are null, so getAvgCheque still visits it.
            keys.add(startOfPeriod);

            if (salesSum != null) {
                groupedSalesSum.add(startOfPeriod, salesSum);
            }

            if (orderCount != null) {
                groupedOrderCount.add(startOfPeriod, orderCount);
            }
        }

        // Average cheque per department and day is the sales sum divided by the order count.
        Map<DepartmentEntity, AmountMap<Date, BigDecimal>> avgChequeMap =
                getAvgCheque(departmentGroupedSalesSum, departmentGroupedOrderCount, departmentDateKeys);
        for (BudgetPlanDocumentItemListRecord item : budgetPlan.getItems()) {
            if (hasValidDateForMonth(budgetPlan, item)) {
                LocalDateTime dateInResultSet = getBudgetItemDate(budgetPlan, item);
                if (fillPrevYear) {
                    dateInResultSet = dateInResultSet.minusDays(shiftDays);
                }
                if (BudgetPlanNodeType.MONTHLY_AVERAGE_CHEQUE == item.getCounterAccount().getItemType()) {
                    // The item's own date is used as the key here, whereas the income variant
                    // looks up the day after.
                    fillItemWithData(avgChequeMap, item, DateUtils.toDate(dateInResultSet), fillPrevYear);
                } else if (BudgetPlanNodeType.MONTHLY_CHEQUES_NUM == item.getCounterAccount().getItemType()) {
                    fillItemWithData(departmentGroupedOrderCount, item, DateUtils.toDate(dateInResultSet), fillPrevYear);
                }
            }
        }
    }

    /**
     * Returns true when the month ends after the entity manager's period start date. Otherwise it
     * returns true only if some item still lacks the value to be filled: the fact for the current
     * year, or the last-year fact when fillPrevYear is set.
     */
    private boolean shouldContinue(BudgetPlanDocumentListRecord budgetPlan, boolean fillPrevYear, Date dateTo) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Date periodStartDate = em.getPeriodStartDate();
        if (dateTo.after(periodStartDate)) {
            return true;
        }

        for (BudgetPlanDocumentItemListRecord item : budgetPlan.getItems()) {
            if ((!fillPrevYear && item.getFactValue() == null) || (fillPrevYear && item.getFactValueLastYear() == null)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the value for the item's department and date. A department missing from the map gives
     * zero, so the item is overwritten even when no sales were found.
     */
    private static void fillItemWithData(Map<DepartmentEntity, AmountMap<Date, BigDecimal>> avgChequeMap,
                                         BudgetPlanDocumentItemListRecord item, Date dateInResultSet, boolean fillLastYear) {
        AmountMap<Date, BigDecimal> amountMap = avgChequeMap.get(item.getDepartment());
        if (fillLastYear) {
            if (amountMap == null) {
                item.setFactValueLastYear(BigDecimal.ZERO);
            } else {
                item.setFactValueLastYear(amountMap.getAmount(dateInResultSet));
            }
        } else {
            if (amountMap == null) {
                item.setFactValue(BigDecimal.ZERO);
            } else {
                item.setFactValue(amountMap.getAmount(dateInResultSet));
            }
        }
    }

    /**
     * Divides sales by order count for each department and day in departmentDateKeys, using
     * DECIMAL64 precision, which keeps 16 significant digits. A count of zero or less gives zero
     * instead of a division error. For example, 1500 over 12 gives 125. The count and sales maps
     * are read for every department in the key map, since all three are filled in the same loop.
     */
    private static Map<DepartmentEntity, AmountMap<Date, BigDecimal>> getAvgCheque(
            Map<DepartmentEntity, AmountMap<Date, BigDecimal>> departmentGroupedSalesSum,
            Map<DepartmentEntity, AmountMap<Date, BigDecimal>> departmentGroupedOrderCount,
            Map<DepartmentEntity, Set<Date>> departmentDateKeys) {
        Map<DepartmentEntity, AmountMap<Date, BigDecimal>> result = new HashMap<>();
        for (Map.Entry<DepartmentEntity, Set<Date>> entry : departmentDateKeys.entrySet()) {
            AmountMap<Date, BigDecimal> avgChequeMap = AmountMap.newInstance();
            for (Date date : entry.getValue()) {
                BigDecimal guestCount = departmentGroupedOrderCount.get(entry.getKey()).getAmount(date);
                BigDecimal salesSum = departmentGroupedSalesSum.get(entry.getKey()).getAmount(date);
                BigDecimal totalAvgCheque = guestCount.signum() > 0 ? salesSum.divide(guestCount, MathContext.DECIMAL64) : BigDecimal.ZERO;
                avgChequeMap.add(date, totalAvgCheque);
            }
            result.put(entry.getKey(), avgChequeMap);
        }

        return result;
    }

    /**
     * Compares the item's period number with the number of days in the start date's month, using
     * the default calendar. For example, period 31 is rejected in a 30-day month and period 29 in
     * a 28-day February.
     */
    private static boolean hasValidDateForMonth(BudgetPlanDocumentListRecord budgetPlan, BudgetPlanDocumentItemListRecord item) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(budgetPlan.getStartDate());
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return item.getPeriodInBudget() <= maxDay;
    }

    /**
     * Keeps the start date's time of day and replaces only the day of month. The caller must check
     * hasValidDateForMonth first, or withDayOfMonth throws.
     */
    private static LocalDateTime getBudgetItemDate(BudgetPlanDocumentListRecord budgetPlan, BudgetPlanDocumentItemListRecord item) {
        LocalDateTime result = DateUtils.toLocalDateTime(budgetPlan.getStartDate()).withDayOfMonth(item.getPeriodInBudget());
        return result;
    }

    /**
     * Adds one month, moves to day 1 at midnight, then subtracts one second. For a start on the
     * 15th of a 31-day month this gives 23:59:59 on the 31st of that same month. Minutes and
     * seconds are reset but not nanoseconds.
     */
    public static Date getMonthlyBudgetPlanEndDay(Date budgetPlanStartDate) {
        return DateUtils.toDate(DateUtils.toLocalDateTime(budgetPlanStartDate).plusMonths(1).withDayOfMonth(FIRST_MONTH_OF_YEAR).withHour(0)
                .withMinute(0).withSecond(0).minusSeconds(1));
    }
}
