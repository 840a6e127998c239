/*
 * One renamed field of an OLAP report: the report type (name of the OlapReports constant) and the
 * field's old and new names.
 */
package resto.db.upgrade.script.olap;

import org.jetbrains.annotations.NotNull;

public class FieldUpgradeData {

    @NotNull
    public final String olapReportsName;
    @NotNull
    public final String oldFieldName;
    @NotNull
    public final String newFieldName;

    public FieldUpgradeData(@NotNull String olapReportsName, @NotNull String oldFieldName, @NotNull String newFieldName) {
        this.olapReportsName = olapReportsName;
        this.oldFieldName = oldFieldName;
        this.newFieldName = newFieldName;
    }

    @Override
    public String toString() {
        return olapReportsName + ": " + oldFieldName + " -> " + newFieldName;
    }
}
