/*
 * Remote operations for annual PnL budget plans. They list stored plans by year, build a new plan
 * record with zero items for a year, fill a record with fact figures, save it, mark it deleted,
 * copy it, read it, and choose which budget accounts are used. Stored plans are read and written
 * through the BudgetPlanDao obtained from RestoServiceLocator. Most computation is left to
 * AnnualPnLBudgetServiceHelper, and this class mainly orders validation, filling and saving.
 * createBudgetPlan makes no DAO call itself, so a new plan reaches the DAO only when the client
 * passes the record to saveBudgetPlan. On a server where ServerInstance reports a replicating RMS,
 * creating a plan throws and updating account usage is skipped.
 */
package resto.back.reports.budget;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.documents.DocumentStatus;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.generated.RestoServerResources;
import resto.permissions.Permission;
import resto.replication.ServerInstance;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * API сервис для бюджирования PnL
 */
@RemoteService(name = "accounting_budget_plan_service")
public class AnnualPnLBudgetService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final int MONTHES_IN_YEAR = 12;

    /**
     * Loads every PNL plan from the DAO and keeps those whose start-date year lies in the
     * inclusive range from yearFrom to yearTo. A null bound leaves that side open, so with both
     * null every PNL plan is returned. With only yearTo set to Y, plans starting in Y or any
     * earlier year pass.
     */
    @Op
    public static Collection<BudgetPlanDocumentListRecord> getBudgetPlanList(@Arg("yearFrom") Integer yearFrom,
                                                                             @Arg("yearTo") Integer yearTo) {
        Collection<BudgetPlanDocumentListRecord> result = new ArrayList<>();

        BudgetPlanDao dao = RestoServiceLocator.get(BudgetPlanDao.class);
        Collection<BudgetPlan> filteredBudgetPlans = dao.getBudgetPlans(BudgetType.PNL);

        for (BudgetPlan bp : filteredBudgetPlans) {
            // The year comes from the plan's start date, which createBudgetPlan always sets to 1
            // January of the budget year.
            int year = AnnualPnLBudgetServiceHelper.getYearFromDate(bp.getStartDate());

            if ((yearFrom != null && year < yearFrom) || (yearTo != null && year > yearTo)) {
                continue;
            }

            result.add(new BudgetPlanDocumentListRecord(bp));
        }

        return result;
    }

    /**
     * Builds an unsaved record for a new PNL plan with a fresh Guid, NEW status and a start date
     * of 1 January of the given year. It then has the helper add zero-valued items for the given
     * departments, which may be null. The remote argument is named date but carries the year
     * number.
     */
    @Op
    @UsesDB
    public static BudgetPlanDocumentListRecord createBudgetPlan(@Arg("date") int year,
                                                                @Arg("departments") @Nullable Collection<DepartmentEntity> departments) {

        // This check runs first, so a replicating RMS gets a DisplayableException before any id or
        // record is created.
        validateNotConnectedRms();

        Date startDate = DateUtils.toDate(LocalDate.of(year, 1, 1));
        BudgetPlanDocumentListRecord budgetPlan = new BudgetPlanDocumentListRecord();
        budgetPlan.setBudgetId(Guid.next());
        budgetPlan.setStartDate(startDate);
        budgetPlan.setBudgetType(BudgetType.PNL);
        budgetPlan.setDocumentStatus(DocumentStatus.NEW);

        AnnualPnLBudgetServiceHelper.addBudgetPlanAbsentZeroItems(budgetPlan, departments);

        return budgetPlan;
    }

    /**
     * Throws a displayable error naming the chain application when the current server replicates
     * an RMS. Otherwise it returns without effect.
     */
    private static void validateNotConnectedRms() {
        ServerInstance server = ServerInstance.getCurrent();
        if (server.isReplicatingRMS()) {
            throw DisplayableException.error(RestoServerResources.CANT_CREATE_BUDGET_ON_CONNECTED_RMS, BrandInfo.CHAIN_APP_WIN);
        }
    }

    /**
     * Runs the helper in a chain where each call receives the record returned by the previous one.
     * Current facts are filled first with the flag false. Last-year facts follow with the flag
     * true only when requested. fillBudgetPlans runs last, and only when the record has a creator
     * set. The result may be a different object from the budgetPlan argument.
     */
    @Op
    @UsesDB
    public static BudgetPlanDocumentListRecord fillBudgetPlanWithFacts(@Arg("budgetPlan") @NotNull BudgetPlanDocumentListRecord budgetPlan,
                                                                       @Arg("departments") @Nullable Collection<DepartmentEntity> departments,
                                                                       @Arg("fillWithLastYearFacts") boolean fillWithLastYearFacts) {

        BudgetPlanDocumentListRecord filledBudget = budgetPlan;

        filledBudget = AnnualPnLBudgetServiceHelper.fillBudgetForYear(filledBudget, departments, false);

        if (fillWithLastYearFacts) {
            filledBudget = AnnualPnLBudgetServiceHelper.fillBudgetForYear(filledBudget, departments, true);
        }

        if (filledBudget.getUserCreated() != null)
            filledBudget = AnnualPnLBudgetServiceHelper.fillBudgetPlans(filledBudget, departments);

        return filledBudget;
    }

    /**
     * Validation runs only when restoring a plan (deleted is false); deleting skips it. The DAO
     * then changes the flag by the plan's id alone.
     */
    @Op
    public static void setDeletedStatus(@Arg("budgetPlan") @NotNull BudgetPlanDocumentListRecord budgetPlan,
                                        @Arg("deleted") boolean deleted) {
        if (!TerminalSessionImpl.getUserSafe().hasPermission(Permission.CAN_EDIT_BUDGET)) {
            throw DisplayableException.error(RestoServerResources.CANT_EDIT_BUDGET_NO_RIGHTS);
        }
        if (!deleted) {
            AnnualPnLBudgetServiceHelper.validateExistingBudgetPlan(budgetPlan);
        }

        BudgetPlanDao budgetPlanDao = RestoServiceLocator.get(BudgetPlanDao.class);

        budgetPlanDao.setDeletedStatus(budgetPlan.getBudgetId(), deleted);
    }

    /**
     * Plans whose status is DELETED skip validation. The permission check runs for every status,
     * and any exception from either check stops the method before the DAO save.
     */
    @Op
    @UsesDB
    public static void saveBudgetPlan(@Arg("budgetPlan") @NotNull BudgetPlanDocumentListRecord budgetPlan) throws DisplayableException {
        if (budgetPlan.getDocumentStatus() != DocumentStatus.DELETED) {
            AnnualPnLBudgetServiceHelper.validateExistingBudgetPlan(budgetPlan);
        }

        BudgetPlanDao budgetPlanDao = RestoServiceLocator.get(BudgetPlanDao.class);

        AnnualPnLBudgetServiceHelper.validatePermissionsBudgetPlanSave(budgetPlan);

        budgetPlanDao.saveBudgetPlan(budgetPlan);
    }

    /**
     * The DAO builds the copy from the stored plan id. The copy is filtered to the given
     * departments before the zero items are added, so the zero-fill works on the already filtered
     * set.
     */
    @Op
    public static BudgetPlanDocumentListRecord copyOfBudgetPlan(@Arg("budgetPlan") @NotNull Guid budgetPlanId,
                                                                @Arg("departments") @Nullable Collection<DepartmentEntity> departments) {
        BudgetPlanDao budgetPlanDao = RestoServiceLocator.get(BudgetPlanDao.class);
        BudgetPlanDocumentListRecord budgetPlanDocumentListRecord = budgetPlanDao.copyBudgetPlan(budgetPlanId);

        AnnualPnLBudgetServiceHelper.filterBudgetPlan(budgetPlanDocumentListRecord, departments);
        AnnualPnLBudgetServiceHelper.addBudgetPlanAbsentZeroItems(budgetPlanDocumentListRecord, departments);

        return budgetPlanDocumentListRecord;
    }

    @Op
    public static BudgetPlanDocumentListRecord getBudgetPlan(@Arg("budgetPlanId") @NotNull Guid budgetPlanId,
                                                             @Arg("departments") @Nullable Collection<DepartmentEntity> departments) {
        return AnnualPnLBudgetServiceHelper.getBudgetPlan(budgetPlanId, departments);
    }

    /**
     * Returns the helper's partial account hierarchy. getFullHierarchy below returns the full one.
     */
    @Op
    public static BudgetPlanAccountHierarchy getHierarchy() {
        BudgetPlanAccountHierarchy hierarchy = AnnualPnLBudgetServiceHelper.getPartialHierarchy();

        return hierarchy;
    }

    @Op
    public static BudgetPlanAccountHierarchy getFullHierarchy() {
        BudgetPlanAccountHierarchy hierarchy = AnnualPnLBudgetServiceHelper.createFullHierarchy();

        return hierarchy;
    }

    /**
     * Sets useInBudget on every non-deleted BudgetPlanItemAccount: false when its id is in the
     * list, true otherwise. The list is therefore the complete set of disabled accounts, and any
     * account left out is re-enabled, so an empty list enables them all. On a replicating RMS it
     * logs a warning and changes nothing.
     */
    @Op
    public static void updateHierarchyUsage(@Arg("disable") @NotNull List<Guid> budgetAccountsToDisable) {
        if (ServerInstance.getCurrent().isReplicatingRMS()) {
            LOG.warn("Replicating RMS does not update BudgetPlanItemAccount entities");
            return;
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Collection<BudgetPlanItemAccount> existingAccounts = em.getAllNotDeletedCopy(BudgetPlanItemAccount.class);
        for (BudgetPlanItemAccount account : existingAccounts) {
            // Each change is placed between updating() and update() on a copy from
            // getAllNotDeletedCopy, the same pair BudgetPlan's setters use.
            account.updating();
            if (budgetAccountsToDisable.contains(account.getId())) {
                account.setUseInBudget(false);
            } else {
                account.setUseInBudget(true);
            }
            account.update();
        }
    }
}
