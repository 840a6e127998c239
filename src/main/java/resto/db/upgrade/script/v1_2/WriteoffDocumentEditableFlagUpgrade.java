/*
 * Before entities load, runs one SQL update that sets editable to 1 on write-off documents whose
 * operational day has a status outside two given values, or that have no operational day.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;

/**
 * Обновление признака editable для актов списаний
 */
public class WriteoffDocumentEditableFlagUpgrade extends OldUpgradeScript {

    private static final String UPDATE_WRITEOFF_DOCUMENTS_QUERY = "update WriteoffDocument \n" +
            " set editable = 1\n" +
            " where exists\n" +
            "  (select 1 from OperationalDay od\n" +
            "   where od.status not in (?,?)--Status is not OPENED and not END_SESSIONS_VERIFIED\n" +
            "   and od.id = WriteoffDocument.operationalDayId\n" +
            "  ) or\n" +
            "  WriteoffDocument.operationalDayId is null";

    public void beforeLoadEntites() throws Exception {
        // The values 2 and 3 bind the two status placeholders in order; documents whose day has
        // either status keep their current editable value.
        DBUtil.prepareAndExecute(HibernateSession.getJDBCConnection(),
                UPDATE_WRITEOFF_DOCUMENTS_QUERY,
                new Object[]{2, 3});
    }

    @NotNull
    public String getId() {
        return "WriteoffDocumentEditableFlagUpgrade";
    }
}
