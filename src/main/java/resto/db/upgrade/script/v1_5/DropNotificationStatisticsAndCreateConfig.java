/*
 * Deletes every Statistics XML entity. When no NotificationConfiguration singleton exists yet, it
 * creates one with default limits. An existing configuration is left untouched, so the defaults
 * apply only on first creation. Maps are keyed by the level names ERROR and FATAL, with keys and
 * values wrapped by XMLValue.fromInnerXml under tags k and v.
 */
package resto.db.upgrade.script.v1_5;

import java.util.HashMap;
import java.util.Map;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;

public class DropNotificationStatisticsAndCreateConfig extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        // Statistics are removed unconditionally, before and independent of the configuration
        // check.
        for (XMLEntity stat : dao.loadAll("Statistics")) {
            dao.delete(stat);
        }

        XMLEntity config = dao.tryLoadSingleton("NotificationConfiguration");
        if (config == null) {
            config = XMLEntity.newEntity("NotificationConfiguration",
                    Guid.next());

            Map<XMLValue, XMLValue> maxPerDay = new HashMap<>();
            // ERROR is allowed 5 notifications per day and FATAL 10; the counts are stored as
            // text.
            maxPerDay.put(XMLValue.fromInnerXml("ERROR", "k"), XMLValue.fromInnerXml("5", "v"));
            maxPerDay.put(XMLValue.fromInnerXml("FATAL", "k"), XMLValue.fromInnerXml("10", "v"));
            config.createProperty("maximumNotificationsPerDay").setMapValue(maxPerDay);

            Map<XMLValue, XMLValue> minPeriod = new HashMap<>();
            // ERROR's minimum period is twice FATAL's, one and two times
            // DateUtils.MILLIS_PER_HOUR, each stored as a decimal string via String.valueOf.
            minPeriod.put(XMLValue.fromInnerXml("ERROR", "k"), XMLValue.fromInnerXml(String.valueOf(2 * DateUtils.MILLIS_PER_HOUR), "v"));
            minPeriod.put(XMLValue.fromInnerXml("FATAL", "k"), XMLValue.fromInnerXml(String.valueOf(DateUtils.MILLIS_PER_HOUR), "v"));
            config.createProperty("minimumPeriod").setMapValue(minPeriod);

            config.createProperty("httpNotificationAddress").setStringValue("http://notifications.example:81/bugs/crash.php");
            // daysWithoutSalesLimits is created as an empty map rather than left absent.
            config.createProperty("daysWithoutSalesLimits").setMapValue(new HashMap<XMLValue, XMLValue>());

            // Sending is enabled from the start, to the address set just above.
            config.createProperty("httpNotificationEnabled").setBooleanValue(true);

            // save is used rather than update because the entity was built here with a fresh
            // Guid.next() id.
            dao.save(config);
        }
    }
}
