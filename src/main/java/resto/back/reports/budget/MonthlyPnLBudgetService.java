/*
 * Loads, creates, copies, saves and deletes monthly (BudgetType.MON) budget plans and pulls their
 * income rows for a date range. Reads go through BudgetPlanDao; the resulting record is then
 * padded with blank items for each requested department, day 1..MAX_DAYS_IN_MONTH and metric type
 * (addBudgetPlanAbsentZeroItems), and cut down to those departments
 * (filterBudgetPlanForDepartments). Both helpers change the record's item list in place. Saving
 * and undeleting first check, through getBudgetPlanList, that no other non-deleted monthly plan
 * covers the same month. fillBudgetPlanWithFactsNew has the DAO write fact values into the
 * caller's record, then copies stored plan values back onto it by natural key.
 */
package resto.back.reports.budget;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.back.accounting.AccountingTransactionSpecification;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.documents.DocumentStatus;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.PropertyInCriteriaEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.permissions.Permission;
import resto.replication.ServerInstance;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;

/**
 * Месечные P&L бюджеты
 */
@RemoteService(name = "accounting_month_budget_service")
public class MonthlyPnLBudgetService {

    // Месячные данные бюджета
    public final static Set<BudgetPlanNodeType> MONTHLY_NODE_TYPES = EnumSet.of(
            BudgetPlanNodeType.MONTHLY_AVERAGE_CHEQUE, BudgetPlanNodeType.MONTHLY_CHEQUES_NUM,
            BudgetPlanNodeType.MONTHLY_INCOME);

    //В месячном бюджете количество дат записанное в базе (не в UI!!)
    public final static int MAX_DAYS_IN_MONTH = 31;

    // ---------- Функции сервиса ------------ //

    /**
     * Возвращает список бюджетов попадающих в указанный период
     *
     * @param dateFrom начало периода
     * @param dateTo   конец периода
     */
    @Op
    @IgnoreUsageCheck("Будет использоваться позже для месячных планов на отдельном экране")
    public static Collection<BudgetPlanDocumentListRecord> getBudgetPlanList(
            @Arg("dateFrom") Date dateFrom,
            @Arg("dateTo") Date dateTo) {

        Collection<BudgetPlanDocumentListRecord> result = new ArrayList<>();

        BudgetPlanDao dao = RestoServiceLocator.get(BudgetPlanDao.class);

        for (BudgetPlan bp : dao.getBudgetPlans(BudgetType.MON)) {

            // A plan is kept only if its whole month lies inside the range: it starts no earlier
            // than dateFrom and its month ends no later than midnight of dateTo. A plan starting
            // on the 1st of a month is kept when dateTo is that month's last day. Deleted plans
            // are not skipped here.
            boolean isAfter = DateUtils.isAfterOrEqual(bp.getStartDate(), dateFrom);

            Date budgetEnd = getMonthlyBudgetPlanEndDay(bp.getStartDate());
            // The end day keeps the time of day of the plan's start, while dateTo is cut to the
            // start of its day before the comparison.
            boolean isBefore = DateUtils.isBeforeOrEqual(
                    budgetEnd,
                    DateUtils.toStartOfTheDay(dateTo));

            if (isAfter && isBefore) {
                result.add(new BudgetPlanDocumentListRecord(bp));
            }
        }

        return result;
    }

    /**
     * Возвращает неудаленные месячные прогнозы доходов, попадающие в указанный период
     *
     * @param department фильтровать по конкретному отделению
     */
    public static List<BudgetPlanDocumentListRecord> getIncomePlans(
            Date dateFrom,
            Date dateTo,
            @Nullable DepartmentEntity department) {

        BudgetPlanDao dao = RestoServiceLocator.get(BudgetPlanDao.class);
        Collection<BudgetPlan> incomePlans = dao.getBudgetPlans(BudgetType.MON);

        List<BudgetPlanDocumentListRecord> result = new ArrayList<>(incomePlans.size());
        for (BudgetPlan bp : incomePlans) {

            // Deleted plans are dropped here, unlike in getBudgetPlanList.
            if (bp.getStatus() == DocumentStatus.DELETED) {
                continue;
            }

            boolean afterStart = DateUtils.isAfterOrEqual(bp.getStartDate(), dateFrom);

            Date budgetEnd = getMonthlyBudgetPlanEndDay(bp.getStartDate());
            // Unlike getBudgetPlanList, dateTo is compared as given, without cutting it to the
            // start of its day.
            boolean beforeEnd = DateUtils.isBeforeOrEqual(budgetEnd, dateTo);

            if (afterStart && beforeEnd) {
                // Each match is reloaded through getBudgetPlan. With a department, blank items are
                // added for it and rows of other departments are removed. With null, all stored
                // rows are kept and nothing is padded.
                BudgetPlanDocumentListRecord planRecord = getBudgetPlan(bp.getId(),
                        department == null ? null : Arrays.asList(department));
                // оставляем только строки с месячным доходом
                filterBudgetPlanForType(planRecord, BudgetPlanNodeType.MONTHLY_INCOME);
                result.add(planRecord);
            }
        }

        return result;
    }

