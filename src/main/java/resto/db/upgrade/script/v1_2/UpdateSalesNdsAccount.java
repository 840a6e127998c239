/*
 * Edits the salesNdsAccount entity of the CafeSetup chart of accounts at the XML level before
 * entities load. It sets the account's type to INCOME, its code to 4.04 and its parent to the
 * revenue account id read from the same chart. It then saves the account through the XML DAO.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.OldUpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

/**
 * Проставляет тип счета salesNdsAccount на INCOME и код 4.04. При этом делает его дочерним к revenuesAccount.
 */
public class UpdateSalesNdsAccount extends OldUpgradeScript {
    public void beforeLoadEntites() throws Exception {
        XMLEntityDao dao = getXmlDao();

        XMLEntity cafeSetup = dao.loadSingleton("CafeSetup");
        XMLValue chartOfAccounts = cafeSetup.getProperty("chartOfAccounts");
        XMLEntity salesNdsAccount = dao.getXMLEntityProperty(chartOfAccounts, "salesNdsAccount");
        Guid revenuesAccountId = chartOfAccounts.getProperty("revenuesAccount").getGuidValue();

        salesNdsAccount.getProperty("type").setText("INCOME");
        // The parent element is created if the account has none. Type and code are read with
        // getProperty and overwritten in place.
        salesNdsAccount.getOrCreateProperty("parent").setGuidValue(revenuesAccountId);
        salesNdsAccount.getProperty("code").setText("4.04");
        dao.update(salesNdsAccount);
    }

    @Override
    public void afterLoadEntites() {}

    @NotNull
    public String getId() {
        return "UpdateSalesNdsAccount";
    }
}
