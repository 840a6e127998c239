/*
 * Creates DbDeletedEntitiesInfo with a Guid primary key and an int
 * maxRevisionWithoutDeletedEntities, and seeds it with one row when it is empty. The seed value is
 * carried over from the DBVersion column of the same name, which is dropped last. The insert must
 * come before the drop, or the old value would be gone.
 */
package resto.db.upgrade.script.v9_5;

import java.util.List;
import java.util.Map;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.utils.Pair;

public class AddDeletedEntitiesInfoUpgrade extends UpgradeScript {

    @java.lang.Override
    public void runUpgradeScript() throws java.lang.Exception {
        String idTypeName = DBUtil.getGuidTypeName(getConnection());
        DBUtil.createOrAlterTable(
                getConnection(),
                "DbDeletedEntitiesInfo",
                Pair.create("id", idTypeName + " NOT NULL PRIMARY KEY"),
                Pair.create("maxRevisionWithoutDeletedEntities", "int NOT NULL"));

        //если таблица глобальной информации об удалении пустая (таблицу удаления видимо добавили только что)
        if (DBUtil.isEmptyTable(getConnection(), "DbDeletedEntitiesInfo")) {
            //берем максимальный ревизионный номер удаления (если он вдруг был сохранен в таблице с версией базы выше)
            Integer maxRevisionWithoutDeletedEntities = 0;
            // The value stays 0 when DBVersion is absent or has no rows.
            if (DBUtil.tableExists(getConnection(), "DBVersion")) {
                List<Map<String, Object>> resultList = DBUtil.executeQueryAndMapRows(getConnection(), "SELECT * FROM DBVersion");
                if (!resultList.isEmpty()) {
                    // Only the first row of DBVersion is read.
                    Map<String, Object> result = resultList.iterator().next();
                    // The key passes through DBUtil.toSafeCase so it matches the case of the
                    // column names in the mapped row.
                    Integer storedRevision = (Integer) result.get(DBUtil.toSafeCase("maxRevisionWithoutDeletedEntities"));
                    if (storedRevision != null) {
                        maxRevisionWithoutDeletedEntities = storedRevision;
                    }
                }
            }
            //вставляем базовое значение полностью пустое значение в таблицу глобальной информации об удалении
            new QueryBuilder("INSERT INTO DbDeletedEntitiesInfo (id, maxRevisionWithoutDeletedEntities) VALUES (?, ?)",
                    Guid.next(), /* pk */
                    maxRevisionWithoutDeletedEntities
            ).executeUpdate(getConnection());
        }
        //удаляем лишнюю информацию из таблицы версии базы
        DBUtil.dropColumnIfExists(getConnection(), "DBVersion", "maxRevisionWithoutDeletedEntities");
    }
}