    /**
     * Возвращает месячные прогнозы доходов, попадающие в указанный период,
     * сгруппированные по дате (номера дня в месяце)
     */
    public static Map<Date, BudgetPlanDocumentItemListRecord> getBudgetItemsForPeriod(
            Date dateFromMonth,
            Date dateToMonth,
            @Nullable DepartmentEntity departmentEntity) {

        List<BudgetPlanDocumentListRecord> incomePlans =
                getIncomePlans(dateFromMonth, dateToMonth, departmentEntity);

        Map<Date, BudgetPlanDocumentItemListRecord> itemDateMap = new HashMap<>();

        for (BudgetPlanDocumentListRecord incomePlan : incomePlans) {

            Date startDate = incomePlan.getStartDate();
            // Last day of the plan's month: go to the same day next month, step to its 1st, then
            // back one day. For a February start in a leap year this gives 29.
            int maxDayInMonth = DateUtils
                    .toLocalDate(startDate)
                    .plusMonths(1)
                    .withDayOfMonth(1)
                    .minusDays(1)
                    .getDayOfMonth();

            for (BudgetPlanDocumentItemListRecord record : incomePlan.getItems()) {
                // Stored items always carry day numbers up to MAX_DAYS_IN_MONTH (31), whatever the
                // month's real length.
                int periodDay = record.getPeriodInBudget();

                // Days past the month's end are dropped, because withDayOfMonth would throw
                // DateTimeException for them. For example, day 30 of a 28-day February is skipped.
                if (periodDay > maxDayInMonth) {
                    continue;
                }

                LocalDate recordDate =
                        DateUtils
                                .toLocalDate(startDate)
                                .withDayOfMonth(periodDay);
                Date date = DateUtils.toDate(recordDate);

                // The key is the date alone. When several plans or departments have an item for
                // the same day, the item put last replaces the earlier ones.
                itemDateMap.put(date, record);
            }
        }

        return itemDateMap;
    }

    /**
     * Refuses to create a budget when the current server instance reports isReplicatingRMS. The
     * displayable error names the chain application.
     */
    private static void validateNotConnectedRms() {
        if (ServerInstance.getCurrent().isReplicatingRMS()) {
            throw DisplayableException.error(
                    RestoServerResources.CANT_CREATE_BUDGET_ON_CONNECTED_RMS,
                    BrandInfo.CHAIN_APP_WIN
            );
        }
    }

    /**
     * Создание нового бюджет-плана. При создании нового бюджет плана довавлять ему "нулевые" items.
     * В противном случае список items в бюджет-плане будет пустым,
     * это не отобразиться на UI => пользователь будет не уверен что бюджет действительно создался.
     *  @param date -- дата бюджет плана
     * @param departments -- список отделений, на которые разворачивается план
     */
    @Op
    @UsesDB
    public static BudgetPlanDocumentListRecord createBudgetPlan(
            @Arg("date") @NotNull Date date,
            @Arg("departments") @Nullable Collection<DepartmentEntity> departments) {
        // Nothing is persisted here. The new record gets a fresh Guid and the start date, and its
        // only items are the blank ones added for the given departments.
        validateNotConnectedRms();
        BudgetType budgetType = BudgetType.MON;
        BudgetPlanDocumentListRecord budgetPlan = new BudgetPlanDocumentListRecord();
        budgetPlan.setBudgetId(Guid.next());
        budgetPlan.setStartDate(date);
        budgetPlan.setBudgetType(budgetType);

        addBudgetPlanAbsentZeroItems(departments, budgetPlan);

        // Padding adds items only for the listed departments, so this filter removes none of them.
        // With null departments the record comes back unchanged.
        return filterBudgetPlanForDepartments(budgetPlan, departments);
    }

