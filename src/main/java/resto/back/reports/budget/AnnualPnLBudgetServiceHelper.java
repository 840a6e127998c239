/*
 * Logic of the annual profit and loss budget: plans have one line per budget article, department
 * and month (periodInBudget 1..12). It completes plans with zero lines, filters them by
 * department, fills them with the facts of the plan's year or the year before from the P&L
 * balances, restores the stored plan values, validates saving, and builds the budget article
 * hierarchy. Account articles take their account's amount, with income shown positive; group
 * articles take the value of their node of the profit and loss hierarchy.
 */
package resto.back.reports.budget;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.back.accounting.dao.pnl.DateDepartmentConceptionStructure;
import resto.back.documents.DocumentStatus;
import resto.back.reports.TreeReportNode;
import resto.back.reports.pnl.ProfitAndLossAccountHierarchy;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.permissions.Permission;
import resto.utils.DateUtils;
import resto.utils.collect.AmountMap;

public final class AnnualPnLBudgetServiceHelper {

    private AnnualPnLBudgetServiceHelper() {
    }

    public static int getYearFromDate(@NotNull Date date) {
        return DateUtils.toLocalDate(date).getYear();
    }

    @NotNull
    public static Set<BudgetPlanItemNaturalKeyBean> toBudgetItemBeanSet(@NotNull BudgetPlanDocumentListRecord budgetPlan) {
        Set<BudgetPlanItemNaturalKeyBean> result = new HashSet<>();
        for (BudgetPlanDocumentItemListRecord item : budgetPlan.getItems()) {
            result.add(new BudgetPlanItemNaturalKeyBean(item));
        }
        return result;
    }

    /**
     * Adds a zero line for every used budget article, given department and month the plan lacks.
     * Nothing is added without departments.
     */
    public static void addBudgetPlanAbsentZeroItems(@NotNull BudgetPlanDocumentListRecord budgetPlan,
                                                    @Nullable Collection<DepartmentEntity> departments) {
        if (departments == null) {
            return;
        }
        Set<BudgetPlanItemNaturalKeyBean> existing = toBudgetItemBeanSet(budgetPlan);
        Collection<BudgetPlanItemAccount> accounts = getBudgetAccounts(true);
        for (DepartmentEntity department : departments) {
            for (int month = 1; month <= AnnualPnLBudgetService.MONTHES_IN_YEAR; month++) {
                for (BudgetPlanItemAccount account : accounts) {
                    BudgetPlanDocumentItemListRecord item = new BudgetPlanDocumentItemListRecord(budgetPlan.getBudgetId(),
                            account, department, null, BigDecimal.ZERO, null, null, month, BudgetPlanItemValueType.ABSOLUTE);
                    if (existing.add(new BudgetPlanItemNaturalKeyBean(item))) {
                        budgetPlan.getItems().add(item);
                    }
                }
            }
        }
    }

    /**
     * Keeps only the lines of the given departments; null keeps every line.
     */
    public static void filterBudgetPlan(@NotNull BudgetPlanDocumentListRecord budgetPlan,
                                        @Nullable Collection<DepartmentEntity> departments) {
        if (departments == null) {
            return;
        }
        for (Iterator<BudgetPlanDocumentItemListRecord> iterator = budgetPlan.getItems().iterator(); iterator.hasNext(); ) {
            if (!departments.contains(iterator.next().getDepartment())) {
                iterator.remove();
            }
        }
    }

    @NotNull
    public static BudgetPlanDocumentListRecord getBudgetPlan(@NotNull Guid budgetPlanId,
                                                             @Nullable Collection<DepartmentEntity> departments) {
        BudgetPlanDao dao = RestoServiceLocator.get(BudgetPlanDao.class);
        BudgetPlanDocumentListRecord budgetPlan = new BudgetPlanDocumentListRecord(dao.getBudgetPlan(budgetPlanId));
        filterBudgetPlan(budgetPlan, departments);
        addBudgetPlanAbsentZeroItems(budgetPlan, departments);
        return budgetPlan;
    }

