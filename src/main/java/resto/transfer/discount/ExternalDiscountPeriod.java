/*
 * Converts a discount period between its external form and the internal DiscountPeriod. The
 * external form holds an id, a name, a list of time intervals and an optional set of weekday
 * indexes; the internal one holds PeriodScheduleItem entries. Import looks the entity up by
 * external id in the resolving strategy's cache, so one id always maps to one DiscountPeriod
 * within an import. It then fills that entity and reports it as initialized. Export moves each
 * item's times onto today's date and merges the weekdays of all items into one set.
 */
package resto.transfer.discount;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.order.discount.DiscountPeriod;
import resto.transfer.ExportContext;
import resto.transfer.ImportResolvingStrategy;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.time.PeriodScheduleItem;
import resto.utils.time.WeekDays;

/**
 * Период действия скидки.
 */
@DataClass
public class ExternalDiscountPeriod {
    // Идентификатор внешней системы, соответствующий периоду.
    private String periodId;

    /**
     * Наименование периода скидки
     */
    private String periodName;

    /**
     * Время действия скидки
     */
    private List<DateInterval> timePeriods = new ArrayList<>();

    /**
     * Дни недели действия скидки
     */
    // Если daysOfWeek == null, значит период не ограничен днями
    @DefaultNull
    private Set<Integer> daysOfWeek;

    // Helpers

    /* Returns or creates cached DiscountPeriod for external discount period id */

    @NotNull
    public static DiscountPeriod getOrCreateDiscountPeriod(@NotNull String id, @NotNull ImportResolvingStrategy resolvingStrategy) {
        // The supplier runs only when the cache has no entity for this id, and it gives the new
        // period a fresh Guid.
        DiscountPeriod result = resolvingStrategy.getOrCreateCachedEntity(DiscountPeriod.class, id, () -> {
            DiscountPeriod dp = new DiscountPeriod();
            dp.setId(Guid.next());
            return dp;
        });

        return result;
    }

    /* returns DiscountPeriod from ExternalDiscountPeriod */

    public static DiscountPeriod toInternal(ExternalDiscountPeriod extPeriod, ImportResolvingStrategy resolvingStrategy) {
        DiscountPeriod period = getOrCreateDiscountPeriod(extPeriod.periodId, resolvingStrategy);

        period.setNameLocal(extPeriod.periodName);

        Set<WeekDays> weekDays;
        if (extPeriod.daysOfWeek == null) // если не указаны, рабочие дни - все дни недели
            weekDays = EnumSet.allOf(WeekDays.class);
        else {
            // The indexes are WeekDays ordinals, so {0, 2} selects the first and third constants.
            // An index outside the enum's range throws ArrayIndexOutOfBoundsException.
            weekDays = EnumSet.noneOf(WeekDays.class);
            for (Integer dayIndex : extPeriod.daysOfWeek)
                weekDays.add(WeekDays.values()[dayIndex]);
        }

        // Only the time-of-day part of each interval is kept, and every interval gets the same
        // weekday set. The new items replace whatever getPeriods already held on the cached
        // entity.
        period.getPeriods().clear();
        for (DateInterval dateInterval : extPeriod.timePeriods) {
            period.getPeriods().add(new PeriodScheduleItem(DateUtils.toLocalTime(dateInterval.getDateFrom()),
                    DateUtils.toLocalTime(dateInterval.getDateTo()), weekDays));
        }

        // Clears the deleted flag, so importing a period that was previously deleted makes it
        // active again.
        period.setDeleted(false);

        // Marks the period as filled, which is what the later validateUninitializedEntities call
        // checks.
        resolvingStrategy.onInitialized(period);

        return period;
    }

    /* Converts DiscountPeriod to ExternalDiscountPeriod */

    @NotNull
    public static ExternalDiscountPeriod toExternal(DiscountPeriod period, ExportContext mapping) {
        ExternalDiscountPeriod extPeriod = new ExternalDiscountPeriod();
        extPeriod.periodId = mapping.getExternalKey(period);

        extPeriod.periodName = period.getName();
        extPeriod.timePeriods = new ArrayList<>(period.getPeriods().size());
        // Days are merged across all items. If one item runs on Monday and another on Tuesday,
        // both intervals come back on import with {Monday, Tuesday}. The set is never null here,
        // so re-importing it never takes the all-days branch.
        extPeriod.daysOfWeek = new HashSet<>();
        LocalDate now = LocalDate.now();
        for (PeriodScheduleItem item : period.getPeriods()) {
            DateInterval dateInterval = new DateInterval(DateUtils.toDate(now, item.getBegin()), DateUtils.toDate(now, item.getEnd()));
            extPeriod.timePeriods.add(new DateInterval(dateInterval));
            for (WeekDays day : item.getDaysOfWeek()) {
                extPeriod.daysOfWeek.add(day.ordinal());
            }
        }
        return extPeriod;
    }
}
