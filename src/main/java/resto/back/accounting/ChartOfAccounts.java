/*
 * The restaurant's chart of system accounts, kept inside the CafeSetup singleton: one reference per
 * account the server posts to on its own (cash, revenue, suppliers, employees, guests, VAT, stock
 * differences and so on). Building a chart creates and saves every account; each account id is
 * named from the chart id and the name of its field here, so a chart and its accounts are always
 * found again under the same ids. The static factories create single accounts of the main chart
 * for upgrades of databases made before those accounts existed.
 */
package resto.back.accounting;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.Guid;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoDbSetupResources;

@DataClassEntityField
public class ChartOfAccounts {

    /**
     * Fixed id of the main chart. The static factories below and
     * IndexFilterByAccountConditionProvider derive account ids from it, so they name the same
     * accounts that a chart constructed with this id created.
     */
    public static final Guid ID_MAIN_CHART = Guid.parseUUID("'mainChart'");

    /**
     * Read again by createSalesNdsAccount after construction. It is null only in a chart made by
     * the no-argument constructor.
     */
    private final Guid id;

    // assets
    private Account cashAssets;
    /**
     * In a chart built here it is a child of cashAssets, with code 1.02.
     */
    private Account cashRegistersAccount;
    private Account nonCash;
    private Account cashInTheWay;
    private Account moneyGivenOnAccount;

    // liabilities
    private Account suppliersAccount;
    private Account internalSuppliersAccount;
    /**
     * IndexFilterByAccountConditionProvider rebuilds this account's id from the literal field
     * name. Renaming this field would make its index filter name an id that no account has.
     */
    private Account employeeCurrentLiabilities;
    private Account employeeDeposits;
    private Account clientDeposits;
    private Account suppliersAdvancePaymentAccount;
    private Account ndsAccount;
    private Account prepayAccount;
    /**
     * Source account of cash and credit order payments, which read it through getRevenueIncoming.
     */
    private Account revenueIncoming;

    // equity
    private Account openingBalance;

    // income
    private Account revenuesAccount;
    /**
     * Placed under revenuesAccount by the constructor, although its helper creates it without a
     * parent.
     */
    private Account revenuesWithoutDiscountsAccount;
    private Account discountsAccount;
    private Account salesNdsAccount;
    private Account otherIncome;
    private Account inventorySurplus;

    // expenses
    private Account costOfGoodsSold;
    private Account costCalculationCorrection;
    private Account salaryExpense;
    private Account otherExpense;
    private Account inventoryShortage;
    private Account employeesFreeFood;
    private Account removeDishWithWriteoff;

    // for deserialization
    protected ChartOfAccounts() {
        // The final id must be assigned, so it is set to null; every account field also stays
        // null.
        id = null;
    }