    /**
     * Fills the facts of the plan's year, or of the year before, into the lines of account and
     * group articles.
     */
    @NotNull
    public static BudgetPlanDocumentListRecord fillBudgetForYear(@NotNull BudgetPlanDocumentListRecord budgetPlan,
                                                                 @Nullable Collection<DepartmentEntity> departments,
                                                                 boolean lastYear) {
        // The fact year is the plan's start year, or one less when lastYear is set: a plan
        // starting in year Y reads Y's balances, or Y−1's for the last-year facts. The range runs
        // from the first to the last day of that year.
        int year = getYearFromDate(budgetPlan.getStartDate()) - (lastYear ? 1 : 0);
        Date dateFrom = DateUtils.toDate(LocalDate.of(year, 1, 1));
        Date dateTo = DateUtils.toDate(LocalDate.of(year, 12, 31));
        Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> data =
                BudgetPlanDao.getRawDepartmentDateDataByAccounts(departments, dateFrom, dateTo);

        // the key's date is the end of its month, the start of the next one
        Map<MonthKey, AmountMap<Account, BigDecimal>> dataByMonth = new HashMap<>();
        for (Map.Entry<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> entry : data.entrySet()) {
            DateDepartmentConceptionStructure key = entry.getKey();
            // Moving back one day puts each key in the month it closes. A key on the first day of
            // month 2 falls into month 1, and a key on the first day of the next year falls into
            // month 12.
            int month = DateUtils.toLocalDate(key.getDate()).minusDays(1).getMonthValue();
            // Keys that land on the same month, department and conception are combined with
            // AmountMap::addAll. The result is one amount map per MonthKey.
            dataByMonth.merge(new MonthKey(month, key.getDepartment(), key.getConception()), entry.getValue(), AmountMap::addAll);
        }

        // One hierarchy is shared by every line of the plan. Account nodes that getNodeValue asks
        // for are therefore created once and reused.
        ProfitAndLossAccountHierarchy hierarchy = new ProfitAndLossAccountHierarchy();
        for (BudgetPlanDocumentItemListRecord item : budgetPlan.getItems()) {
            BudgetPlanItemAccount account = item.getCounterAccount();
            // Lines without an article, or whose article is neither an account nor a group, are
            // skipped. Their fact fields are left as they were.
            if (account == null || (account.getItemType() != BudgetPlanNodeType.ACCOUNT && account.getItemType() != BudgetPlanNodeType.GROUP)) {
                continue;
            }
            // Lines are matched by periodInBudget, so it must hold the same month numbers, 1 to
            // 12, that the keys were mapped to above.
            AmountMap<Account, BigDecimal> amounts = dataByMonth.get(new MonthKey(item.getPeriodInBudget(), item.getDepartment(), item.getConception()));
            // A month with no balances for the line's department and conception gives zero. The
            // fact is then set to zero rather than left unchanged.
            BigDecimal fact = amounts != null ? getArticleValue(hierarchy, account, amounts) : BigDecimal.ZERO;
            // Last-year and current-year facts go to separate fields. Calling this once with each
            // flag fills both.
            if (lastYear) {
                item.setFactValueLastYear(fact);
            } else {
                item.setFactValue(fact);
            }
        }
        return budgetPlan;
    }

    @NotNull
    private static BigDecimal getArticleValue(@NotNull ProfitAndLossAccountHierarchy hierarchy, @NotNull BudgetPlanItemAccount article,
                                              @NotNull AmountMap<Account, BigDecimal> amounts) {
        // An account article without an account gives zero.
        if (article.getItemType() == BudgetPlanNodeType.ACCOUNT) {
            return article.getAccount() != null ? getAccountValue(article.getAccount(), amounts) : BigDecimal.ZERO;
        }
        // A group article's synthetic id is matched against the predefined node ids. The node with
        // that id is then found again in the tree under this hierarchy's net profit node; if it is
        // not there, findNode returns null and the value is zero.
        for (TreeReportNode node : ProfitAndLossAccountHierarchy.getPredefinedNodes()) {
            if (node.getId().equals(article.getSyntheticId())) {
                return getNodeValue(hierarchy, findNode(hierarchy.getNetProfitNode(), node.getId()), amounts);
            }
        }
        // Neither an account article nor a match among the predefined nodes, so the article gets
        // zero.
        return BigDecimal.ZERO;
    }

