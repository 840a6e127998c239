/*
 * Walks every Store XML entity and, where its code property has no text, copies the localId string
 * into code, logs the change and updates that entity through the DAO; stores whose code already
 * has text are left untouched.
 */
package resto.db.upgrade.script.v2_1;

import org.springframework.util.StringUtils;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

/**
 * Скрипт установки поля code из xml сущности Store
 */
public class SetStoreCode extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        for (XMLEntity xmlEntity : dao.loadAll("Store")) {
            XMLValue codeValue = xmlEntity.getProperty("code");
            // StringUtils.hasText treats null, empty and whitespace-only codes alike as missing,
            // so all three get overwritten.
            if (!StringUtils.hasText(codeValue.getStringValue())) {
                String localId = xmlEntity.getProperty("localId").getStringValue();
                LOG.info("Set code: " + localId + " for store: " + xmlEntity.getId());
                codeValue.setStringValue(localId);
                dao.update(xmlEntity);
            }
        }
    }
}