    /** Установка флага, что бюджет удален */
    @Op
    public static void setDeletedStatus(
            @Arg("budgetPlan") @NotNull BudgetPlanDocumentListRecord budgetPlan,
            @Arg("deleted") boolean deleted) {
        // The edit right is checked before anything else. Undeleting re-runs the overlap check, so
        // a restored plan cannot become a second active plan for its month. Deleting skips that
        // check.
        if (!TerminalSessionImpl.getUserSafe().hasPermission(Permission.CAN_EDIT_BUDGET)) {
            throw DisplayableException.error(RestoServerResources.CANT_EDIT_BUDGET_NO_RIGHTS);
        }
        if (!deleted) {
            validateExistingBudgetPlan(budgetPlan);
        }
        BudgetPlanDao budgetPlanDao = RestoServiceLocator.get(BudgetPlanDao.class);
        // Only the id of the passed record is used; none of its other fields are written.
        budgetPlanDao.setDeletedStatus(budgetPlan.getBudgetId(), deleted);
    }

    /**
     * Сохранение месячного бюджет плана
     */
    @Op
    @UsesDB
    public static void saveBudgetPlan(@Arg("budgetPlan") @NotNull BudgetPlanDocumentListRecord budgetPlan) throws DisplayableException {
        // The overlap check runs first, then the edit and status rights are checked, and only then
        // does the DAO write. If either check throws, nothing is saved.
        validateExistingBudgetPlan(budgetPlan);
        BudgetPlanDao budgetPlanDao = RestoServiceLocator.get(BudgetPlanDao.class);

        validatePermissionsBudgetPlanSave(budgetPlan);

        budgetPlanDao.saveBudgetPlan(budgetPlan);

    }

    /** Возвращает копию БЮ */
    @Op
    public static BudgetPlanDocumentListRecord copyOfBudgetPlan(
            @Arg("budgetPlan") @NotNull Guid budgetPlanId,
            @Arg("departments") @Nullable Collection<DepartmentEntity> departments) {
        BudgetPlanDao budgetPlanDao = RestoServiceLocator.get(BudgetPlanDao.class);
        BudgetPlanDocumentListRecord budgetPlanDocumentListRecord = budgetPlanDao.copyBudgetPlan(budgetPlanId);
        // Filtering runs before padding, so departments that were absent from the source plan
        // still receive blank items. createItem gives those items the copy's budget id.
        filterBudgetPlanForDepartments(budgetPlanDocumentListRecord, departments);
        addBudgetPlanAbsentZeroItems(departments, budgetPlanDocumentListRecord);
        return budgetPlanDocumentListRecord;
    }

    /**
     * Возвращает БЮ по id. В бюджет добавляются нулевые значения для каждого item - в то время как id не существет.
     * @param budgetPlanId -- идентификатор бюджета
     * @param departments -- <code>null</code> если нужно вернуть все items для всех отделений.
     *                          Если нужно отфильтровать, то <code>not null</code> массив отделений.
     * @return -- бюджет
     */
    @Op
    public static BudgetPlanDocumentListRecord getBudgetPlan(
            @Arg("budgetPlanId") @NotNull Guid budgetPlanId,
            @Arg("departments") @Nullable Collection<DepartmentEntity> departments) {

        BudgetPlanDao dao = RestoServiceLocator.get(BudgetPlanDao.class);
        // The stored entity is wrapped in a list record. Padding runs before filtering, and since
        // padding only adds rows for the listed departments, the filter keeps them all.
        BudgetPlanDocumentListRecord budgetPlan = new BudgetPlanDocumentListRecord(
                dao.getBudgetPlan(budgetPlanId));

        addBudgetPlanAbsentZeroItems(departments, budgetPlan);

        return filterBudgetPlanForDepartments(budgetPlan, departments);
    }