    /**
     * Depth-first search that checks each node before its children. It returns the first node with
     * the id, or null.
     */
    @Nullable
    private static TreeReportNode findNode(@NotNull TreeReportNode root, @NotNull Guid id) {
        if (root.getId().equals(id)) {
            return root;
        }
        for (TreeReportNode child : root.getChildren()) {
            TreeReportNode found = findNode(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @NotNull
    private static BigDecimal getNodeValue(@NotNull ProfitAndLossAccountHierarchy hierarchy, @Nullable TreeReportNode node,
                                           @NotNull AmountMap<Account, BigDecimal> amounts) {
        if (node == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal result = BigDecimal.ZERO;
        // Only profit and loss accounts are passed to getAccountNode, because the && stops before
        // the call for any other account. An account counts for this node only when its account
        // node hangs directly below it.
        for (Account account : amounts.getKeys()) {
            if (isPnLAccount(account) && hierarchy.getAccountNode(account).getParent() == node) {
                result = result.add(getAccountValue(account, amounts));
            }
        }
        // Account nodes have no children and add nothing here: their accounts were added above.
        // Every account node exists by now, so the children lists no longer change.
        for (TreeReportNode child : node.getChildren()) {
            // Children of a node that enters its parent with a minus sign are subtracted. A node
            // whose direct accounts sum to 100, with one negative child worth 30, gives 70.
            BigDecimal childValue = getNodeValue(hierarchy, child, amounts);
            result = child.isNegative() ? result.subtract(childValue) : result.add(childValue);
        }
        return result;
    }

    /**
     * Exactly five types count: income, other income, expenses, other expenses and cost of goods
     * sold.
     */
    private static boolean isPnLAccount(@NotNull Account account) {
        AccountType type = account.getType();
        return type == AccountType.INCOME || type == AccountType.OTHER_INCOME || type == AccountType.EXPENSES
                || type == AccountType.OTHER_EXPENSES || type == AccountType.COST_OF_GOODS_SOLD;
    }

    /**
     * The account's balance, income shown positive as in the profit and loss report.
     */
    @NotNull
    private static BigDecimal getAccountValue(@NotNull Account account, @NotNull AmountMap<Account, BigDecimal> amounts) {
        BigDecimal amount = amounts.getAmount(account);
        // Income balances are negated. An income account holding −500 shows as 500; expense
        // accounts keep their sign.
        if (account.getType() == AccountType.INCOME || account.getType() == AccountType.OTHER_INCOME) {
            amount = amount.negate();
        }
        return amount;
    }

    /**
     * Takes the plan values of the stored plan for the lines it has.
     */
    @NotNull
    public static BudgetPlanDocumentListRecord fillBudgetPlans(@NotNull BudgetPlanDocumentListRecord budgetPlan,
                                                               @Nullable Collection<DepartmentEntity> departments) {
        // The stored plan is read through getBudgetPlan. It is filtered and completed with zero
        // lines the same way as plans shown to the client.
        BudgetPlanDocumentListRecord storedPlan = getBudgetPlan(budgetPlan.getBudgetId(), departments);
        Map<BudgetPlanItemNaturalKeyBean, BudgetPlanDocumentItemListRecord> storedItems = new HashMap<>();
        for (BudgetPlanDocumentItemListRecord item : storedPlan.getItems()) {
            storedItems.put(new BudgetPlanItemNaturalKeyBean(item), item);
        }
        for (BudgetPlanDocumentItemListRecord item : budgetPlan.getItems()) {
            // Lines are matched by natural key. A line with no stored counterpart keeps the plan
            // value it came with.
            BudgetPlanDocumentItemListRecord storedItem = storedItems.get(new BudgetPlanItemNaturalKeyBean(item));
            if (storedItem != null) {
                item.setPlanValue(storedItem.getPlanValue());
            }
        }
        // The stored modification date replaces the incoming one, even when no line matched.
        budgetPlan.setDateModified(storedPlan.getDateModified());
        return budgetPlan;
    }

    /**
     * Refuses a second not deleted profit and loss plan of the same year.
     */
    public static void validateExistingBudgetPlan(@NotNull BudgetPlanDocumentListRecord budgetPlan) {
        int year = getYearFromDate(budgetPlan.getStartDate());
        // The plan being saved is skipped by id, so re-saving a plan does not clash with itself.
        // Deleted plans and plans of other years are ignored as well.
        for (BudgetPlan existing : RestoServiceLocator.get(BudgetPlanDao.class).getBudgetPlans(BudgetType.PNL)) {
            if (existing.getBudgetType() == BudgetType.PNL
                    && !existing.getId().equals(budgetPlan.getBudgetId())
                    && existing.getStatus() != DocumentStatus.DELETED
                    && getYearFromDate(existing.getStartDate()) == year) {
                // The first clash stops the check. The message shows the start date of the plan
                // being saved, not that of the existing plan.
                throw new DisplayableException(String.format(
                        LocalizationUtil.getMessage(RestoServerErrors.DocumentHasAlreadyBeenCreatedForPeriod),
                        DateUtils.DATE_FORMAT.format(budgetPlan.getStartDate())));
            }
        }
    }

    public static void validatePermissionsBudgetPlanSave(@NotNull BudgetPlanDocumentListRecord budgetPlan) {
        // The edit permission is checked before anything else. Without it, no other check runs.
        if (!TerminalSessionImpl.getUserSafe().hasPermission(Permission.CAN_EDIT_BUDGET)) {
            throw DisplayableException.error(RestoServerResources.CANT_EDIT_BUDGET_NO_RIGHTS);
        }
        // Users who may change statuses skip every check below. They can create plans, edit
        // processed plans and change a plan's status.
        boolean canChangeStatus = TerminalSessionImpl.getUserSafe().hasPermission(Permission.CAN_EDIT_STATUS_BUDGET);
        BudgetPlan oldPlan = RestoServiceLocator.get(EntityManager.class).get(BudgetPlan.class, budgetPlan.getBudgetId());
        if (!canChangeStatus) {
            // No stored plan under this id means the plan is new. Creating one needs the status
            // permission.
            if (oldPlan == null) {
                throw DisplayableException.error(RestoServerResources.CANT_CREATE_BUDGET_NO_RIGHTS);
            }
            if (oldPlan.getStatus() == DocumentStatus.PROCESSED) {
                throw DisplayableException.error(RestoServerResources.CANT_EDIT_FINALIZED_BUDGET);
            }
            // The status in the request must equal the stored status; any change is refused.
            if (budgetPlan.getDocumentStatus() != oldPlan.getStatus()) {
                throw DisplayableException.error(RestoServerResources.CANT_EDIT_STATUS_BUDGET_NO_RIGHTS);
            }
        }
    }

    /**
     * Hierarchy of the budget articles in use.
     */
    @NotNull
    public static BudgetPlanAccountHierarchy getPartialHierarchy() {
        return createHierarchy(true);
    }

    /**
     * Hierarchy of all budget articles.
     */
    @NotNull
    public static BudgetPlanAccountHierarchy createFullHierarchy() {
        return createHierarchy(false);
    }

    @NotNull
    private static BudgetPlanAccountHierarchy createHierarchy(boolean usedOnly) {
        BudgetPlanAccountHierarchy result = new BudgetPlanAccountHierarchy();
        Collection<BudgetPlanItemAccount> accounts = getBudgetAccounts(usedOnly);

        // Group articles are keyed by their synthetic id. A group article without one gets no
        // node.
        Map<Guid, BudgetPlanAccountHierarchyNode> groupNodes = new HashMap<>();
        for (BudgetPlanItemAccount account : accounts) {
            if (account.getItemType() == BudgetPlanNodeType.GROUP && account.getSyntheticId() != null) {
                groupNodes.put(account.getSyntheticId(), new BudgetPlanAccountHierarchyNode(account));
            }
        }
        ProfitAndLossAccountHierarchy hierarchy = new ProfitAndLossAccountHierarchy();
        // Groups are added in the order getPredefinedNodes gives, each under the group of its
        // predefined parent. A null parent is passed when the predefined node has no parent or
        // when the parent's group is not among the articles.
        for (TreeReportNode node : ProfitAndLossAccountHierarchy.getPredefinedNodes()) {
            BudgetPlanAccountHierarchyNode groupNode = groupNodes.get(node.getId());
            if (groupNode != null) {
                result.addNode(groupNode, node.getParent() != null ? groupNodes.get(node.getParent().getId()) : null);
            }
        }
        for (BudgetPlanItemAccount account : accounts) {
            // Only account articles whose account is a profit and loss account enter the
            // hierarchy. Each goes under the group article of its account type's node, or gets a
            // null parent if that group is absent.
            if (account.getItemType() == BudgetPlanNodeType.ACCOUNT && account.getAccount() != null && isPnLAccount(account.getAccount())) {
                TreeReportNode typeNode = hierarchy.getAccountTypeNode(account.getAccount().getType());
                result.addNode(new BudgetPlanAccountHierarchyNode(account), groupNodes.get(typeNode.getId()));
            }
        }
        return result;
    }

    /**
     * Accounts of the account articles under the node.
     */
    @NotNull
    public static Set<Account> getAccountsToMakeNode(@NotNull BudgetPlanAccountHierarchy hierarchy,
                                                     @NotNull BudgetPlanAccountHierarchyNode node) {
        // Collects accounts recursively through the node's children. An account reached twice is
        // kept once, since the result is a set.
        Set<Account> result = new HashSet<>();
        if (node.getBudgetAccount().getItemType() == BudgetPlanNodeType.ACCOUNT && node.getBudgetAccount().getAccount() != null) {
            result.add(node.getBudgetAccount().getAccount());
        }
        for (BudgetPlanAccountHierarchyNode child : hierarchy.getChildren(node)) {
            result.addAll(getAccountsToMakeNode(hierarchy, child));
        }
        return result;
    }

    /**
     * Account and group articles, those in use only when asked.
     */
    @NotNull
    private static Collection<BudgetPlanItemAccount> getBudgetAccounts(boolean usedOnly) {
        List<BudgetPlanItemAccount> result = new java.util.ArrayList<>();
        // Articles come from the entity manager's not-deleted copies. Only account and group
        // articles pass; with usedOnly, only those with getUseInBudget set.
        for (BudgetPlanItemAccount account : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(BudgetPlanItemAccount.class)) {
            if ((account.getItemType() == BudgetPlanNodeType.ACCOUNT || account.getItemType() == BudgetPlanNodeType.GROUP)
                    && (!usedOnly || account.getUseInBudget())) {
                result.add(account);
            }
        }
        return result;
    }

    /**
     * Month, department and conception of a fact.
     */
    private static final class MonthKey {
        private final int month;
        @Nullable
        private final DepartmentEntity department;
        @Nullable
        private final Object conception;

        private MonthKey(int month, @Nullable DepartmentEntity department, @Nullable Object conception) {
            this.month = month;
            this.department = department;
            this.conception = conception;
        }

        /**
         * Keys are equal when month, department and conception all match. A null department or
         * conception equals only another null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MonthKey that = (MonthKey) o;
            return month == that.month && Objects.equals(department, that.department) && Objects.equals(conception, that.conception);
        }

        /**
         * The hash uses the same three fields as equals. Equal keys therefore land in the same
         * HashMap bucket.
         */
        @Override
        public int hashCode() {
            return Objects.hash(month, department, conception);
        }
    }
}
