/*
 * Ensures that an Account entity with the fixed id ID_ADVANCE_PAYMENT_ACCOUNT exists, then points
 * the suppliersAdvancePaymentAccount reference inside the CafeSetup singleton's chartOfAccounts
 * property at it. createAccount runs only when tryLoad finds nothing, so a rerun keeps an account
 * that is already stored, while the CafeSetup reference is rewritten and updated on every run.
 */
package resto.db.upgrade.script.v2_3;

import com.google.common.annotations.VisibleForTesting;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

/**
 * При версионном апдейте добавляет счет "Авансовые платежи поставщикам" и указывает его для множества "Авансовые платежи поставщикам" основного плана счетов.
 */
@SuppressWarnings("UnusedDeclaration")
public class AddAdvancePaymentAccount extends UpgradeScript {
    public static final Guid ID_MAIN_CHART = Guid.parseUUID("'mainChart'");
    /**
     * Built from ID_MAIN_CHART's formatted text, so this id follows the chart id; the same value
     * is the key for the existence check and for the CafeSetup reference.
     */
    public static final Guid ID_ADVANCE_PAYMENT_ACCOUNT = Guid.parseUUID("'" + ID_MAIN_CHART.format() + "suppliersAdvancePaymentAccount'");

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao xmlDao = getXmlDao();
        if (xmlDao.tryLoad(ID_ADVANCE_PAYMENT_ACCOUNT) == null) {
            XMLEntity advancePaymentAccount = createAccount(); // Не затирать значение, если оно есть в базе
            xmlDao.save(advancePaymentAccount);
        }

        // Runs whether or not the account was created just now, so CafeSetup is also linked to an
        // account that already existed.
        final XMLEntity cafeSetupEntity = xmlDao.loadSingleton("CafeSetup");
        cafeSetupEntity.getProperty("chartOfAccounts")
                .createProperty("suppliersAdvancePaymentAccount")
                .setReferenceValue(ID_ADVANCE_PAYMENT_ACCOUNT, "Account");
        xmlDao.update(cafeSetupEntity);
    }

    @NotNull
    @VisibleForTesting
    static XMLEntity createAccount() {
        XMLEntity advancePaymentAccount = XMLEntity.newEntity("Account", ID_ADVANCE_PAYMENT_ACCOUNT);
        advancePaymentAccount.createProperty("name").setStringValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_Account_suppliersAdvancePaymentAccount));
        advancePaymentAccount.createProperty("code").setStringValue("2.06");
        advancePaymentAccount.createProperty("type").setStringValue("ACCOUNTS_PAYABLE");
        advancePaymentAccount.createProperty("description").setStringValue("");
        return advancePaymentAccount;
    }
}