    /**
     * Creation order matters wherever an account gets a parent. createAccount skips setParent for
     * a null parent, so building cashRegistersAccount before cashAssets, or discountsAccount and
     * salesNdsAccount before revenuesAccount, would leave them at top level without any error.
     */
    public ChartOfAccounts(@NotNull Guid id) {
        this.id = id;

        // Codes group the accounts: 1.xx assets, 2.xx liabilities, 3.01 equity, 4.xx revenue, 5.xx
        // cost and salary, 6.xx other expenses and 7.xx other income. The creation order below
        // does not follow the code order.
        cashAssets = createAccount(id, "cashAssets", RestoDbSetupResources.DbSetup_Account_cashAssets, AccountType.CASH, "1.01", null);
        // Goes through the helper shared with the static createCashRegistersAccount, so a chart
        // built here and an upgrade produce the same id, name, type and code. Here the parent is
        // given directly.
        cashRegistersAccount = createCashRegistersAccount(id, cashAssets);
        nonCash = createAccount(id, "nonCash", RestoDbSetupResources.DbSetup_Account_nonCash, AccountType.CASH, "1.03", null);
        cashInTheWay = createAccount(id, "cashInTheWay", RestoDbSetupResources.DbSetup_Account_cashInTheWay, AccountType.CASH, "1.04", null);
        moneyGivenOnAccount = createAccount(id, "moneyGivenOnAccount", RestoDbSetupResources.DbSetup_Account_moneyGivenOnAccount,
                AccountType.DEBTS_OF_EMPLOYEES, "1.05", null);

        suppliersAccount = createAccount(id, "suppliersAccount", RestoDbSetupResources.DbSetup_Account_suppliersAccount,
                AccountType.ACCOUNTS_PAYABLE, "2.01", null);
        internalSuppliersAccount = createAccount(id, "internalSuppliersAccount", RestoDbSetupResources.DbSetup_Account_internalSuppliersAccount,
                AccountType.ACCOUNTS_PAYABLE, "2.02", null);
        employeeCurrentLiabilities = createAccount(id, "employeeCurrentLiabilities", RestoDbSetupResources.DbSetup_Account_employeeCurrentLiabilities,
                AccountType.EMPLOYEES_LIABILITY, "2.03", null);
        employeeDeposits = createAccount(id, "employeeDeposits", RestoDbSetupResources.DbSetup_Account_employeeDeposits,
                AccountType.EMPLOYEES_LIABILITY, "2.04", null);
        clientDeposits = createAccount(id, "clientDeposits", RestoDbSetupResources.DbSetup_Account_clientDeposits,
                AccountType.CLIENTS_LIABILITY, "2.05", null);
        suppliersAdvancePaymentAccount = createAccount(id, "suppliersAdvancePaymentAccount",
                RestoDbSetupResources.DbSetup_Account_suppliersAdvancePaymentAccount, AccountType.ACCOUNTS_PAYABLE, "2.06", null);
        // Uses the helper shared with the static createNdsAccount. This is liability account 2.07,
        // separate from salesNdsAccount, which sits under the revenues.
        ndsAccount = createNdsAccount(id);
        prepayAccount = createAccount(id, "prepayAccount", RestoDbSetupResources.DbSetup_Account_prepayAccount,
                AccountType.CLIENTS_LIABILITY, "2.08", null);
        // Uses the same helper as the static createRevenueIncomingAccount, so both give an
        // identical account.
        revenueIncoming = createRevenueIncomingAccount(id);

        openingBalance = createAccount(id, "openingBalance", RestoDbSetupResources.DbSetup_Account_openingBalance, AccountType.EQUITY, "3.01", null);

        revenuesAccount = createAccount(id, "revenuesAccount", RestoDbSetupResources.DbSetup_Account_revenuesAccount, AccountType.INCOME, "4.01", null);
        // The shared helper creates the account without a parent, so the parent is set right
        // after. The static factory leaves this step to its caller instead.
        revenuesWithoutDiscountsAccount = createRevenuesWithoutDiscountsAccount(id);
        revenuesWithoutDiscountsAccount.setParent(revenuesAccount);
        discountsAccount = createAccount(id, "discountsAccount", RestoDbSetupResources.DbSetup_Account_discountsAccount,
                AccountType.INCOME, "4.03", revenuesAccount);
        // This instance method reads this.revenuesAccount as the parent, so the call must stay
        // after revenuesAccount is assigned.
        salesNdsAccount = createSalesNdsAccount();
        otherIncome = createAccount(id, "otherIncome", RestoDbSetupResources.DbSetup_Account_otherIncome, AccountType.OTHER_INCOME, "7.01", null);
        inventorySurplus = createAccount(id, "inventorySurplus", RestoDbSetupResources.DbSetup_Account_inventorySurplus,
                AccountType.OTHER_INCOME, "7.02", null);

        costOfGoodsSold = createAccount(id, "costOfGoodsSold", RestoDbSetupResources.DbSetup_Account_costOfGoodsSold,
                AccountType.COST_OF_GOODS_SOLD, "5.01", null);
        costCalculationCorrection = createAccount(id, "costCalculationCorrection", RestoDbSetupResources.DbSetup_Account_costCalculationCorrection,
                AccountType.COST_OF_GOODS_SOLD, "5.02", null);
        salaryExpense = createAccount(id, "salaryExpense", RestoDbSetupResources.DbSetup_Account_salaryExpense, AccountType.EXPENSES, "5.03", null);
        otherExpense = createAccount(id, "otherExpense", RestoDbSetupResources.DbSetup_Account_otherExpense, AccountType.OTHER_EXPENSES, "6.01", null);
        inventoryShortage = createAccount(id, "inventoryShortage", RestoDbSetupResources.DbSetup_Account_inventoryShortage,
                AccountType.OTHER_EXPENSES, "6.02", null);
        employeesFreeFood = createAccount(id, "employeesFreeFood", RestoDbSetupResources.DbSetup_Account_employeesFreeFood,
                AccountType.OTHER_EXPENSES, "6.03", null);
        removeDishWithWriteoff = createAccount(id, "removeDishWithWriteoff", RestoDbSetupResources.DbSetup_Account_removeDishWithWriteoff,
                AccountType.OTHER_EXPENSES, "6.04", null);
    }

