/*
 * Reshapes every stored DiscountPeriod entity into a new XML layout and saves it back, then fills
 * a date column of TreeMenuChangeDocument. Each entity is loaded, rewritten in memory by upgrade
 * and updated one at a time; the column fill runs only after all entities are processed.
 */
package resto.db.upgrade.script.v3_9;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.DateUtils;

public class ScheduledTreeMenuChangeDocumentsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        Collection<XMLEntity> discountPeriods = getXmlDao().loadAll("DiscountPeriod");
        for (XMLEntity period : discountPeriods) {
            if (log().isDebugEnabled())
                log().debug("old: " + period.getXml());
            // A RuntimeException from one entity is logged with that entity's XML, and the loop
            // carries on with the rest.
            try {
                upgrade(period);
            } catch (RuntimeException e) {
                log().warn.format(e, "Failed to upgrade entity: %s", period.getXml());
            }
            if (log().isDebugEnabled())
                log().debug("new: " + period.getXml());
            // The update runs even when upgrade threw, so any properties changed before the
            // exception are saved.
            getXmlDao().update(period);
        }

        final String dateTimeType = DBUtil.getDateTimeTypeName(getConnection());
        // The format string renders DateUtils.MAX_DATE as a single-quoted literal of four-digit
        // year, two-digit month and two-digit day, with no separators.
        DBUtil.fillColumn(getConnection(), "TreeMenuChangeDocument", "dateTo", dateTimeType, false,
                String.format("'%tY%<tm%<td'", DateUtils.MAX_DATE));
    }

    private static void upgrade(XMLValue period) {
        // Renames periodName to name by copying its string value; entities without periodName skip
        // this step.
        XMLValue periodNameProperty = period.tryGetProperty("periodName");
        if (periodNameProperty != null) {
            period.tryCreateProperty("name").setStringValue(periodNameProperty.getStringValue());
            period.deleteProperty("periodName");
        }

        XMLValue periodsProperty = period.tryGetProperty("intervals");
        if (periodsProperty != null) {
            final Collection<XMLValue> periodScheduleItems = new ArrayList<>();
            // Each intervals map entry becomes one schedule item. The key's from and to dates are
            // cut to LocalTime strings for begin and end, and the entry's value collection becomes
            // daysOfWeek.
            for (Map.Entry<XMLValue, XMLValue> entry : periodsProperty.getMapValue().entrySet()) {
                XMLValue periodScheduleItem = XMLValue.newEmptyValue("wtf");
                LocalTime begin = DateUtils.toLocalTime(entry.getKey().getProperty("from").getDateValue());
                LocalTime end = DateUtils.toLocalTime(entry.getKey().getProperty("to").getDateValue());
                periodScheduleItem.createProperty("begin").setStringValue(begin.toString());
                periodScheduleItem.createProperty("end").setStringValue(end.toString());
                Collection<XMLValue> daysOfWeek = entry.getValue().getCollectionValue();
                periodScheduleItem.createProperty("daysOfWeek").setCollectionValue(daysOfWeek);
                periodScheduleItems.add(periodScheduleItem);
            }
            // An empty intervals map yields an empty periods collection, and intervals is still
            // removed.
            period.tryCreateProperty("periods").setCollectionValue(periodScheduleItems);
            period.deleteProperty("intervals");
        }
    }
}
