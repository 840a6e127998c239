/*
 * Aligns event and transaction dates with their session's operational day using T-SQL update-from
 * joins. First, UserActionEvent rows of dtype CSE get their OperationalDay date, built from
 * dateInfo_year, dateInfo_month + 1 and dateInfo_day and parsed with convert style 120. Then
 * OrderPaymentEvent, ItemSaleEvent and the listed AccountingTransaction dtypes copy the date of
 * the CSE event that shares their session_id. The month offset means dateInfo_month 0 becomes
 * month 1 in the built string.
 */
package resto.db.upgrade.script.v1_5;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class OperationalDaysRefactoringUpgrade extends UpgradeScript {

    // собыия с имени открытой/закрытой сессии
    private static final String UPDATE_CSE_QUERY = "update UserActionEvent\n" +
            "set date = convert(datetime, convert(varchar, od.dateInfo_year) + '-' + convert(varchar, od.dateInfo_month + 1)  + '-' +  convert(varchar, od.dateInfo_day), 120)\n" +
            "from OperationalDay od\n" +
            "where od.id = UserActionEvent.session_operationalDayId and UserActionEvent.dtype = 'CSE'\n" +
            "and UserActionEvent.date != convert(datetime, convert(varchar, od.dateInfo_year) + '-' + convert(varchar, od.dateInfo_month + 1)  + '-' +  convert(varchar, od.dateInfo_day), 120)";

    // оплаты
    private static final String UPDATE_OPE_QUERY = "update OrderPaymentEvent\n" +
            "set date = cse.date\n" +
            "from UserActionEvent cse\n" +
            "where OrderPaymentEvent.session_id = cse.session_id and cse.dtype = 'CSE'\n" +
            "and OrderPaymentEvent.date != cse.date";

    //продажи
    private static final String UPDATE_ISE_QUERY = "update ItemSaleEvent\n" +
            "set date = cse.date\n" +
            "from UserActionEvent cse\n" +
            "where ItemSaleEvent.session_id = cse.session_id and cse.dtype = 'CSE'\n" +
            "and ItemSaleEvent.date != cse.date";

    //транзакции
    private static final String UPDATE_AT_QUERY = "update AccountingTransaction\n" +
            "set date = cse.date\n" +
            "from UserActionEvent cse\n" +
            "where\n" +
            "AccountingTransaction.session_id = cse.session_id\n" +
            "and cse.dtype = 'CSE'\n" +
            "and AccountingTransaction.dtype in ('CarOT', 'VouchOT', 'OPreT', 'OPCT', 'CreOT', 'CshOT', 'ODiscT')\n" +
            "and AccountingTransaction.date != cse.date";

    @Override
    public void runUpgradeScript() throws Exception {
        // The CSE step runs only when OperationalDay exists and UserActionEvent has
        // session_operationalDayId, since its query joins on both; the three updates below run
        // unconditionally.
        if (DBUtil.tableExists(getConnection(), "OperationalDay") && DBUtil.columnExists(getConnection(), "UserActionEvent", "session_operationalDayId")) {
            executeUpdate(UPDATE_CSE_QUERY);
        }
        // These updates copy cse.date, so they must follow the CSE update to pick up the corrected
        // dates. Each one touches only rows whose date differs, so running it again leaves aligned
        // rows unchanged.
        executeUpdate(UPDATE_OPE_QUERY);
        executeUpdate(UPDATE_ISE_QUERY);
        executeUpdate(UPDATE_AT_QUERY);
    }

    @Override
    public @NotNull String getId() {
        // The identifier is the simple class name plus "Rerun":
        // OperationalDaysRefactoringUpgradeRerun.
        return OperationalDaysRefactoringUpgrade.class.getSimpleName() + "Rerun";
    }
}
