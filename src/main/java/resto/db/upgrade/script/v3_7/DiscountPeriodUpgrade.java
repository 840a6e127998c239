/*
 * Converts each stored DiscountPeriod entity from separate timePeriods and daysOfWeek properties
 * into a single intervals map. runUpgradeScript loads every DiscountPeriod and rebuilds each of
 * its time periods through convertDiscountInterval. Each rebuilt period becomes a map key, and
 * every key gets the same daysOfWeek value. The old properties are then removed and the entity is
 * written back, so a later run skips entities that already have intervals.
 */
package resto.db.upgrade.script.v3_7;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

public class DiscountPeriodUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        List<XMLEntity> discountPeriods = dao.loadAll("DiscountPeriod");
        for (XMLEntity discountPeriod : discountPeriods) {
            if (discountPeriod.hasProperty("intervals")) {
                // Already converted
                continue;
            }
            // Entities missing either old property are neither converted nor written back.
            if (!discountPeriod.hasProperty("timePeriods") || !discountPeriod.hasProperty("daysOfWeek")) {

            } else {
                XMLValue timePeriods = discountPeriod.getProperty("timePeriods");
                Map<XMLValue, XMLValue> intervals = new HashMap<>();
                XMLValue daysOfWeek = discountPeriod.getProperty("daysOfWeek");
                for (XMLValue timePeriod : timePeriods.getCollectionValue()) {
                    DateInterval timePeriodInterval = timePeriod.getValueOfType(DateInterval.class);
                    XMLValue newTimePeriod = convertDiscountInterval(timePeriodInterval);
                    // Only the first of several equal keys is stored, but all keys share the same
                    // daysOfWeek value, so no data is lost.
                    if (!intervals.containsKey(newTimePeriod)) {
                        intervals.put(newTimePeriod, daysOfWeek);
                    }
                }
                // The new property is created before the old ones are deleted, and dao.update
                // persists all three changes together.
                discountPeriod.createProperty("intervals").setMapValue(intervals);
                discountPeriod.deleteProperty("timePeriods");
                discountPeriod.deleteProperty("daysOfWeek");
                dao.update(discountPeriod);
            }
        }
    }

    private XMLValue convertDiscountInterval(DateInterval discountInterval) {
        // The rebuilt end takes its day from the start and its time of day from the old end. For
        // example, day 1 09:00 to day 5 18:00 becomes day 1 09:00 to day 1 18:00. A missing start
        // or end falls back to today's date or the current time.
        LocalDate date = discountInterval.getDateFrom() == null ? LocalDate.now() : DateUtils.toLocalDate(discountInterval.getDateFrom());
        LocalTime time = discountInterval.getDateTo() == null ? LocalTime.now() : DateUtils.toLocalTime(discountInterval.getDateTo());
        DateInterval timePeriodInterval = new DateInterval(discountInterval.getDateFrom(), DateUtils.toDate(date, time));
        XMLValue value = XMLValue.newEmptyValue("timePeriod");
        XMLValue from = value.createProperty("from");
        from.setDateValue(timePeriodInterval.getDateFrom());
        XMLValue to = value.createProperty("to");
        to.setDateValue(timePeriodInterval.getDateTo());
        return value;
    }
}
