/*
 * Clears the start balance date of Account entities where that date is not later than FAKE_DATE.
 * An account keeps its date when it has a nonzero start balance sum or a start balance
 * transaction. Every account is checked and changed in memory first, and the changed ones are then
 * saved one at a time.
 */
package resto.db.upgrade.script.v4_3;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

public class FixAccountsStartBalanceDatesUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Даты начального остатка не позже этой считаются подозрительными
    private static final Date FAKE_DATE = DateUtils.toDate(LocalDate.of(1900, 1, 1), LocalTime.MIDNIGHT);

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao xmlDao = getXmlDao();
        final List<XMLEntity> accounts = xmlDao.loadAll("Account");

        final List<XMLEntity> accountsToUpdate = new ArrayList<>();
        for (XMLEntity account : accounts) {
            // Accounts without the property, or with a null date, need no change.
            if (!account.hasProperty("startBalanceDate")) {
                continue;
            }
            final XMLValue xmlStartBalanceDate = account.getProperty("startBalanceDate");
            if (xmlStartBalanceDate.isNull()) {
                // Дата уже и так корректна
                continue;
            }
            final Date startBalanceDate = xmlStartBalanceDate.getDateValue();
            // after is strict, so a date exactly equal to FAKE_DATE is still treated as
            // suspicious.
            if (startBalanceDate.after(FAKE_DATE)) {
                // Дата позже FAKE_DATE, считаем что она корректна
                continue;
            }
            if (account.hasProperty("startBalanceSum")) {
                final BigDecimal startBalanceSum = account.getProperty("startBalanceSum").getBigDecimalValue();
                // A missing or null sum, or a sum equal to zero, does not count as a real balance.
                // Any other amount keeps the date.
                if (startBalanceSum != null && !DecimalUtils.areEqual(BigDecimal.ZERO, startBalanceSum)) {
                    // Есть отличающийся от нуля начальный остаток - считаем что дата корректна
                    continue;
                }
            }
            // An account linked to a start balance transaction keeps its date whatever the date
            // is.
            if (account.hasProperty("startBalanceTransactionId") &&
                    !account.getProperty("startBalanceTransactionId").isNull())
            {
                continue;
            }

            // The account details are read only when info logging is on. String.format prints a
            // missing code as "null", and a missing type as "(unknown)".
            if (LOG.isInfoEnabled()) {
                String accountCode = null;
                if (account.hasProperty("code")) {
                    accountCode = account.getProperty("code").getStringValue();
                }
                String accountType = "(unknown)";
                if (account.hasProperty("type")){
                    accountType = account.getProperty("type").getStringValue();
                }
                LOG.info(
                        String.format(
                                "Account \"%s\" of \"%s\" type (code: %s) has incorrect start balance date: %s",
                                LocalizationUtil.getLocalizableValue(account.getProperty("name")),
                                accountType,
                                accountCode,
                                startBalanceDate));
            }
            // Only the in-memory value is cleared here, and it is saved in the loop below.
            xmlStartBalanceDate.setDateValue(null);
            accountsToUpdate.add(account);
        }

        // Nothing is saved, and no summary is logged, when no account needed a change.
        if (!accountsToUpdate.isEmpty()) {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("Updating %d account(s) with incorrect start balance date(s).", accountsToUpdate.size()));
            }
            for (XMLEntity account : accountsToUpdate) {
                xmlDao.update(account);
            }
        }
    }
}