    /**
     * Creates and saves an account whose id is named from the chart id and the field name.
     */
    @NotNull
    private static Account createAccount(@NotNull Guid chartId, @NotNull String fieldName, @NotNull LocalizedMessages name,
                                         @NotNull AccountType type, @NotNull String code, @Nullable Account parent) {
        // The id comes from getAccountId. For the main chart and field "otherIncome" it equals
        // getAccountId(ID_MAIN_CHART, "otherIncome"), the same Guid every time.
        Account account = new Account(getAccountId(chartId, fieldName), name, type, code, "");
        // A null parent leaves the account at top level. The static factories rely on this for
        // accounts that their caller places.
        if (parent != null) {
            account.setParent(parent);
        }
        return account;
    }

    /**
     * Id of the account kept in the given field of the chart with the given id.
     */
    @NotNull
    static Guid getAccountId(@NotNull Guid chartId, @NotNull String fieldName) {
        // Concatenates the chart's formatted id and the field name inside quotes and parses that
        // string. The id is therefore fully determined by the pair: the same chart id and field
        // name always yield the same Guid, with no lookup.
        return Guid.parseUUID("'" + chartId.format() + fieldName + "'");
    }

    /**
     * The parent is nullable so that the static factory can create the account without one.
     */
    @NotNull
    private static Account createCashRegistersAccount(@NotNull Guid chartId, @Nullable Account cashAssets) {
        return createAccount(chartId, "cashRegistersAccount", RestoDbSetupResources.DbSetup_Account_cashRegistersAccount,
                AccountType.CASH, "1.02", cashAssets);
    }

    @NotNull
    private static Account createNdsAccount(@NotNull Guid chartId) {
        return createAccount(chartId, "ndsAccount", RestoDbSetupResources.DbSetup_Account_ndsAccount,
                AccountType.OTHER_CURRENT_LIABILITY, "2.07", null);
    }

    @NotNull
    private static Account createRevenueIncomingAccount(@NotNull Guid chartId) {
        return createAccount(chartId, "revenueIncoming", RestoDbSetupResources.DbSetup_Account_revenueIncoming,
                AccountType.OTHER_CURRENT_LIABILITY, "2.09", null);
    }

    @NotNull
    private static Account createRevenuesWithoutDiscountsAccount(@NotNull Guid chartId) {
        return createAccount(chartId, "revenuesWithoutDiscountsAccount", RestoDbSetupResources.DbSetup_Account_revenuesWithoutDiscountsAccount,
                AccountType.INCOME, "4.02", null);
    }

    /**
     * Cash registers account of the main chart; the caller places it under the cash assets.
     */
    @NotNull
    public static Account createCashRegistersAccount() {
        // Passes a null parent, unlike the constructor, which hangs the account under cashAssets.
        return createCashRegistersAccount(ID_MAIN_CHART, null);
    }

