/*
 * Adds the revenue-without-discounts, sales VAT and VAT accounts to an existing chart of accounts
 * and moves sales and discount postings onto the new revenue account. Before entities load, it
 * reads the CafeSetup XML straight from the entity table through JDBC and looks up account ids by
 * element name. If no revenue-without-discounts account exists yet, it creates one, and it then
 * rewrites AccountingTransaction rows in SQL. After entities load, it fills the missing account
 * fields of the loaded chart by reflection and makes the discount and revenue-without-discounts
 * accounts children of the revenue account. The account created in the first phase is kept in a
 * field so the second phase can install it.
 */
package resto.db.upgrade.script.v1_2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Document;
import org.dom4j.Node;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.ChartOfAccounts;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;
import resto.front.CafeSetup;
import resto.utils.XmlUtil;
import resto.utils.reflect.ReflectionUtil;

/**
 * <p>Добавляет в существующие заведения недостающие счета:
 * <ul>
 * <li>"Выручка без учета скидок" (revenuesWithoutDiscountsAccount)
 * <li>Счет НДС с продаж (salesNdsAccount)
 * <li>Счет НДС (ndsAccount)
 * </ul>
 *
 * Проводки продаж и скидок (SALREV, DISC) переносятся со счета выручки на счет выручки без учета скидок,
 * а счета скидок и выручки без учета скидок становятся дочерними к счету выручки.
 */
public class RevenueAccountsUpgrade extends OldUpgradeScript {
    /**
     * Account created in beforeLoadEntites when the stored chart has no id for it. It stays null
     * when the id already exists, and afterLoadEntites installs it into the loaded chart.
     */
    private Account revenuesWithoutDiscountsAccount;

    /**
     * CafeSetup XML cached by getAccountId after the first query, so several lookups read the
     * entity table only once.
     */
    private String accountsXml;

    private static final String SELECT_CAFE_SETUP_QUERY = "select xml from entity where type = 'CafeSetup'";

    /**
     * The first parameter is the target account id and the second is the current revenue account
     * id. Only SALREV and DISC rows are moved; other postings on the revenue account stay on it.
     */
    private static final String UPDATE_SALES_TRANSACTIONS_QUERY =
            "update AccountingTransaction\n" +
            "set from_account = ?--revenuesWithoutDiscountsAccount\n" +
            "where from_account = ?--revenueAccount\n" +
            "and type in ('SALREV', 'DISC')";

    public void beforeLoadEntites() throws Exception {
        // If the stored chart already names this account, its id is reused instead of creating
        // another account.
        Guid id = getAccountId("revenuesWithoutDiscountsAccount");
        Guid revenuesWithoutDiscountsAccountId;

        if (id == null) {
            revenuesWithoutDiscountsAccount = ChartOfAccounts.createRevenuesWithoutDiscountsAccount();
            revenuesWithoutDiscountsAccountId = revenuesWithoutDiscountsAccount.getId();
        }
        else {
            revenuesWithoutDiscountsAccountId = id;
        }

        Guid revenueAccountId = getAccountId("revenuesAccount");

        // Runs before entities load, so the postings already point at the new account id when the
        // chart is loaded. That id must be the same account that afterLoadEntites installs.
        DBUtil.prepareAndExecute(
                HibernateSession.getJDBCConnection(),
                UPDATE_SALES_TRANSACTIONS_QUERY,
                revenuesWithoutDiscountsAccountId,
                revenueAccountId);
    }

    @Override
    public void afterLoadEntites() {
        // Every change below happens between this updating() call and the update() call at the
        // end.
        CafeSetup.getCafe().updating();

        if (CafeSetup.getCafe().getAccounts().getSalesNdsAccount() == null) {
            Account salesNdsAccount = CafeSetup.getCafe().getAccounts().createSalesNdsAccount();
            // The null check before each reflective write keeps any account the chart already has;
            // only empty fields are filled.
            ReflectionUtil.setFieldByReflection(
                    CafeSetup.getCafe().getAccounts(), "salesNdsAccount", salesNdsAccount);
        }

        if (CafeSetup.getCafe().getAccounts().getRevenuesWithoutDiscountsAccount() == null) {
            ReflectionUtil.setFieldByReflection(
                    CafeSetup.getCafe().getAccounts(),
                    "revenuesWithoutDiscountsAccount",
                    revenuesWithoutDiscountsAccount);
        }

        if (CafeSetup.getCafe().getAccounts().getNdsAccount() == null) {
            ReflectionUtil.setFieldByReflection(
                    CafeSetup.getCafe().getAccounts(),
                    "ndsAccount",
                    ChartOfAccounts.createNdsAccount());
        }

        Account revenueAccount = CafeSetup.getCafe().getAccounts().getRevenuesAccount();

        // Discounts and revenue-without-discounts become children of the revenue account, which
        // matches the SALREV and DISC postings moved in the first phase.
        CafeSetup.getCafe().getAccounts().getDiscountsAccount().setParent(revenueAccount);
        CafeSetup.getCafe().getAccounts().getRevenuesWithoutDiscountsAccount().setParent(revenueAccount);

        CafeSetup.getCafe().update();
    }

    @NotNull
    public String getId() {
        return "RevenueAccountsUpgrade";
    }

    /**
     * Returns the Guid parsed from the text of /r/chartOfAccounts/<name> in the CafeSetup XML, or
     * null when the element is missing or blank. It throws RestoException if no CafeSetup row
     * exists. Only the query result is cached; the XML is parsed again on every call. For example,
     * getAccountId("revenuesAccount") reads the text of the revenuesAccount element.
     */
    private Guid getAccountId(String name) throws SQLException {
        if (accountsXml == null) {
            PreparedStatement st = HibernateSession.getJDBCConnection().prepareStatement(SELECT_CAFE_SETUP_QUERY);
            try {
                ResultSet result = st.executeQuery();
                try {
                    if (!result.next()) {
                        throw RestoException.format("Cannot find CafeSetup");
                    }

                    accountsXml = result.getString("xml");
                }
                finally {
                    result.close();
                }
            }
            finally {
                st.close();
            }
        }

        Guid id = null;

        Document document = XmlUtil.parseXml(accountsXml);
        Node node = document.selectSingleNode("/r/chartOfAccounts/" + name);
        if (node != null && node.getText() != null && !node.getText().trim().isEmpty()) {
            id = Guid.parseUUID(node.getText());
        }

        return id;
    }
}
