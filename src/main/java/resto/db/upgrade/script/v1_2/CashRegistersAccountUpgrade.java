/*
 * Replaces the separate cash-asset accounts with one cash registers account. Before entities load,
 * it creates that account, deletes CRT transactions, points every transaction side that used a
 * cash-asset account at it, then deletes the old accounts. After loading, it wires the account
 * into the cafe's accounts. The field carries the account between phases, so beforeLoadEntites
 * must run first on the same instance.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.ChartOfAccounts;
import resto.db.DBUtil;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;
import resto.front.CafeSetup;
import resto.utils.reflect.ReflectionUtil;

public class CashRegistersAccountUpgrade extends OldUpgradeScript {
    private static final String DELETE_CORRECTION_TRANSACTIONS_QUERY =
            "delete from AccountingTransaction where dtype = 'CRT'";

    /**
     * Finds Account entities whose XML type is CASH_ASSETS by using SQL Server's xml exist method.
     * The same text is reused as the subquery in the statements below.
     */
    private static final String SELECT_CASH_ACCOUNTS_QUERY =
            "select id from entity " +
            "where type = 'Account' and " +
            "convert(xml, [xml]).exist('r/type[xs:string(text()[1]) eq \"CASH_ASSETS\"]') = 1";

    /**
     * Each side is rewritten separately. For example, a transaction from cash account A to
     * non-cash account B becomes one from the new account to B, and to_account is unchanged.
     */
    private static final String UPDATE_ACCOUNTING_TRANSACTIONS_QUERY =
            "update AccountingTransaction\n" +
            " set\n" +
            " to_account =\n" +
            "  case\n" +
            "   when to_account in (" + SELECT_CASH_ACCOUNTS_QUERY + ") then ?\n" +
            "   else to_account\n" +
            "  end\n" +
            " ,\n " +
            "from_account =\n" +
            "  case\n" +
            "   when from_account in (" + SELECT_CASH_ACCOUNTS_QUERY + ") then ?\n" +
            "   else from_account\n" +
            "  end\n" +
            "where to_account in (" + SELECT_CASH_ACCOUNTS_QUERY + ") or " +
            "from_account in (" + SELECT_CASH_ACCOUNTS_QUERY + ")";

    private static final String DELETE_CASH_ACCOUNTS_QUERY =
            "delete from entity where id in (" + SELECT_CASH_ACCOUNTS_QUERY + ")";

    private Account cashRegistersAccount;

    @Override
    public void beforeLoadEntites() throws Exception {
        cashRegistersAccount = ChartOfAccounts.createCashRegistersAccount();

        DBUtil.execute(HibernateSession.getJDBCConnection(), DELETE_CORRECTION_TRANSACTIONS_QUERY);

        DBUtil.prepareAndExecute(HibernateSession.getJDBCConnection(), UPDATE_ACCOUNTING_TRANSACTIONS_QUERY, cashRegistersAccount.getId(), cashRegistersAccount.getId());

        // Must follow the update, because the update's subqueries find the cash accounts through
        // these entity rows.
        DBUtil.execute(HibernateSession.getJDBCConnection(), DELETE_CASH_ACCOUNTS_QUERY);
    }

    @Override
    public void afterLoadEntites() {
        CafeSetup.getCafe().updating();
        // Set by reflection between updating() and update(), then placed under cash assets. The
        // NDS account code is changed to 2.07 in the same edit.
        ReflectionUtil.setFieldByReflection(CafeSetup.getCafe().getAccounts(), "cashRegistersAccount", cashRegistersAccount);
        cashRegistersAccount.setParent(CafeSetup.getCafe().getAccounts().getCashAssets());
        CafeSetup.getCafe().getAccounts().getNdsAccount().setCode("2.07");
        CafeSetup.getCafe().update();
    }

    @NotNull
    @Override
    public String getId() {
        return "CashRegistersAccountUpgrade";
    }
}