    @NotNull
    public static Account createNdsAccount() {
        // Gives the same id, name, type and code as the ndsAccount field of a chart constructed
        // with ID_MAIN_CHART.
        return createNdsAccount(ID_MAIN_CHART);
    }

    @NotNull
    public static Account createRevenueIncomingAccount() {
        // Gives the same id, name, type and code as the revenueIncoming field of a chart
        // constructed with ID_MAIN_CHART.
        return createRevenueIncomingAccount(ID_MAIN_CHART);
    }

    /**
     * Revenue without discounts account of the main chart; the caller places it under the revenues.
     */
    @NotNull
    public static Account createRevenuesWithoutDiscountsAccount() {
        // Returned without a parent; the constructor instead sets revenuesAccount as its parent.
        return createRevenuesWithoutDiscountsAccount(ID_MAIN_CHART);
    }

    /**
     * Sales VAT account of this chart, placed under its revenues account.
     */
    @NotNull
    public Account createSalesNdsAccount() {
        // Uses this chart's id rather than ID_MAIN_CHART and takes this chart's revenuesAccount as
        // the parent. If revenuesAccount is still null, createAccount leaves the new account at
        // top level.
        return createAccount(id, "salesNdsAccount", RestoDbSetupResources.DbSetup_Account_salesNdsAccount,
                AccountType.INCOME, "4.04", revenuesAccount);
    }

    public Account getCashAssets() {
        return cashAssets;
    }

    public Account getCashRegistersAccount() {
        return cashRegistersAccount;
    }

    public Account getNonCash() {
        return nonCash;
    }

    public Account getCashInTheWay() {
        return cashInTheWay;
    }

    public Account getMoneyGivenOnAccount() {
        return moneyGivenOnAccount;
    }

    public Account getSuppliersAccount() {
        return suppliersAccount;
    }

    public Account getInternalSuppliersAccount() {
        return internalSuppliersAccount;
    }

    public Account getEmployeeCurrentLiabilities() {
        return employeeCurrentLiabilities;
    }

    public Account getEmployeeDeposits() {
        return employeeDeposits;
    }

    /**
     * Target account of CreditOrderTransaction, which charges the credit to its counteragent
     * there.
     */
    public Account getClientDeposits() {
        return clientDeposits;
    }

    public Account getSuppliersAdvancePaymentAccount() {
        return suppliersAdvancePaymentAccount;
    }

    /**
     * Liability account 2.07. The VAT on sales has its own income account, returned by
     * getSalesNdsAccount.
     */
    public Account getNdsAccount() {
        return ndsAccount;
    }

    public Account getPrepayAccount() {
        return prepayAccount;
    }

    /**
     * Source account that CashOrderTransaction and CreditOrderTransaction read through CafeSetup
     * when they are constructed.
     */
    public Account getRevenueIncoming() {
        return revenueIncoming;
    }

    public Account getOpeningBalance() {
        return openingBalance;
    }

    public Account getRevenuesAccount() {
        return revenuesAccount;
    }

    public Account getRevenuesWithoutDiscountsAccount() {
        return revenuesWithoutDiscountsAccount;
    }

    public Account getDiscountsAccount() {
        return discountsAccount;
    }

    public Account getSalesNdsAccount() {
        return salesNdsAccount;
    }

    public Account getOtherIncome() {
        return otherIncome;
    }

    public Account getInventorySurplus() {
        return inventorySurplus;
    }

    public Account getCostOfGoodsSold() {
        return costOfGoodsSold;
    }

    public Account getCostCalculationCorrection() {
        return costCalculationCorrection;
    }

    public Account getSalaryExpense() {
        return salaryExpense;
    }

    public Account getOtherExpense() {
        return otherExpense;
    }

    public Account getInventoryShortage() {
        return inventoryShortage;
    }

    public Account getEmployeesFreeFood() {
        return employeesFreeFood;
    }

    /**
     * Other-expense account 6.04, the last account the constructor creates.
     */
    public Account getRemoveDishWithWriteoff() {
        return removeDishWithWriteoff;
    }
}
