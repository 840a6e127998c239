/*
 * Moves numbering-state records held as XML entities of class DocumentNumberingState into a
 * relational table of the same name. runUpgradeScript first creates or alters the table and drops
 * a leftover dtype column. It then loads every XML entity of that class and inserts one row for
 * each entity that is not deleted. Finally it removes every loaded entity from the XML store,
 * whether deleted or not.
 */
package resto.db.upgrade.script.v1_4;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.utils.Pair;

/**
 * Вынесение объектов типа DocumentNumberingState в отдельную таблицу
 */
public class DocumentNumberingStateToSeparateTableUpgrade extends UpgradeScript {

    private static final String CLASS_NAME = "DocumentNumberingState";

    /**
     * The six placeholders match the constructor arguments of QueryBuilder below in order;
     * lastModifyNode is created by the table definition but never filled here, so inserted rows
     * leave it null.
     */
    private static final String INSERT_QUERY = "insert into DocumentNumberingState(id, department, documentType, currentAutoIncrementValue, modified, revision) values(?, ?, ?, ?, ?, ?)";


    @Override
    public void runUpgradeScript() throws SQLException {
        final XMLEntityDao dao = getXmlDao();

        // The table name equals CLASS_NAME, so the XML class and the new table share one
        // identifier.
        DBUtil.createOrAlterTable(
                getConnection(),
                CLASS_NAME,
                Pair.create("id", "uniqueidentifier not null primary key"),
                Pair.create("department", "uniqueidentifier"),
                Pair.create("documentType", "varchar(32)"),
                Pair.create("currentAutoIncrementValue", "int"),
                Pair.create("modified", "datetime"),
                Pair.create("revision", "int"),
                Pair.create("lastModifyNode" ,"uniqueidentifier")
        );

        //удаляем колонку dtype - она больше не нужна
        if (DBUtil.columnExists(getConnection(), CLASS_NAME, "dtype")) {
            DBUtil.execute(getConnection(), String.format("ALTER TABLE %s DROP COLUMN %s", CLASS_NAME, "dtype"));
        }

        final List<XMLEntity> states = dao.loadAll(CLASS_NAME);
        for (XMLEntity state : states) {
            if (!state.getProperty("deleted").getBooleanValue()) {
                final Guid id = state.getId();
                // Only entities whose concrete class is DocumentNumberingDepartmentState have
                // their department property read and parsed; every other entity is inserted with a
                // null department.
                final Guid department = "DocumentNumberingDepartmentState".equals(state.getConcreteClassName())
                        ? Guid.parseUUID(state.getProperty("department").getStringValue())
                        : null;
                final String documentType = state.getProperty("documentType").getStringValue();
                final int currentAutoIncrementValue = state.getProperty("currentAutoIncrementValue").getIntValue();
                final Date modified = state.getProperty("modified").getDateValue();
                final int revision = state.getProperty("revision").getIntValue();

                new QueryBuilder(INSERT_QUERY,
                        id,
                        department,
                        documentType,
                        currentAutoIncrementValue,
                        modified,
                        revision
                ).execute(getConnection());
            }
            // Runs for deleted entities as well, so after the loop no XML entity of this class
            // remains; non-deleted ones survive only as table rows.
            dao.delete(state);
        }
    }

    @Override
    public @NotNull String getId() {
        // The identifier is the simple class name with 2 appended:
        // DocumentNumberingStateToSeparateTableUpgrade2.
        return DocumentNumberingStateToSeparateTableUpgrade.class.getSimpleName() + 2;
    }
}
