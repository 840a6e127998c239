/*
 * Converts DiscountPeriod between the intervals-map shape and a periods list of schedule items,
 * and renames periodName to name. upgrade turns each map entry into an item with begin and end
 * times as text plus its daysOfWeek. downgrade parses those times back and attaches them to
 * BASE_DATE to rebuild the map. Each step runs only if its property exists, and both methods
 * always return true.
 */
package resto.utils.compatibility;

import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.DateUtils;

public class DiscountPeriodToPeriodScheduleAdapter implements ModelChangeAdapter
{
    private static final Set<String> CLASSES = Sets.newHashSet("DiscountPeriod");
    /**
     * The fixed date that downgrade attaches to every begin and end time, since schedule items
     * store no date.
     */
    public static final LocalDate BASE_DATE = LocalDate.parse("2000-01-01");

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "DiscountPeriodToPeriodScheduleAdapter";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue period) {
        // Поле "periodName" переименовывается в "name", а содержимое "intervals"
        // переносится в список "periods".
        XMLValue nameProperty = period.tryGetProperty("periodName");
        if (nameProperty != null) {
            // The name text is copied before periodName is deleted, so it is never lost between
            // the two steps.
            period.tryCreateProperty("name").setStringValue(nameProperty.getStringValue());
            period.deleteProperty("periodName");
        }
        XMLValue intervalsProperty = period.tryGetProperty("intervals");
        if (intervalsProperty != null) {
            Collection<XMLValue> periodScheduleItems = new ArrayList<>();
            for (Map.Entry<XMLValue, XMLValue> entry : intervalsProperty.getMapValue().entrySet()) {
                XMLValue periodScheduleItem = XMLValue.newEmptyValue("wtf");
                // Only the time of day of "from" and "to" is kept; their date part is dropped and
                // does not survive a downgrade.
                LocalTime begin = DateUtils.toLocalTime(entry.getKey().getProperty("from").getDateValue());
                LocalTime end = DateUtils.toLocalTime(entry.getKey().getProperty("to").getDateValue());
                // LocalTime.toString gives forms such as 09:00, or 09:00:30 when seconds are set,
                // and LocalTime.parse in downgrade reads these back.
                periodScheduleItem.createProperty("begin").setStringValue(begin.toString());
                periodScheduleItem.createProperty("end").setStringValue(end.toString());
                Collection<XMLValue> daysOfWeek = entry.getValue().getCollectionValue();
                // The days collection from the map value is reused as is for the item.
                periodScheduleItem.createProperty("daysOfWeek").setCollectionValue(daysOfWeek);
                periodScheduleItems.add(periodScheduleItem);
            }
            // Set after the loop, so periods replaces intervals only once every entry is
            // converted; an exception inside the loop leaves intervals in place.
            period.tryCreateProperty("periods").setCollectionValue(periodScheduleItems);
            period.deleteProperty("intervals");
        }
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue period) {
        XMLValue nameProperty = period.tryGetProperty("name");
        if (nameProperty != null) {
            period.tryCreateProperty("periodName").setStringValue(nameProperty.getStringValue());
            period.deleteProperty("name");
        }
        XMLValue periodsProperty = period.tryGetProperty("periods");
        if (periodsProperty != null) {
            // A LinkedHashMap keeps the intervals in the order of the periods list.
            Map<XMLValue, XMLValue> intervals = new LinkedHashMap<XMLValue, XMLValue>();
            for (XMLValue periodScheduleItem : periodsProperty.getCollectionValue()) {
                XMLValue k = XMLValue.newEmptyValue("k");
                LocalTime begin = LocalTime.parse(periodScheduleItem.getProperty("begin").getStringValue());
                LocalTime end = LocalTime.parse(periodScheduleItem.getProperty("end").getStringValue());
                // Every key uses BASE_DATE, so two items with equal begin and end times give equal
                // "from" and "to" dates.
                k.createProperty("from").setDateValue(DateUtils.toDate(BASE_DATE, begin));
                k.createProperty("to").setDateValue(DateUtils.toDate(BASE_DATE, end));
                Collection<XMLValue> daysOfWeek = periodScheduleItem.getProperty("daysOfWeek").getCollectionValue();
                XMLValue v = XMLValue.newEmptyValue("v");
                // The map value is a new element holding only the days list, matching the form
                // that upgrade reads with getCollectionValue.
                v.setCollectionValue(daysOfWeek);
                intervals.put(k, v);
            }
            period.tryCreateProperty("intervals").setMapValue(intervals);
            period.deleteProperty("periods");
        }
        return true;
    }
}
