/*
 * Holds the event cleanup configuration kept on the CafeSetup singleton: selected weekdays and
 * times of day, a schedule-active flag, how many days of events to keep, and how many days of the
 * oldest events one run may cover. getNextCleanTime turns the weekday and time sets into the next
 * moment a scheduled cleanup should start. getCopyTransacted gives callers a detached copy read
 * inside a transaction.
 */
package resto.db.cleaning.events;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.utils.DateUtils;
import resto.utils.time.WeekDays;

/**
 * Настройки очистки событий
 */
@DataClassEntityField
public class CleanEventsSettings {

    /**
     * Defaults used both by the field annotations and by the constructors: keep sixty days of
     * events and clean at most seven days of the oldest ones per run.
     */
    public static final int DEFAULT_EVENTS_DAYS_TO_STORE = 60;
    public static final int DEFAULT_MAX_EVENT_DAYS_TO_CLEAN = 7;

    /**
     * Дни недели исполнения очистки. Можно указать несколько
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<WeekDays> daysOfWeek;

    /**
     * Время суток исполнения очистки. Можно указать несколько
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<LocalTime> timesOfDay;

    /**
     * Признак активности планировщика очистки
     */
    @DefaultBool(false)
    private boolean isScheduleActive;

    @DefaultNumber(DEFAULT_EVENTS_DAYS_TO_STORE)
    private int eventsDaysToStore;

    @DefaultNumber(DEFAULT_MAX_EVENT_DAYS_TO_CLEAN)
    private int maxEventDaysToClean;

    public CleanEventsSettings() {
        daysOfWeek = new HashSet<>();
        timesOfDay = new HashSet<>();
        isScheduleActive = false;
        eventsDaysToStore = DEFAULT_EVENTS_DAYS_TO_STORE;
        maxEventDaysToClean = DEFAULT_MAX_EVENT_DAYS_TO_CLEAN;
    }

    /**
     * Starts from the defaults, then takes every value from source. The two sets are fresh
     * HashSets filled with addAll, so changing the copy's sets leaves the source's sets as they
     * were.
     */
    public CleanEventsSettings(@org.jetbrains.annotations.NotNull CleanEventsSettings source) {
        daysOfWeek = new HashSet<>();
        timesOfDay = new HashSet<>();
        isScheduleActive = false;
        eventsDaysToStore = DEFAULT_EVENTS_DAYS_TO_STORE;
        maxEventDaysToClean = DEFAULT_MAX_EVENT_DAYS_TO_CLEAN;

        eventsDaysToStore = source.getEventsDaysToStore();
        isScheduleActive = source.getIsScheduleActive();
        maxEventDaysToClean = source.getMaxEventDaysToClean();
        daysOfWeek.addAll(source.getDaysOfWeek());
        timesOfDay.addAll(source.getTimesOfDay());
    }

    @org.jetbrains.annotations.NotNull
    public Set<WeekDays> getDaysOfWeek() {
        // Returns the live set, so adding or removing weekdays through the result changes these
        // settings directly.
        return daysOfWeek;
    }

    @org.jetbrains.annotations.NotNull
    public Set<LocalTime> getTimesOfDay() {
        return timesOfDay;
    }

    public int getEventsDaysToStore() {
        return eventsDaysToStore;
    }

    public void setEventsDaysToStore(int eventsDaysToStore) {
        this.eventsDaysToStore = eventsDaysToStore;
    }

    public int getMaxEventDaysToClean() {
        return maxEventDaysToClean;
    }

    public void setMaxEventDaysToClean(int maxEventDaysToClean) {
        this.maxEventDaysToClean = maxEventDaysToClean;
    }

    public boolean getIsScheduleActive() {
        return isScheduleActive;
    }

    public void setIsScheduleActive(boolean isScheduleActive) {
        this.isScheduleActive = isScheduleActive;
    }

    /**
     * Рассчитать следующее время для начала очистки данных
     *
     * @return следующее время для очистки
     */
    @Nullable
    public Date getNextCleanTime() {
        if (!isScheduleActive || daysOfWeek.isEmpty() || timesOfDay.isEmpty()) {
            return null;
        }

        LocalDateTime now = LocalDateTime.now();
        // Sorting ensures that the first future time found on a day is also the earliest one.
        List<LocalTime> sortedTimes = timesOfDay.stream()
                .sorted()
                .collect(Collectors.toList());

        // Scans today and the next seven days. On each selected weekday the times are tried in
        // ascending order, and the first one strictly after now wins. For example, with now at
        // Monday 14:00, days Monday and Wednesday, and times 03:00 and 22:00, Monday 22:00 is
        // returned; with only 03:00, Wednesday 03:00 is returned.
        for (int i = 0; i <= 7; i++) {
            LocalDateTime dayTime = now.plusDays(i);
            LocalDate day = dayTime.toLocalDate();
            WeekDays weekDay = WeekDays.getBy(day.getDayOfWeek());
            if (daysOfWeek.contains(weekDay)) {
                for (LocalTime timeOfDay : sortedTimes) {
                    LocalDateTime time = day.atTime(timeOfDay);
                    if (now.isBefore(time)) {
                        return DateUtils.toDate(time);
                    }
                }
            }
        }

        return null;
    }

    public static CleanEventsSettings getCopyTransacted() {
        // The settings are read and copied inside a transaction, so the returned object stays
        // usable after the transaction ends, and later edits to it do not reach the stored
        // settings.
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        return entityManager.callTransacted(() -> new CleanEventsSettings(
                entityManager.<CafeSetup>getSingleton(CafeSetup.class).getCleanEventsSettings()));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CleanEventsSettings that = (CleanEventsSettings) o;
        // Compares all five fields, and hashCode hashes the same five, which keeps the two
        // consistent. Set equality ignores element order.
        return Objects.equals(isScheduleActive, that.isScheduleActive) &&
                Objects.equals(eventsDaysToStore, that.eventsDaysToStore) &&
                Objects.equals(maxEventDaysToClean, that.maxEventDaysToClean) &&
                Objects.equals(daysOfWeek, that.daysOfWeek) &&
                Objects.equals(timesOfDay, that.timesOfDay);
    }

    @Override
    public int hashCode() {
        return Objects.hash(daysOfWeek, timesOfDay, isScheduleActive, eventsDaysToStore, maxEventDaysToClean);
    }
}
