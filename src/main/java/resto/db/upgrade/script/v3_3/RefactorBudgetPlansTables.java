/*
 * Moves budget plans onto BudgetPlanItemAccount entities. runUpgradeScript first reshapes the
 * BudgetPlan and BudgetPlanItem columns and fills missing conceptions. It then creates an ACCOUNT
 * item for each income or expense account, repoints BudgetPlanItem rows from the account id to
 * that item's id, and removes items of deleted accounts. GROUP items for the profit-and-loss tree
 * nodes and three monthly items are created last. All entities are written with saveOrUpdate, and
 * row-level SQL runs only when both budget tables existed before the restructuring.
 */
package resto.db.upgrade.script.v3_3;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoReportResources;

/**
 * Скрипт рефакторинга таблиц БюджетныхПланов и БюджетныхСтатей
 * Смысл скрипта в том, чтобы, по возможности, - перенести имеющиеся Статьи из Бюджетов
 * во вновь-созданные сущности BudgetPlanItemAccount
 */
public class RefactorBudgetPlansTables extends UpgradeScript {

    /**
     * Account types that get an ACCOUNT budget item. Accounts of other types get no item, but
     * their plan items can still be deleted below.
     */
    private final Set<String> incomeExpensesTypes = Sets.newHashSet("EXPENSES", "OTHER_EXPENSES", "INCOME",
            "OTHER_INCOME", "COST_OF_GOODS_SOLD");

    //Статьи, привязанные к этим узлам дерева счетов расчитываются отдельно
    private final LocalizedMessages[] treeNodesToBeBudgeted = {RestoReportResources.ProfitAndLossReport_net_income,
            RestoReportResources.ProfitAndLossReport_ordinary_profit,
            RestoReportResources.ProfitAndLossReport_gross_profit, RestoReportResources.ProfitAndLossReport_income,
            RestoReportResources.ProfitAndLossReport_cost_of_goods_sold,
            RestoReportResources.ProfitAndLossReport_expenses, RestoReportResources.ProfitAndLossReport_other_income,
            RestoReportResources.ProfitAndLossReport_other_expenses};

    /**
     * Parameters are passed positionally through QueryBuilder: the two UPDATEs take the new value
     * first and then the value to match, while the DELETE takes only the account id.
     */
    private static final String UPDATE_BUDGET_PLAN_ITEMS = "UPDATE BudgetPlanItem\nSET counterAccount = ? WHERE counterAccount = ?";
    private static final String UPDATE_BUDGET_PLAN_ITEMS_CONCEPTIONS = "UPDATE BudgetPlanItem\nSET conception = ? WHERE conception IS NULL";
    private static final String DELETE_OBSOLETE_ITEMS = "DELETE FROM BudgetPlanItem WHERE counterAccount = ?";

    @NotNull
    @Override
    public String getId() {
        // Gives this script a fixed id string.
        return "RefactorBudgetPlansTables2";
    }

    @Override
    public void runUpgradeScript() throws Exception {

        // Checked before refactorTablesStructure, so the SQL below runs only against tables that
        // existed when the script started.
        final boolean existTables = DBUtil.tableExists(getConnection(), "BudgetPlan") &&
                DBUtil.tableExists(getConnection(), "BudgetPlanItem");
        refactorTablesStructure();

        //Заполняем пустую колонку conception значением NO_CONCEPTION, если таблицы есть, иначе просто пропускаем заполнение
        final Guid noConceptionGuid = Guid.named("NO_CONCEPTION");
        if (existTables) {
            // Only rows whose conception is NULL are touched, so conceptions already set are kept.
            new QueryBuilder(UPDATE_BUDGET_PLAN_ITEMS_CONCEPTIONS, noConceptionGuid.toString()).execute(getConnection());
        }

        final XMLEntityDao dao = getXmlDao();

        //Создаём статьи в новой сущности и запихиваем их в Статьи бюджетов, затем удаляем статьи удалённых счетов
        List<XMLEntity> accounts = dao.loadAll("Account");
        for (XMLEntity account : accounts) {
            Guid accountGuidStr = account.getId();

            if (incomeExpensesTypes.contains(account.getProperty("type").getStringValue())) {
                // BudgetPlanItem.counterAccount is switched to the returned id, so existing plan
                // items point at the new BudgetPlanItemAccount instead of the Account.
                final Guid budgetAccountId = createAccountBudgetItem(dao, accountGuidStr);
                if (existTables) {
                    new QueryBuilder(UPDATE_BUDGET_PLAN_ITEMS, budgetAccountId.toString(),
                            accountGuidStr.toString()).execute(getConnection());
                }
            }

            // tryGetProperty tolerates accounts without a deleted property, and those are treated
            // as not deleted.
            final XMLValue deletedValue = account.tryGetProperty("deleted");
            if (existTables && deletedValue != null && deletedValue.getBooleanValue()) {
                // This runs after the update above. For a deleted income or expense account, no
                // row still holds the old id, so nothing is removed; rows are deleted only for
                // deleted accounts of other types.
                new QueryBuilder(DELETE_OBSOLETE_ITEMS, accountGuidStr.toString()).execute(getConnection());
            }
        }

        //Создаём статьи для "Расчитываемых" узлов дерева счетов
        for (LocalizedMessages nodeNamed : treeNodesToBeBudgeted) {
            createGroupBudgetItem(dao, nodeNamed);
        }

        //Создаём помесячные статьи:
        //MONTHLY_CHEQUES_NUM, MONTHLY_AVERAGE_CHEQUE, MONTHLY_INCOME
        createMonthlyBudgetItem("MONTHLY_CHEQUES_NUM");
        createMonthlyBudgetItem("MONTHLY_AVERAGE_CHEQUE");
        createMonthlyBudgetItem("MONTHLY_INCOME");
    }

