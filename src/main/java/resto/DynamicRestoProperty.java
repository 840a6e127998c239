/*
 * Stores one named, persisted setting whose string value depends on the time of day and,
 * optionally, the day of the week, and returns that value parsed to a requested type. Lookup runs
 * by name over every entity of this class; getOrCreateProperty adds a transacted create step when
 * nothing is found. Values are kept in two maps of half-open time intervals: per-weekday maps
 * whose intervals never cross midnight, and a day-independent map whose intervals may wrap past
 * midnight. Reads check the weekday map first and fall back to the daily map, and IntervalHelper
 * supplies the midnight-aware overlap and containment tests that both adding and reading depend
 * on.
 */
package resto;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.EntityCachingPolicy;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.LocalTimeInterval;
import resto.utils.time.WeekDays;

/**
 * Entity holding one property name plus its interval-to-value maps; every modifier puts its
 * mutation between updating() and update() inherited from PersistedEntity.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@EntityCachingPolicy(excludeFrom = "ALL")
public class DynamicRestoProperty extends PersistedEntity {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // all possible shifting sequences of week days
    private static final int[][] WEEK_DAYS_SHIFTED_SEQUENCES = new int[][] {
        {1, 2, 3, 4, 5, 6, 7},
        {2, 3, 4, 5, 6, 7, 1},
        {3, 4, 5, 6, 7, 1, 2},
        {4, 5, 6, 7, 1, 2, 3},
        {5, 6, 7, 1, 2, 3, 4},
        {6, 7, 1, 2, 3, 4, 5},
        {7, 1, 2, 3, 4, 5, 6},
    };


    /**
     * Lookups, deletes and error messages all key on this name; nothing in this class enforces
     * uniqueness apart from the duplicate checks made during lookup.
     */
    @NotNull
    private final String propertyName;

    /** values by week days; inner map keys are normalized intervals */
    @NotNull
    private final Map<WeekDays, Map<LocalTimeInterval, String>> weekDaysValues = new HashMap<>();

    /** values independent of week day; interval can be denormalized */
    @NotNull
    private final Map<LocalTimeInterval, String> dailyValues = new HashMap<>();


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // LOCATING
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @ConstructorWithoutArgs(publicInSharp = true)
    protected DynamicRestoProperty() {
        this.propertyName = null;
    }

    protected DynamicRestoProperty(@NotNull String propertyName) {
        // Each property created by name gets a fresh Guid, so two properties with the same name
        // are still distinct entities.
        super(Guid.next());
        this.propertyName = propertyName;
    }

    @Nullable
    public static DynamicRestoProperty getProperty(@NotNull String propertyName) {
        // The supplier yields null, so a missing property returns null rather than being created;
        // more than one match still throws.
        return getProperty(propertyName,
                           () -> null);
    }

    @NotNull
    public static DynamicRestoProperty getOrCreateProperty(@NotNull String propertyName) {
        DynamicRestoProperty result;
        // The first lookup runs outside any transaction; only when it finds nothing is a
        // transaction opened.
        result = getProperty(propertyName);
        if (result == null) {
            // Inside the transaction the lookup is repeated and a property is created only if that
            // second lookup is also empty, so one that appeared between the two lookups is
            // returned instead.
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            //noinspection ConstantConditions
            return em.callTransacted(() -> getProperty(propertyName,
                                                       () -> createProperty(propertyName)));
        } else {
            return result;
        }
    }

    @Nullable
    private static DynamicRestoProperty getProperty(@NotNull String propertyName,
                                                    @NotNull Supplier<DynamicRestoProperty> newPropertySupplier) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Every entity of this class is fetched and filtered by name, so the cost grows with the
        // number of dynamic properties stored.
        List<DynamicRestoProperty> properties = entityManager.getAll(DynamicRestoProperty.class).stream()
                                                             .filter(prop -> prop.getPropertyName().equals(propertyName))
                                                             .collect(Collectors.toList());
        // Exactly one match is returned, none defers to the supplier, and two or more throw with
        // the list of duplicates.
        if (properties.size() == 1) {
            return properties.get(0);

        } else if (properties.isEmpty()) {
            return newPropertySupplier.get();

        } else {
            throw RestoException.format("Too many dynamic properties for property '%s': %d: %s",
                                        propertyName, properties.size(), properties);
        }
    }


    /** should be called inside active transaction */
    public static void deleteProperty(@NotNull String propertyName) {
        RestoServiceLocator.get(RestoExecutor.class).isInsideContext();

        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The comparison runs on the argument's equals, so an entity whose name is null does not
        // cause an exception here.
        List<DynamicRestoProperty> properties = entityManager.getAll(DynamicRestoProperty.class).stream()
                                                             .filter(prop -> propertyName.equals(prop.getPropertyName()))
                                                             .collect(Collectors.toList());
        // Unlike lookup, duplicates are only logged here and all of them are deleted below.
        if (properties.size() > 1) {
            LOG.info.format("Too many dynamic properties for property '%s': %d: %s",
                            propertyName, properties.size(), properties);
        }

        properties.forEach(entityManager::delete);
    }

    /** should be called inside transaction; entity is saved */
    @NotNull
    private static DynamicRestoProperty createProperty(@NotNull String propertyName) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        DynamicRestoProperty property = new DynamicRestoProperty(propertyName);
        // The new entity is saved before it is returned, so the caller of the transaction receives
        // a persisted property.
        entityManager.save(property);
        return property;
    }


    @NotNull
    public String getPropertyName() {
        return propertyName;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // MODIFICATION
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void addDailyValue(@Nullable Object value, @NotNull LocalTime fromTime, @NotNull LocalTime toTime) {
        // Daily intervals may wrap midnight, for example 23:00 to 01:00; the overlap check splits
        // them at midnight before comparing.
        LocalTimeInterval newInterval = new LocalTimeInterval(fromTime, toTime);
        assertNotIntersected(dailyValues.keySet(), newInterval);

        updating();
        // Values are stored as strings from toString(); a null value stays null, and at read time
        // it acts like no entry at all.
        dailyValues.put(newInterval, value == null ? null : value.toString());
        update();
    }

    public void addWeekDayValue(@Nullable Object value,
                                @NotNull WeekDays fromWeekDay, @NotNull LocalTime fromTime,
                                @NotNull WeekDays toWeekDay, @NotNull LocalTime toTime) {
        // Only a same-day range with its start strictly before its end fits inside a single day.
        if (fromWeekDay == toWeekDay && fromTime.isBefore(toTime)) {
            addWeekDayValueNormalized(value, fromWeekDay, fromTime, toTime);

        } else {
            // Otherwise the start day gets [fromTime, MIDNIGHT) and the end day gets [MIDNIGHT,
            // toTime), where a MIDNIGHT end means end of day. The same day with an equal or
            // earlier end therefore wraps the whole week. Each call saves as it goes, so an
            // overlap on a later day throws after the earlier days were already stored.
            addWeekDayValueNormalized(value, fromWeekDay, fromTime, LocalTime.MIDNIGHT);
            addWeekDayValueNormalized(value, toWeekDay, LocalTime.MIDNIGHT, toTime);

            // fill the days in between with whole-day intervals
            int[] daySequence = WEEK_DAYS_SHIFTED_SEQUENCES[fromWeekDay.getCalendarNumber() - 1];
            // WEEK_DAYS_SHIFTED_SEQUENCES row k lists calendar numbers starting at k+1, so
            // calendar numbers must lie in 1..7. For example, from 5 to 1 uses {5,6,7,1,2,3,4}:
            // i=1 gives 6, i=2 gives 7, and i=3 hits 1 and stops, so days 6 and 7 get whole-day
            // intervals. When from and to are the same day, the loop covers all six other days.
            for (int i = 1; i < 7 && daySequence[i] != toWeekDay.getCalendarNumber(); i++) {
                addWeekDayValueNormalized(value,
                                          WeekDays.getByCalendarNumber(daySequence[i]),
                                          LocalTime.MIDNIGHT, LocalTime.MIDNIGHT);
            }
        }
    }

    private void addWeekDayValueNormalized(@Nullable Object value, @NotNull WeekDays weekDay, @NotNull LocalTime fromTime, @NotNull LocalTime toTime) {
        // An end of MIDNIGHT counts as end of day, so [22:00, MIDNIGHT) passes while [22:00,
        // 06:00) is rejected here.
        if (fromTime.isAfter(toTime) && !toTime.equals(LocalTime.MIDNIGHT)) {
            throw RestoException.format("Interval for %s is not normalized, fromTime %s comes after toTime %s", weekDay, fromTime, toTime);
        }

        LocalTimeInterval newInterval = new LocalTimeInterval(fromTime, toTime);

        // This local map shadows the field of the same name and holds only the chosen weekday's
        // intervals.
        Map<LocalTimeInterval, String> dailyValues = weekDaysValues.get(weekDay);
        if (dailyValues == null) {
            // The first value for a weekday needs no overlap check; the new map joins the entity
            // only when it is put into weekDaysValues inside the update bracket.
            dailyValues = new HashMap<>();
            dailyValues.put(newInterval, value == null ? null : value.toString());

            updating();
            weekDaysValues.put(weekDay, dailyValues);
            update();

        } else {
            // Weekday intervals must not overlap other intervals of the same weekday; daily
            // intervals are not consulted, because weekday values take precedence when read.
            assertNotIntersected(dailyValues.keySet(), newInterval);

            updating();
            dailyValues.put(newInterval, value == null ? null : value.toString());
            update();
        }
    }


    /**
     * All values are dropped but the entity stays, so reads return null or the caller's default
     * until new values are added.
     */
    public void clearAllValues() {
        updating();
        dailyValues.clear();
        weekDaysValues.clear();
        update();
    }

    public void clearDailyValues() {
        updating();
        dailyValues.clear();
        update();
    }

    public void clearWeekDaysValues() {
        updating();
        weekDaysValues.clear();
        update();
    }

    /**
     * Throws on the first existing interval that overlaps; intervals that only touch, such as
     * [10:00, 12:00) and [12:00, 14:00), are accepted.
     */
    private void assertNotIntersected(@NotNull Collection<LocalTimeInterval> existingIntervals, @NotNull LocalTimeInterval newInterval) {
        for (LocalTimeInterval existingInterval : existingIntervals) {

            if (IntervalHelper.hasIntersectsByTime(existingInterval, newInterval)) {
                throw RestoException.format("Overlapping time intervals for a property are not allowed: '%s', {[%s, %s)}, {[%s, %s)}",
                                            this.propertyName,
                                            existingInterval.getBegin(), existingInterval.getEnd(),
                                            newInterval.getBegin(), newInterval.getEnd());
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // IO
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @NotNull
    public <T> T getValue(@NotNull LocalDateTime dateTime, @NotNull RestoProperties.PropertyType<T> type, @NotNull T defaultValue) {
        // Only the day of week and the time of day are used; the date itself plays no part.
        WeekDays weekDay = WeekDays.getBy(dateTime.getDayOfWeek());
        return getValue(weekDay, dateTime.toLocalTime(), type, defaultValue);
    }

    @NotNull
    public <T> T getValue(@NotNull WeekDays weekDay, @NotNull LocalTime time, @NotNull RestoProperties.PropertyType<T> type, @NotNull T defaultValue) {
        T value = getValue(weekDay, time, type);
        // The default is used only when no interval matches or the matched value is null; a value
        // that fails to parse still throws.
        Object result = value != null ? value : defaultValue;
        return (T) result;
    }

    @Nullable
    public <T> T getValue(@NotNull LocalDateTime dateTime, @NotNull RestoProperties.PropertyType<T> type) {
        WeekDays weekDay = WeekDays.getBy(dateTime.getDayOfWeek());
        return getValue(weekDay, dateTime.toLocalTime(), type);
    }

    /** @return parsed value of type T  */
    @Nullable
    public <T> T getValue(@NotNull WeekDays weekDay, @NotNull LocalTime time, @NotNull RestoProperties.PropertyType<T> type) {
        // A weekday interval wins over a daily one, and a null from the weekday map, whether
        // absent or stored as null, falls back to the daily map.
        String stringValue = getWeekDayValue(weekDay, time);
        if (stringValue == null) {
            stringValue = getDailyValue(dailyValues, time);
            if (stringValue == null)
                return null;
        }
        try {
            // Parse failures are wrapped with the property name and the raw string to make them
            // traceable.
            return type.getValue(stringValue);
        } catch(Exception e) {
            throw RestoException.wrap(e).format("Can't parse property %s, value=%s", propertyName, stringValue);
        }
    }

    @Nullable
    private String getWeekDayValue(@NotNull WeekDays weekDay, @NotNull LocalTime time) {
        // A weekday with no map has no weekday values, so the caller falls back to the daily
        // values.
        Map<LocalTimeInterval, String> dailyValues = this.weekDaysValues.get(weekDay);
        if (dailyValues == null)
            return null;

        return getDailyValue(dailyValues, time);
    }

    @Nullable
    private static String getDailyValue(@NotNull Map<LocalTimeInterval, String> dailyValues, @NotNull LocalTime time) {
        // Every interval is scanned with midnight-aware containment; more than one hit throws,
        // which the overlap checks on add are meant to prevent.
        List<Map.Entry<LocalTimeInterval, String>> values = dailyValues.entrySet().stream().filter(e -> IntervalHelper.contains(e.getKey(), time)).collect(Collectors.toList());
        if (values.size() == 1) {
            return values.get(0).getValue();

        } else if (values.isEmpty()) {
            return null;

        } else {
            throw RestoException.format("Too many dynamic properties at %s: %d: %s",
                                        time, values.size(), values);
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // DEBUG
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String toStringOverride() {
        // Produces text such as "name: {Weekday values: X[..)=v, Y[..)=w. Daily values: [..)=u}".
        // Days are ordered by calendar number, while intervals within a day follow HashMap order.
        StringBuilder result = new StringBuilder();
        result.append(propertyName).append(": {");
        if (!weekDaysValues.isEmpty()) {
            final String weekdayValues = weekDaysValues.entrySet().stream()
                                                       .sorted(Comparator.comparingInt(e -> e.getKey().getCalendarNumber()))
                                                       .flatMap(e -> e.getValue().entrySet().stream()
                                                                                            .map(iv -> e.getKey().toString() + "[" + iv.getKey() + ")=" + iv.getValue()))
                                                       .collect(Collectors.joining(", ", "Weekday values: ", "."));
            result.append(weekdayValues);
        }
        if (!dailyValues.isEmpty()) {
            // The space only separates the two sections when both are present.
            if (!weekDaysValues.isEmpty())
                result.append(' ');

            final String daily = dailyValues.entrySet().stream()
                                            .map(e -> "[" + e.getKey().toString() + ")=" + e.getValue())
                                            .collect(Collectors.joining(", ", "Daily values: ", ""));
            result.append(daily);
        }
        result.append('}');
        return result.toString();
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // HELPERS
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /** helps to work with an intervals [hh:mm, hh:mm) which cross midnight */
    private static class IntervalHelper {

        /**
         * Both intervals are split at midnight first, so wrapping intervals are compared as up to
         * two same-day pieces each.
         */
        public static boolean hasIntersectsByTime(@NotNull LocalTimeInterval a, @NotNull LocalTimeInterval b) {
            List<LocalTimeInterval> aNormalizedIntervals = splitByMidnight(a);
            List<LocalTimeInterval> bNormalizedIntervals = splitByMidnight(b);

            // each side has at most two normalized intervals, so a nested loop is enough
            for (LocalTimeInterval aInterval : aNormalizedIntervals) {
                for (LocalTimeInterval bInterval : bNormalizedIntervals) {
                    if (intersectsByTimeNormalized(aInterval, bInterval))
                        return true;
                }
            }

            return false;
        }

        private static boolean intersectsByTimeNormalized(@NotNull LocalTimeInterval a, @NotNull LocalTimeInterval b) {
            // Half-open overlap test in which a MIDNIGHT end stands for 24:00. For [22:00,
            // MIDNIGHT) and [23:00, MIDNIGHT), both sides hold through the MIDNIGHT clauses, so
            // they overlap; for [10:00, 12:00) and [12:00, 14:00), 12:00 is not before 12:00, so
            // they do not.
            return (a.getBegin().isBefore(b.getEnd())
                    || b.getEnd().equals(LocalTime.MIDNIGHT))
                   && (b.getBegin().isBefore(a.getEnd())
                       || a.getEnd().equals(LocalTime.MIDNIGHT));
        }

        /**
         * True when either midnight-split piece contains the time, so [23:00, 01:00) contains both
         * 23:30 and 00:30.
         */
        public static boolean contains(@NotNull LocalTimeInterval interval, @NotNull LocalTime time) {
            List<LocalTimeInterval> normalizedIntervals = splitByMidnight(interval);
            return normalizedIntervals.stream().anyMatch(normalized -> containsNormalized(normalized, time));
        }

        /** normalized intervals [hh:mm, hh:mm) which will not cross a midnight in any case are very useful */
        public static boolean containsNormalized(@NotNull LocalTimeInterval interval, @NotNull LocalTime time) {
            // like (a <= x < b) or (a <= x && b == Midnight)
            return !interval.getBegin().isAfter(time)
                   && (time.isBefore(interval.getEnd())
                       || interval.getEnd().equals(LocalTime.MIDNIGHT));
        }

        /** splits like that [23:00, 01:00) -> [23:00, Midnight)[Midnight, 01:00). Interval can be normalized, can be not. */
        @NotNull
        private static List<LocalTimeInterval> splitByMidnight(@NotNull LocalTimeInterval interval) {
            // An interval with equal non-midnight ends, such as [08:00, 08:00), also splits into
            // [08:00, MIDNIGHT) and [MIDNIGHT, 08:00), covering a full day.
            List<LocalTimeInterval> result = new ArrayList<>();
            if (hasGoesThroughMidnight(interval)) {
                result.add(new LocalTimeInterval(interval.getBegin(), LocalTime.MIDNIGHT));
                result.add(new LocalTimeInterval(LocalTime.MIDNIGHT, interval.getEnd()));
            } else {
                result.add(interval);
            }
            return result;
        }

        private static boolean hasGoesThroughMidnight(@NotNull LocalTimeInterval interval) {
            // Wraps when the ends are equal and not midnight, or when the start is later and the
            // end is not MIDNIGHT; [MIDNIGHT, MIDNIGHT) is a whole day without wrapping.
            if (interval.getBegin().equals(interval.getEnd())
                && !interval.getBegin().equals(LocalTime.MIDNIGHT)) {
                return true;
            } else if (interval.getBegin().isAfter(interval.getEnd())
                       && !interval.getEnd().equals(LocalTime.MIDNIGHT)) {
                return true;
            }
            return false;
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ACCESSORS
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public Map<LocalTimeInterval, String> getDailyValues() {
        // Read-only view backed by the live map, so later changes to the property show through it.
        return Collections.unmodifiableMap(dailyValues);
    }

    /**
     * Only the outer map is wrapped; the per-day maps inside are returned as they are stored.
     */
    public Map<WeekDays, Map<LocalTimeInterval, String>> getWeekDaysValues() {
        return Collections.unmodifiableMap(weekDaysValues);
    }
}
