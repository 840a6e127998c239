/*
 * Before entities load, turns the single department element in each User's XML into an
 * assignedToDepartments list element and saves the result. All matching rows are first read into a
 * map keyed by the parsed id, so the query is fully consumed before any row is rewritten.
 */
package resto.db.upgrade.script.v1_2;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;
import resto.db.upgrade.XmlUpgradeHelper;
import resto.utils.XmlUtil;

public class UsersDepartmentUpgradeStep2 extends OldUpgradeScript {

    public void beforeLoadEntites() throws Exception {
        Map<Guid, String> result = new HashMap<>();
        DBUtil.executeQuery(HibernateSession.getJDBCConnection(),
                "select id, xml from entity where type='User' and xml like '%department%'", resultSet -> {
                    try {
                        while (resultSet.next()) {
                            result.put(Guid.parseUUID(resultSet.getString("id")), resultSet.getString("xml"));
                        }
                    } catch (SQLException e) {
                        throw RestoException.rethrow(e);
                    }
                });

        //заменить один тэг <department> на список теков <assignedToDepartments>
        for (Map.Entry<Guid, String> entry : result.entrySet()) {
            Document doc = XmlUtil
                    .replaceElementWithList(entry.getValue(), "department", "assignedToDepartments");
            // Each user's converted document is written back under its own id, one update per
            // user.
            XmlUpgradeHelper.updateEntityXmlByDocument(entry.getKey(), doc);
        }
    }

    @NotNull
    public String getId() {
        return "UsersDepartmentUpgradeStep2";
    }
}
