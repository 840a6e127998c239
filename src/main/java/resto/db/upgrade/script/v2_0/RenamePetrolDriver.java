/*
 * Loads every PetrolController entity and logs the concrete class of its driver property. Where
 * that class matches the old driver name, it is switched to the new one, and each entity is
 * written back.
 */
package resto.db.upgrade.script.v2_0;

import java.util.List;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

/**
 * Переименование класс-реализации контроллера топливораздатчиков:
 * "PetrolControllerDriver" переименовывается в "PetrolControllerInfraLinkDriver".
 */
public class RenamePetrolDriver extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> entitys = dao.loadAll("PetrolController");
        for (XMLEntity entity : entitys) {
            XMLValue driverProperty = entity.getProperty("driver");
            // The driver implementation is identified by the property's concrete class name;
            // calling equals on the literal keeps a null name from throwing.
            String petrolDriverName = driverProperty.getConcreteClassName();
            LOG.info("Find petrolDriverName: " + petrolDriverName + ", id=" + entity.getId());

            if ("PetrolControllerDriver".equals(petrolDriverName)) {
                LOG.info("Rename to PetrolControllerInfraLinkDriver...");
                driverProperty.setConcreteClassName("PetrolControllerInfraLinkDriver");
            }

            // Every loaded controller is saved, whether or not its driver was renamed.
            dao.update(entity);
        }
    }
}
