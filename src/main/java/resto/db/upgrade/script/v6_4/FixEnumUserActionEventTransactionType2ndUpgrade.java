/*
 * Repairs UserActionEvent rows whose type column still holds a short numeric code instead of a
 * transaction type name, then removes the leftover typeOrdinal and typePayIn columns once no such
 * rows remain. runUpgradeScript exits early if the table or its type column is missing and counts
 * bad rows with selectBadCount. If any exist, it runs four UPDATE statements that map codes to
 * PAYOUT or PAYCOL by date window, then counts again and logs whatever is left. The columns are
 * dropped only on a run that finds no bad rows at the start.
 */
package resto.db.upgrade.script.v6_4;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

public class FixEnumUserActionEventTransactionType2ndUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        if (!DBUtil.tableExists(getConnection(), "UserActionEvent")) {
            return;
        }
        if (!DBUtil.columnExists(getConnection(), "UserActionEvent", "type")) {
            return;
        }
        // The length function name comes from DBUtil for the connection's database, so the same
        // SQL text works across dialects; a value shorter than three characters is treated as an
        // unconverted code, while PAYOUT and PAYCOL are longer and drop out of every filter below.
        final String charLengthFunction = DBUtil.getCharLengthFunctionName(getConnection());
        // Сперва пробуем восстановить тип транзакции эвристикой, опираясь на историю обновлений:
        long badTypeCount = selectBadCount();
        if (badTypeCount > 0) {
            LOG.warn.format("There are still %d UserActionEvent records with unknown transaction type. Using heuristics", badTypeCount);
            // The updates go from the latest build threshold to the oldest, then a final
            // catch-all. A row rewritten to PAYOUT or PAYCOL no longer passes the length filter,
            // so later statements only touch rows the earlier ones left, and each row gets the
            // mapping of the narrowest window containing its date. Build numbers compare as
            // strings, so '6.4.1613.0' sorts above '6.0.3006.0', which sorts above '3.3.10123.0',
            // and each window therefore starts no later than the previous one. If no
            // UpgradeScripts row matches, MIN gives NULL, the date comparison is unknown and the
            // statement changes nothing.
            executeUpdate(
                    "UPDATE UserActionEvent                                     \n" +
                    "   SET type = CASE type                                    \n" +
                    "           WHEN '13' THEN 'PAYOUT'                         \n" +
                    "           WHEN '14' THEN 'PAYCOL'                         \n" +
                    "           ELSE type                                       \n" +
                    "       END                                                 \n" +
                    " WHERE " + charLengthFunction + "(type) < 3                            \n" +
                    "   AND dtype = 'PIOE'                                      \n" +
                    "   AND date >= (SELECT MIN(ExecutionDate)                  \n" +
                    "                  FROM UpgradeScripts                      \n" +
                    "                 WHERE buildNumber >= '6.4.1613.0'         \n" +
                    "                   AND buildNumber LIKE '_._.____.0 %')    \n" +
                    ";                                                          \n"
            );
            executeUpdate(
                    "UPDATE UserActionEvent                                     \n" +
                    "   SET type = CASE type                                    \n" +
                    "           WHEN '12' THEN 'PAYOUT'                         \n" +
                    "           WHEN '13' THEN 'PAYCOL'                         \n" +
                    "           ELSE type                                       \n" +
                    "       END                                                 \n" +
                    " WHERE " + charLengthFunction + "(type) < 3                            \n" +
                    "   AND dtype = 'PIOE'                                      \n" +
                    "   AND date >= (SELECT MIN(ExecutionDate)                  \n" +
                    "                  FROM UpgradeScripts                      \n" +
                    "                 WHERE buildNumber >= '6.0.3006.0'         \n" +
                    "                   AND buildNumber LIKE '_._.____.0 %')    \n" +
                    ";                                                          \n"
            );
            // Unlike the two earlier windows, this subquery also accepts build numbers with a
            // five-character third part, which is the shape of its own threshold '3.3.10123.0'.
            executeUpdate(
                    "UPDATE UserActionEvent                                     \n" +
                    "   SET type = CASE type                                    \n" +
                    "           WHEN '11' THEN 'PAYOUT'                         \n" +
                    "           WHEN '12' THEN 'PAYCOL'                         \n" +
                    "           ELSE type                                       \n" +
                    "       END                                                 \n" +
                    " WHERE " + charLengthFunction + "(type) < 3                            \n" +
                    "   AND dtype = 'PIOE'                                      \n" +
                    "   AND date >= (SELECT MIN(ExecutionDate)                  \n" +
                    "                  FROM UpgradeScripts                      \n" +
                    "                 WHERE buildNumber >= '3.3.10123.0'        \n" +
                    "                   AND (buildNumber LIKE '_._.____.0 %'    \n" +
                    "                     OR buildNumber LIKE '_._._____.0 %')) \n" +
                    ";                                                          \n"
            );
            // There is no date filter here: every short code that survived the windows above is
            // mapped with the oldest scheme, 10 to PAYOUT and 11 to PAYCOL.
            executeUpdate(
                    "UPDATE UserActionEvent                               \n" +
                    "   SET type = CASE type                              \n" +
                    "           WHEN '10' THEN 'PAYOUT'                   \n" +
                    "           WHEN '11' THEN 'PAYCOL'                   \n" +
                    "           ELSE type                                 \n" +
                    "       END                                           \n" +
                    " WHERE " + charLengthFunction + "(type) < 3                      \n" +
                    "   AND dtype = 'PIOE'                                \n" +
                    ";                                                    \n"
            );
            badTypeCount = selectBadCount();
            if (badTypeCount > 0) {
                // The exception is only built and logged together with the listing query, not
                // thrown, so the upgrade still completes. The columns are kept in this branch, and
                // the listing query needs them because it selects typePayIn.
                LOG.warn.stacktrace(RestoException.format(
                        "There are %d UserActionEvent records with unknown transaction type%n" +
                        "Use following query to list them:%n" +
                        "%s",
                        badTypeCount,
                        "SELECT date d, eventType, type, typePayIn, session_number, comment, sum, session_id, * \n" +
                        "  FROM UserActionEvent                                                                 \n" +
                        " WHERE dtype IN ('PIOE')                                                               \n" +
                        "   AND " + charLengthFunction + "(type) < 3                                                        \n" +
                        " ORDER BY date;                                                                        \n"));
            }
        } else {
            // Наконец-то, всё наладилось - можно удалять выкидушник
            DBUtil.dropColumnIfExists(getConnection(), "UserActionEvent", "typeOrdinal");
            DBUtil.dropColumnIfExists(getConnection(), "UserActionEvent", "typePayIn");
        }
    }

    @SuppressWarnings("ConstantConditions")
    private long selectBadCount() {
        String charLengthFunction = DBUtil.getCharLengthFunctionName(getConnection());
        // Both the initial check and the final report use this count, so they share the listing
        // query's filter of dtype 'PIOE' and a type shorter than three characters.
        final Number badTypeCount = (
            new QueryBuilder(
                    "SELECT COUNT(*) c FROM UserActionEvent  \n" +
                    " WHERE dtype = 'PIOE'                   \n" +
                    "   AND " + charLengthFunction + "(type) < 3         \n" +
                    ";                                       \n").uniqueResult(getConnection(), 0L)
                );
        return badTypeCount.longValue();
    }

    @Override
    public @NotNull String getId() {
        return "FixEnumUserActionEventTransactionType2ndUpgrade2";
    }
}
