/*
 * Strips empty assignedToDepartments elements from the stored XML of User entities before entities
 * are loaded, then inserts a ForcedReplicationClass row naming User. Both steps are skipped in the
 * chain edition. The insert does not depend on how many records the XML pass changed.
 */
package resto.db.upgrade.script.v1_2;

import org.dom4j.Document;
import org.dom4j.Node;
import org.jetbrains.annotations.NotNull;

import resto.customization.ChainEdition;
import resto.customization.EditionManager;
import resto.db.EntityRecord;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;
import resto.db.upgrade.XmlUpgradeHelper;
import resto.front.User;
import resto.utils.XmlUtil;

/**
 * Удаляет пустые сэты assignedToDepartments у пользователей и помечает класс User для принудительной репликации
 */
public class FixUserAssignedToDepartments extends OldUpgradeScript {
    @Override
    public void beforeLoadEntites() throws Exception {
        // в сетевой редакции ничего не делаем
        if(EditionManager.getInstance().current() instanceof ChainEdition) {
            return;
        }

        // Удаляет все пустые сэты assignedToDepartments из User
        XmlUpgradeHelper.upgradeEntitiesXml(User.class, entityRecord -> {
            final Document document = XmlUtil.parseXml(entityRecord.getXml());
            final Node departmentSet = document.selectSingleNode("/r/assignedToDepartments");
            // A missing node, or one with any child or text, is left alone and null is returned
            // instead of a converter. For example, an element holding a department reference is
            // kept, while an empty assignedToDepartments element is detached.
            if (departmentSet == null || departmentSet.hasContent())
                return null;

            // удаляем пустой узел из документа
            departmentSet.detach();

            return XmlUtil.asXmlConverter(document, false);
        });

        // Помечаем класс User для принудительной репликации
        new QueryBuilder(
            "INSERT INTO ForcedReplicationClass(id, revision, className) VALUES (newid(), 0, 'User')"
        ).executeUpdate(HibernateSession.getJDBCConnection());
    }

    @NotNull
    @Override
    public String getId() {
        return "FixUserAssignedToDepartments";
    }
}