    /**
     * Возвраает месячный бюджет из БД заполненный фактическими данными
     *
     * @param budgetPlan   переданный с UI бюджет, который был изменен
     * @param departments  отделения для которых надо вернуть данные
     * @param fillPrevYear если true, заполняем также значения прошлого года
     */
    @Op
    @UsesDB
    public static BudgetPlanDocumentListRecord
    fillBudgetPlanWithFactsNew(@Arg("budgetPlan") @NotNull BudgetPlanDocumentListRecord budgetPlan,
                               @Arg("departments") @Nullable Collection<DepartmentEntity> departments,
                               @Arg("fillPrevYear") boolean fillPrevYear) {

        BudgetPlanDao dao = RestoServiceLocator.get(BudgetPlanDao.class);

        // заполняем текущий год
        dao.fillChequeInfoForBudget(budgetPlan, departments, false);
        if (fillPrevYear) {
            dao.fillChequeInfoForBudget(budgetPlan, departments, true);
        }

        dao.fillMonthlyIncomeInfoForBudget(budgetPlan, departments, false);
        if (fillPrevYear) {
            dao.fillMonthlyIncomeInfoForBudget(budgetPlan, departments, true);
        }

        // The filter and the padding both act on the record passed in from the UI, so the caller's
        // object is changed and returned.
        BudgetPlanDocumentListRecord filledBudget =
                filterBudgetPlanForDepartments(budgetPlan, departments);
        addBudgetPlanAbsentZeroItems(departments, filledBudget);

        if (filledBudget.getUserCreated() != null) {
            // если был передан сохраненный бюджет
            // устанавливаем плановые значения согласно сохраненным данным.
            // остальные данные для этого бюджета заполняем в дао
            filledBudget = fillBudgetPlans(filledBudget, departments);
        }
        return filledBudget;
    }

    /**
     * Reloads the stored plan, limited to the same departments, and indexes its items by natural
     * key. Each incoming item whose key is found takes the stored plan value; items without a
     * stored match keep their current value. Guava's uniqueIndex throws IllegalArgumentException
     * if two stored items share a key. The stored modification date is copied onto the returned
     * record.
     */
    private static BudgetPlanDocumentListRecord fillBudgetPlans(BudgetPlanDocumentListRecord budget, Collection<DepartmentEntity> departments) {
        BudgetPlanDocumentListRecord prevBudget = getBudgetPlan(budget.getBudgetId(), departments);

        Map<BudgetPlanItemNaturalKeyBean, BudgetPlanDocumentItemListRecord> keyToRecord =
                Maps.uniqueIndex(prevBudget.getItems(), BudgetPlanItemNaturalKeyBean::new);

        for (BudgetPlanDocumentItemListRecord record : budget.getItems()) {
            BudgetPlanDocumentItemListRecord prevRecord =
                    keyToRecord.get(new BudgetPlanItemNaturalKeyBean(record));
            if (prevRecord != null) {
                record.setPlanValue(prevRecord.getPlanValue());
            }
        }

        budget.setDateModified(prevBudget.getDateModified());

        return budget;
    }

    /**
     * Возвращает спецификацию для фильтрования проводок в AccountingTransactionDao.
     *
     * @return -- спецификация проводок, содержащая только Account's с type = INCOME (доходы)
     */
    private static AccountingTransactionSpecification getAccountSpecification() {
        // Collects every account whose type is INCOME. The returned specification ignores the
        // counteragent, product and direction arguments and matches only on account membership in
        // that list.
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        Collection<Account> earningsAccounts = new ArrayList<>();

        for (Account account : entityManager.getAll(Account.class)) {
            if (account.getType() == AccountType.INCOME) {
                earningsAccounts.add(account);
            }
        }

        return new AccountingTransactionSpecification() {
            @Nullable
            @Override
            public Criterion getCriterion(
                    PropertyInCriteriaEntity accountProperty,
                    PropertyInCriteriaEntity counteragentProperty,
                    PropertyInCriteriaEntity productProperty,
                    AccountingTransactionQueryType directionFlag) {
                return accountProperty.isIn(earningsAccounts);
            }
        };
    }

    /**
     * Возвращает исходный бюджет, отфильтрованный по отделениям
     *
     * @param budgetPlan       -- исходный бюджет-план
     * @param departmentEntities -- список отделеиний. Если передается <code>null</code>, бюджет-план возвращается полностью
     * @return -- бюджет-план, чьи items содержат items на данных отделениях
     */
    private static BudgetPlanDocumentListRecord filterBudgetPlanForDepartments(
            BudgetPlanDocumentListRecord budgetPlan,
            @Nullable Collection<DepartmentEntity> departmentEntities) {
        // Null means no filtering. An empty collection removes every item. Removal goes through
        // the iterator to avoid ConcurrentModificationException. Department matching relies on
        // DepartmentEntity equality through contains.
        if (departmentEntities == null) {
            return budgetPlan;
        }
        for (Iterator<BudgetPlanDocumentItemListRecord> itemsIterator = budgetPlan.getItems().iterator(); itemsIterator.hasNext();) {
            BudgetPlanDocumentItemListRecord item = itemsIterator.next();
            if (!departmentEntities.contains(item.getDepartment())) {
                itemsIterator.remove();
            }
        }
        return budgetPlan;
    }

