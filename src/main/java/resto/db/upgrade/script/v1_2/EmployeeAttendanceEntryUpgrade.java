/*
 * Fills in missing personal session start and end times on attendance entries. It takes them from
 * the user action event that closeEvent_id points to, in one SQL update run on the JDBC connection
 * before entities are loaded.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;

public class EmployeeAttendanceEntryUpgrade extends OldUpgradeScript {
    public void beforeLoadEntites() throws Exception {
        DBUtil.execute(HibernateSession.getJDBCConnection(), UPDATE_DATES_QUERY);
    }

    /**
     * Each CASE keeps a value that is already set and replaces only a null. The end takes the
     * event's date and the start takes its dateOpened. Entries with no matching event are not
     * touched by the join.
     */
    private static final String UPDATE_DATES_QUERY =
            "update EmployeeAttendanceEntry\n" +
        "set\n" +
        "personalSessionEnd = \n" +
        " case\n" +
        "  when personalSessionEnd is null then uae.date\n" +
        "  else personalSessionEnd\n" +
        " end,\n" +
        "personalSessionStart = \n" +
        " case\n" +
        "  when personalSessionStart is null then uae.dateOpened\n" +
        "  else personalSessionStart\n" +
        " end\n" +
        "from UserActionEvent uae\n" +
        " where uae.id = closeEvent_id";

    @NotNull
    @Override
    public String getId() {
        return "EmployeeAttendanceEntryUpgrade";
    }
}
