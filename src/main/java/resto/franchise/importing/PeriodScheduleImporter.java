/*
 * Imports period schedules (discount periods used by menu templates) received from the franchise:
 * the name and the periods with their times and week days.
 */
package resto.franchise.importing;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.franchise.dto.PeriodScheduleDto;
import resto.front.order.discount.DiscountPeriod;
import resto.utils.time.PeriodScheduleItem;

/**
 * Maps a schedule DTO onto a DiscountPeriod. create and update both build the period list through
 * toPeriods, so the periods are computed the same way in both cases, and update replaces the whole
 * list instead of merging it.
 */
public class PeriodScheduleImporter extends FranchiseEntityImporter<PeriodScheduleDto, DiscountPeriod> {

    public PeriodScheduleImporter(@NotNull FranchiseImportEntityGenerator generator) {
        super(generator, DiscountPeriod.class);
    }

    @Override
    @NotNull
    protected DiscountPeriod create(@NotNull PeriodScheduleDto dto) {
        return new DiscountPeriod(Guid.next(), dto.getName(), toPeriods(dto));
    }

    @Override
    protected void update(@NotNull DiscountPeriod entity, @NotNull PeriodScheduleDto dto) {
        entity.setNameLocal(dto.getName());
        entity.setPeriods(toPeriods(dto));
    }

    @NotNull
    private static List<PeriodScheduleItem> toPeriods(@NotNull PeriodScheduleDto dto) {
        // Each DTO period becomes one PeriodScheduleItem holding its begin, end and week days, in
        // the DTO's order. An empty DTO list gives an empty schedule.
        return dto.getPeriods().stream()
                .map(period -> new PeriodScheduleItem(period.getBegin(), period.getEnd(), period.getDaysOfWeek()))
                .collect(Collectors.toList());
    }
}