    /**
     * Оставляет в бюджете строки с type == выбранному
     */
    private static void filterBudgetPlanForType(
            BudgetPlanDocumentListRecord budgetPlan, BudgetPlanNodeType type) {
        // Keeps only the rows whose counter account has the given item type, removing the rest in
        // place through the iterator.
        for (Iterator<BudgetPlanDocumentItemListRecord> iterator =
             budgetPlan.getItems().iterator(); iterator.hasNext();) {
            BudgetPlanDocumentItemListRecord item = iterator.next();
            if (item.getCounterAccount().getItemType() != type) {
                iterator.remove();
            }
        }
    }

    /**
     * CAN_EDIT_BUDGET is always required. Without CAN_EDIT_STATUS_BUDGET, a stored PROCESSED plan
     * cannot be saved at all, any other stored plan cannot have its status changed, and a plan not
     * yet stored cannot be created. With both rights, every case passes.
     */
    private static void validatePermissionsBudgetPlanSave(BudgetPlanDocumentListRecord newBudgetPlan) {
        boolean canSave = TerminalSessionImpl.getUserSafe().hasPermission(Permission.CAN_EDIT_BUDGET);
        if (!canSave) {
            throw DisplayableException.error(RestoServerResources.CANT_EDIT_BUDGET_NO_RIGHTS);
        }

        boolean canChangeStatus = TerminalSessionImpl.getUserSafe().hasPermission(Permission.CAN_EDIT_STATUS_BUDGET);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // A null result means the plan has never been stored, so this save would create it.
        BudgetPlan oldPlan = em.get(BudgetPlan.class, newBudgetPlan.getBudgetId());
        if (oldPlan != null) {
            if (!canChangeStatus) {
                if (oldPlan.getStatus() == DocumentStatus.PROCESSED) {
                    throw DisplayableException.error(RestoServerResources.CANT_EDIT_FINALIZED_BUDGET);
                } else if (newBudgetPlan.getDocumentStatus() != oldPlan.getStatus()) {
                    throw DisplayableException.error(RestoServerResources.CANT_EDIT_STATUS_BUDGET_NO_RIGHTS);
                }
            }
        } else {
            if (!canChangeStatus) {
                throw DisplayableException.error(RestoServerResources.CANT_CREATE_BUDGET_NO_RIGHTS);
            }
        }

    }

    /**
     * Возвращает зараннее созданный счёт для месячного бюджета по типу метрики
     * (для месечного бюджета может быть несколько проводок по метрике (каждый день месяца), поэтому счёт по метрике указывает только
     * на какая метрика, а к проводке привязывается {@link BudgetPlanItem}
     * @param type -- тип метрики месячного бюджета
     */
    private static BudgetPlanItemAccount getBudgetPlanItemAccount(BudgetPlanNodeType type) {
        // Scans all non-deleted accounts and returns the first one with the given item type, or
        // throws IllegalStateException if none has it. The scan repeats for every item created:
        // padding for two departments makes 2 × 31 × 3 = 186 lookups.
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        Collection<BudgetPlanItemAccount> budgetAccounts = entityManager
                .getAllNotDeletedCopy(BudgetPlanItemAccount.class);

        for (BudgetPlanItemAccount budgetAccount : budgetAccounts) {
            if (budgetAccount.getItemType() == type) {
                return budgetAccount;
            }
        }
        throw new IllegalStateException(
                "BudgetPlanItemAccount for monthly KPI " + type.toString() + " not found");
    }

    /** Создание нулевой проводки {@link BudgetPlanItem} (проводки с плановым значением по метрике = 0). */
    private static BudgetPlanItem createItem(
            BudgetPlanDocumentListRecord bpd, int day, BudgetPlanNodeType type, DepartmentEntity department) {
        // Only the id, account, day, plan id and department are set. Every other value, including
        // the plan value, stays at BudgetPlanItem's default, and addBudgetPlanAbsentZeroItems
        // copies those defaults into the record.
        BudgetPlanItem item = new BudgetPlanItem();
        item.setId(Guid.next());
        item.setCounterAccount(getBudgetPlanItemAccount(type));
        item.setPeriodInBudget(day);
        item.setBudgetPlanId(bpd.getBudgetId());
        item.setDepartment(department);
        return item;
    }

