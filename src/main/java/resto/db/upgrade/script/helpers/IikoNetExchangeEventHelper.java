/*
 * Plain JDBC helpers for the stored progress of the data exchange with iiko.net (table
 * IikoNetExchangeEvent, one row per exchange kind, told apart by the dtype column). Resetting an
 * exchange sets its last exported revision back to -1 ("nothing exported yet"), so the next
 * exchange sends everything again.
 */
package resto.db.upgrade.script.helpers;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;

public final class IikoNetExchangeEventHelper {

    private static final String TABLE = "IikoNetExchangeEvent";

    /** dtype of the nomenclature export progress. */
    public static final String NOMENCLATURE_EXPORT_EVENT_TYPE = "INNEE";
    /** dtype of the cities export progress. */
    public static final String CITIES_EXPORT_EVENT_TYPE = "ICIEE";

    private IikoNetExchangeEventHelper() {
    }

    /** Makes the next nomenclature export to iiko.net start from the beginning. */
    public static void resetNomenclatureExchangeEvent(@NotNull Connection connection) {
        resetExchangeEvent(connection, NOMENCLATURE_EXPORT_EVENT_TYPE);
    }

    /** Resets the exchange progress rows of the given dtype; does nothing when the table is absent. */
    public static void resetExchangeEvent(@NotNull Connection connection, @NotNull String dtype) {
        if (!DBUtil.tableExists(connection, TABLE) || !DBUtil.columnExists(connection, TABLE, "lastExportedRevision")) {
            return;
        }
        if (!dtype.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Invalid exchange event type: " + dtype);
        }
        DBUtil.execute(connection, "UPDATE " + TABLE + " SET lastExportedRevision = -1 WHERE dtype = '" + dtype + "'");
    }
}
