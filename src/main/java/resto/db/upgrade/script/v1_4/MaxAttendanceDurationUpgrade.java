/*
 * Guarantees that FrontSessionsProperties has a nonzero maximumSessionDuration; when the singleton
 * itself is missing, the method returns at once and nothing is written.
 */
package resto.db.upgrade.script.v1_4;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

// Добавляет свойство максимальной продолжительности сессии, если этого свойства еще нет или
// оно принимает значение 0
public class MaxAttendanceDurationUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final XMLEntity sessionsProperties = dao.tryLoadSingleton("FrontSessionsProperties");
        if (sessionsProperties == null) {
            return;
        }

        final String propName = "maximumSessionDuration";
        // 3600 * 24 = 86400, computed in int and stored as a long.
        final long defaultValue = 3600 * 24;
        final XMLValue property = sessionsProperties.tryGetProperty(propName);
        if (property == null) {
            sessionsProperties.createProperty(propName).setLongValue(defaultValue);
        } else if (property.getLongValue() == 0) {
            // A stored 0 is treated the same as an absent property and replaced by the default.
            property.setLongValue(defaultValue);
        } else {
            // A nonzero value is kept, and returning here skips dao.update, so nothing is written.
            return;
        }

        dao.update(sessionsProperties);
    }
}
