/*
 * Converts DiscountPeriod values in place between two XML shapes. One shape has separate
 * timePeriods and daysOfWeek lists. The other has an intervals map from a time period to its days
 * of week. upgrade builds the map and deletes the old lists; downgrade flattens the map back into
 * the two lists. Both return false and leave the value unchanged when the source property is
 * absent or null.
 */
package resto.utils.compatibility;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

public class DiscountPeriodAdapter implements ModelChangeAdapter
{
    /**
     * The same single class name is reported for both upgrade and downgrade.
     */
    private static final Set<String> CLASSES = Collections.singleton("DiscountPeriod");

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
        return "DiscountPeriodAdapter";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue discountPeriod) {
        // Поля DiscountPeriod.timePeriods и DiscountPeriod.daysOfWeek заменяются на
        // DiscountPeriod.intervals, где каждому промежутку времени соответствует
        // множество дней недели.

        XMLValue timePeriods = discountPeriod.tryGetProperty("timePeriods");
        XMLValue daysOfWeek = discountPeriod.tryGetProperty("daysOfWeek");

        // A missing or null source property means there is nothing to convert; returning false
        // leaves the value untouched.
        if (timePeriods == null || daysOfWeek == null || timePeriods.isNull() || daysOfWeek.isNull())
            return false;

        List<XMLValue> timePeriodsCollection = timePeriods.getCollectionValue();
        List<XMLValue> daysOfWeekCollection = daysOfWeek.getCollectionValue();
        // Empty lists also skip conversion, so an upgraded value never has an empty intervals map.
        if (timePeriodsCollection.isEmpty() || daysOfWeekCollection.isEmpty())
            return false;

        Map<XMLValue, XMLValue> intervals = new HashMap<>();
        for (final XMLValue timePeriod : timePeriodsCollection)
        {
            DateInterval timePeriodInterval = timePeriod.getValueOfType(DateInterval.class);
            XMLValue newTimePeriod = convertDiscountInterval(timePeriodInterval);
            // Intervals that convert to an equal key are added once. Every key gets the whole
            // original daysOfWeek value, since the old shape had one day set shared by all time
            // periods.
            if (!intervals.containsKey(newTimePeriod))
                intervals.put(newTimePeriod, daysOfWeek);
        }

        // The new property is created before the old ones are deleted.
        discountPeriod.createProperty("intervals").setMapValue(intervals);
        discountPeriod.deleteProperty("timePeriods");
        discountPeriod.deleteProperty("daysOfWeek");
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue discountPeriod) {
        // Теряем специфику "множество дней недели для каждого промежутка",
        // запоминаем только, какие дни недели встречались.
        XMLValue intervals = discountPeriod.tryGetProperty("intervals");

        if (intervals == null || intervals.isNull())
            return false;

        Map<XMLValue, XMLValue> mapValue = intervals.getMapValue();

        List<XMLValue> timePeriods = new ArrayList<>();
        // Insertion order keeps the days in first-seen order across entries while dropping
        // duplicates, so a day listed under several intervals appears once.
        Set<XMLValue> daysOfWeek = new LinkedHashSet<>();

        for (Map.Entry<XMLValue, XMLValue> interval : mapValue.entrySet())
        {
            XMLValue timePeriod = interval.getKey();
            // Keys are listed in the map's iteration order; a period shared by several entries is
            // kept once.
            if (!timePeriods.contains(timePeriod))
                timePeriods.add(timePeriod);

            List<XMLValue> weekDays = interval.getValue().getCollectionValue();
            for (XMLValue dayOfWeek : weekDays)
                if (!daysOfWeek.contains(dayOfWeek))
                    daysOfWeek.add(dayOfWeek);
        }

        discountPeriod.createProperty("timePeriods").setCollectionValue(timePeriods);
        discountPeriod.createProperty("daysOfWeek").setCollectionValue(daysOfWeek);
        discountPeriod.deleteProperty("intervals");
        return true;
    }

    private XMLValue convertDiscountInterval(@NotNull DateInterval discountInterval) {
        // The new "to" keeps the calendar date of "from" and takes only the time of day from "to".
        // For example, "from" on day D at 09:00 and "to" on a later day at 18:00 gives "to" on day
        // D at 18:00. A null "from" or "to" falls back to the current date or time.
        final LocalDate date = discountInterval.getDateFrom() == null
                ? LocalDate.now()
                : DateUtils.toLocalDate(discountInterval.getDateFrom());
        final LocalTime time = discountInterval.getDateTo() == null
                ? LocalTime.now()
                : DateUtils.toLocalTime(discountInterval.getDateTo());
        DateInterval timePeriodInterval = new DateInterval(discountInterval.getDateFrom(), DateUtils.toDate(date, time));
        // The result has "from" and "to" date properties, the key form used in the intervals map.
        XMLValue value = XMLValue.newEmptyValue("timePeriod");
        XMLValue from = value.createProperty("from");
        from.setDateValue(timePeriodInterval.getDateFrom());
        XMLValue to = value.createProperty("to");
        to.setDateValue(timePeriodInterval.getDateTo());
        return value;
    }
}