    private static void validateExistingBudgetPlan(BudgetPlanDocumentListRecord budgetPlan) {
        Guid saveBudgetPlanId = budgetPlan.getBudgetId();
        // Looks for plans whose month lies inside this plan's month, meaning plans starting on the
        // same day.
        Collection<BudgetPlanDocumentListRecord> budgetPlans =
                getBudgetPlanList(budgetPlan.getStartDate(), getMonthlyBudgetPlanEndDay(budgetPlan.getStartDate()));
        for (BudgetPlanDocumentListRecord existingBudgetPlan : budgetPlans) {
            // A clash is a non-deleted monthly plan with a different id. Re-saving the same plan
            // therefore passes. The deleted check is needed here because getBudgetPlanList returns
            // deleted plans too.
            if (BudgetType.MON.equals(existingBudgetPlan.getBudgetType())
                    && !existingBudgetPlan.getBudgetId().equals(saveBudgetPlanId)
                    && DocumentStatus.DELETED != existingBudgetPlan.getDocumentStatus()) {
                throw new DisplayableException(String.format(
                        LocalizationUtil.getMessage(RestoServerErrors.DocumentHasAlreadyBeenCreatedForPeriod),
                        DateUtils.DATE_FORMAT.format(budgetPlan.getStartDate())));
            }
        }
    }

    public static Date getMonthlyBudgetPlanEndDay(Date budgetPlanStartDate) {
        // Last day of the start's month, keeping the start's time of day. A start on the 15th of
        // April goes to the 15th of May, then the 1st of May, then the 30th of April.
        return DateUtils.toDate(DateUtils.toLocalDateTime(budgetPlanStartDate)
                .plusMonths(1).withDayOfMonth(1).minusDays(1));
    }

    /**
     * Добавляет в бюджет-план нулевые items для каждого отделения.
     *
     * Для каждого отделения, дня (1..MAX_DAYS_IN_MONTH) и типа из MONTHLY_NODE_TYPES
     * добавляется item, если такого в бюджет-плане ещё нет.
     *
     * @param departments   -- коллекция отделений, для которых нужно создать набор items в бюджет-плане
     * @param budgetPlan -- бюджет-план, в который добавляются нулевые items
     */
    private static void addBudgetPlanAbsentZeroItems(@Nullable Collection<DepartmentEntity> departments, BudgetPlanDocumentListRecord budgetPlan) {
        // With null departments nothing is added. getBudgetPlan, copyOfBudgetPlan and
        // createBudgetPlan all rely on this when the caller wants every department.
        if (departments == null) {
            return;
        }
        // The set of existing keys is built once, before the loops, and new items are not added to
        // it. Keys within one run stay distinct only because each department, day and type
        // combination is visited once, so a department listed twice would be padded twice.
        Set<BudgetPlanItemNaturalKeyBean> existingItemsDescription = AnnualPnLBudgetServiceHelper.toBudgetItemBeanSet(budgetPlan);
        for (DepartmentEntity department : departments) {
            // Days 29 to 31 are added for every month. getBudgetItemsForPeriod later drops the
            // ones that fall past the month's end. One department and an empty plan give 31 × 3 =
            // 93 new items.
            for (int itemDate = 1; itemDate <= MAX_DAYS_IN_MONTH; itemDate++) {
                List<BudgetPlanDocumentItemListRecord> budgetPlanItemsToAdd = Lists.newArrayList();
                for (BudgetPlanNodeType type : MONTHLY_NODE_TYPES) {
                    BudgetPlanItem item = createItem(budgetPlan, itemDate, type, department);
                    // A temporary item is built for every combination just to compute its natural
                    // key. It is converted into a list record only when that key is missing from
                    // the plan.
                    if (!existingItemsDescription.contains(new BudgetPlanItemNaturalKeyBean(item))) {
                        budgetPlanItemsToAdd.add(new BudgetPlanDocumentItemListRecord(item.getBudgetPlanId(),
                                item.getCounterAccount(), item.getDepartment(), item.getConception(), item.getPlanValue(),
                                item.getFactValue(), item.getFactValueLastYear(), item.getPeriodInBudget(),
                                item.getValueType()));
                    }
                }
                // New items are appended once per day, after all three metric types for that day
                // have been checked.
                budgetPlan.getItems().addAll(budgetPlanItemsToAdd);
            }
        }
    }

}