    /**
     * Each fillColumn runs before the matching dropColumnIfExists because the new column is
     * computed from the old one. startDate comes from year, or from the current-date function when
     * year is absent. periodInBudget comes from the month of dateFrom, or 1 when dateFrom is
     * absent. valueType is filled with 0.
     */
    private void refactorTablesStructure() {
        final String dateTimeType = DBUtil.getDateTimeTypeName(getConnection());
        DBUtil.fillColumn(getConnection(), "BudgetPlan", "startDate", dateTimeType, false, DBUtil.columnExists(getConnection(), "BudgetPlan", "year") ?
                DBUtil.getDateTimeFromYearClause(getConnection(), "year") :
                DBUtil.getGetDateFunction(getConnection())
        );
        DBUtil.dropColumnIfExists(getConnection(), "BudgetPlan", "year");
        DBUtil.fillColumn(getConnection(), "BudgetPlanItem", "periodInBudget", "int", false, DBUtil.columnExists(getConnection(), "BudgetPlanItem", "dateFrom") ?
                DBUtil.getMonthFromDateTimeClause(getConnection(), "dateFrom") :
                "1"
        );
        DBUtil.dropColumnIfExists(getConnection(), "BudgetPlanItem", "dateFrom");
        DBUtil.fillColumn(getConnection(), "BudgetPlanItem", "valueType", "int", false, "0");
    }

    /**
     * The account is reloaded by id to read its name. The item id is parsed from the account id
     * text plus a budgetItem suffix and returned to the caller. saveOrUpdate lets an existing
     * entity with that id be overwritten.
     */
    private Guid createAccountBudgetItem(XMLEntityDao dao, Guid accountGuidStr) {
        XMLEntity account = dao.load(accountGuidStr);
        Guid budgetAccountId = Guid.parseUUID("'" + accountGuidStr + "budgetItem'");
        XMLEntity budgetAccount = XMLEntity.newEntity("BudgetPlanItemAccount", budgetAccountId);
        budgetAccount.createProperty("account").setGuidValue(accountGuidStr);
        budgetAccount.createProperty("syntheticId").makeNull();
        budgetAccount.createProperty("name").setStringValue(account.getProperty("name").getStringValue());
        budgetAccount.createProperty("useInBudget").setBooleanValue(true);
        budgetAccount.createProperty("itemType").setStringValue("ACCOUNT");
        dao.saveOrUpdate(budgetAccount);
        return budgetAccountId;
    }

    /**
     * Unlike account items, a group item has no account. Its syntheticId is the tree node's named
     * Guid and its name is the localized node text.
     */
    private void createGroupBudgetItem(XMLEntityDao dao, LocalizedMessages nodeNamed) {
        final Guid nodeId = Guid.named(nodeNamed.getResId());
        final Guid budgetAccountId = Guid.parseUUID("'" + nodeId + "budgetItem'");
        final XMLEntity budgetAccount = XMLEntity.newEntity("BudgetPlanItemAccount", budgetAccountId);
        budgetAccount.createProperty("account").makeNull();
        budgetAccount.createProperty("syntheticId").setGuidValue(nodeId);
        budgetAccount.createProperty("name").setStringValue(LocalizationUtil.getMessage(nodeNamed));
        budgetAccount.createProperty("useInBudget").setBooleanValue(true);
        budgetAccount.createProperty("itemType").setStringValue("GROUP");
        dao.saveOrUpdate(budgetAccount);
    }

    /**
     * The id is the named Guid of itemType, which is also stored as the itemType property;
     * account, syntheticId and name are all null.
     */
    private void createMonthlyBudgetItem(String itemType) {
        final XMLEntityDao dao = getXmlDao();
        final Guid budgetAccountId = Guid.named(itemType);
        final XMLEntity budgetAccount = XMLEntity.newEntity("BudgetPlanItemAccount", budgetAccountId);
        budgetAccount.createProperty("account").makeNull();
        budgetAccount.createProperty("syntheticId").makeNull();
        budgetAccount.createProperty("name").makeNull();
        budgetAccount.createProperty("useInBudget").setBooleanValue(true);
        budgetAccount.createProperty("itemType").setStringValue(itemType);
        dao.saveOrUpdate(budgetAccount);
    }
}
