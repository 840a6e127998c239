/*
 * Rewrites the single activationProduct element in stored PaymentSystem XML into the
 * activationProducts list form, working on raw entity rows through JDBC before entities are
 * loaded. Matching rows are first read into a map keyed by entity id. Each XML is then rewritten
 * and saved back through XmlUpgradeHelper.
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

/**
 * Поскольку PaymentSystem - убрали атрибут activationProduct и
 *  добавили activationProducts - все данные из старого activationProduct должны быть перемещены.
 *
 */
public class ActivationProductsInPaymentSystemsUpgrade extends OldUpgradeScript{

    @Override
    public void beforeLoadEntites() throws Exception {
        // All rows are gathered before any update, so no entity row is rewritten while the query
        // is still being read.
        Map<Guid, String> result = new HashMap<Guid, String>();
        DBUtil.executeQuery(HibernateSession.getJDBCConnection(), "select id, xml from entity where type='PaymentSystem' and xml like '%activationProduct%'", resultSet -> {
            try {
                while (resultSet.next()) {
                    result.put(Guid.parseUUID(resultSet.getString("id")), resultSet.getString("xml"));
                }
            } catch (SQLException e) {
                // A read failure is passed to RestoException.rethrow and thrown, which aborts the
                // upgrade.
                throw RestoException.rethrow(e);
            }
        });
        for (Map.Entry<Guid, String> entry : result.entrySet()) {
            Document doc = XmlUtil.replaceElementWithList(entry.getValue(), "activationProduct", "activationProducts");
            XmlUpgradeHelper.updateEntityXmlByDocument(entry.getKey(), doc);
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "ActivationProductsInPaymentSystemsUpgrade";
    }
}
