/*
 * Outside the chain edition, repairs the corporated hierarchy at the XML-entity level so that one
 * jur person sits directly under one corporation and departments point to that jur person. It
 * starts from the server instance's current node and follows its rmsDepartment up through parent
 * references to find both ancestors. It then links them, deletes every other JurPerson and
 * Corporation, and re-parents departments that point elsewhere.
 */
package resto.db.upgrade.script.v1_3;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import resto.customization.EditionManager;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

public class FixCorporatedEntityParents extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public void runUpgradeScript() throws SQLException {
        if (!EditionManager.getInstance().current().isChain()) {
            XMLEntityDao dao = getXmlDao();

            XMLEntity serverInstance = dao.loadSingleton("ServerInstance");
            XMLEntity currentNode = dao.getXMLEntityProperty(serverInstance, "currentNode");
            XMLEntity corporatedEntity = dao.getXMLEntityProperty(currentNode, "rmsDepartment");

            XMLEntity corporation = null;
            XMLEntity parentJurPerson = null;
            // The loop steps to the parent before checking, so the department itself is never
            // examined. It stops at the first entity whose parent is null, and when several
            // ancestors share a class the one nearest the root wins.
            do {
                corporatedEntity = dao.getXMLEntityProperty(corporatedEntity, "parent");

                if ("JurPerson".equals(corporatedEntity.getConcreteClassName())) {
                    parentJurPerson = corporatedEntity;
                } else if ("Corporation".equals(corporatedEntity.getConcreteClassName())) {
                    corporation = corporatedEntity;
                }
            } while (!corporatedEntity.isPropertyNull("parent"));

            // Both ancestors must be found before anything is changed; otherwise the upgrade stops
            // with an exception and no entity is updated.
            if (corporation == null) {
                throw Exceptions.illegalState("Corporation object not found");
            }
            if (parentJurPerson == null) {
                throw Exceptions.illegalState("JurPerson object not found");
            }

            parentJurPerson.getOrCreateProperty("parent").setReferenceValue(corporation);
            dao.update(parentJurPerson);

            // Departments with no parent property are left alone; only those whose parent differs
            // from the chosen jur person are re-pointed and saved.
            for (XMLEntity entity : dao.loadAll("CorporatedEntity", new String[0])) {
                if ("JurPerson".equals(entity.getConcreteClassName()) && !parentJurPerson.getId().equals(entity.getId()) ||
                        "Corporation".equals(entity.getConcreteClassName()) && !corporation.getId().equals(entity.getId())) {
                    dao.delete(entity);
                } else if ("Department".equals(entity.getConcreteClassName()) && entity.hasProperty("parent") && !parentJurPerson.getId().equals(entity.getProperty("parent").getGuidValue())) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info(String.format("Setting parent [%s] for entity Department[%s]", parentJurPerson.getId(), entity.getId()));
                    }

                    entity.getOrCreateProperty("parent").setReferenceValue(parentJurPerson);
                    dao.update(entity);
                }
            }
        }
    }

    @NotNull
    public String getId() {
        return "FixCorporatedEntityParents";
    }
}
