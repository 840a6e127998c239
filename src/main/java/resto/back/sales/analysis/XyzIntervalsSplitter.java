/*
 * Cuts a date interval into consecutive sub-intervals for XYZ analysis, either by week or by
 * month. split picks the strategy from the enum value and throws RestoException for any value it
 * does not handle. Each strategy first snaps both ends of the main interval with DateUtils. It
 * then steps forward from the snapped start until it lands exactly on the snapped end, and every
 * piece starts where the previous one ended.
 */
package resto.back.sales.analysis;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;

/**
 * Класс, отвечающий за "разбиение на подотчеты" при формировании XYZ-анализа
 */
public class XyzIntervalsSplitter {

    @NotNull
    public static List<IntervalCriteria<LocalDate>> split(IntervalCriteria<LocalDate> mainInterval, @NotNull XyzAnalysisInterval analysisInterval) {
        // A null analysisInterval is excluded by the @NotNull contract.
        switch (analysisInterval) {
            case WEEK:
                return splitByWeek(mainInterval);
            case MONTH:
                return splitByMonth(mainInterval);
            default:
                throw RestoException.format("Unknown XyzAnalysisInterval %s", analysisInterval);
        }
    }

    @NotNull
    private static List<IntervalCriteria<LocalDate>> splitByMonth(IntervalCriteria<LocalDate> mainInterval) {
        List<IntervalCriteria<LocalDate>> result = new ArrayList<>();
        LocalDate dateStart = DateUtils.roundToNearestStartOfMonth(mainInterval.getFrom());
        // The loop compares dates for exact equality, so stepping by one month from dateStart must
        // reach dateEnd. If both ends snap to the same date, the result is empty.
        LocalDate dateEnd = DateUtils.roundToNearestStartOfMonth(mainInterval.getTo());
        LocalDate date = dateStart;
        while (!Objects.equals(date, dateEnd)) {
            LocalDate nextDate = date.plusMonths(1);
            // Every piece gets the same pair of boundary flags, so a boundary date is treated the
            // same way in every piece. For example, ends snapped to 1 January and 1 April give
            // three pieces: Jan to Feb, Feb to Mar and Mar to Apr.
            IntervalCriteria<LocalDate> interval = new IntervalCriteria<>(date, false, nextDate, true);
            result.add(interval);
            date = nextDate;
        }

        return result;
    }

    @NotNull
    private static List<IntervalCriteria<LocalDate>> splitByWeek(IntervalCriteria<LocalDate> mainInterval) {
        List<IntervalCriteria<LocalDate>> result = new ArrayList<>();
        // Weeks are anchored on Monday, so both ends snap to a Monday and each 7-day step keeps
        // landing on one.
        DayOfWeek firstDayOfWeek = DayOfWeek.MONDAY;
        LocalDate dateStart = DateUtils.getNearestDayOfWeek(mainInterval.getFrom(), firstDayOfWeek);
        LocalDate dateEnd = DateUtils.getNearestDayOfWeek(mainInterval.getTo(), firstDayOfWeek);
        LocalDate date = dateStart;
        while (!Objects.equals(date, dateEnd)) {
            // If the ends snap to Mondays three weeks apart, this adds three 7-day pieces.
            IntervalCriteria<LocalDate> interval = new IntervalCriteria<>(date, false, date.plusDays(7), true);
            result.add(interval);
            date = date.plusDays(7);
        }

        return result;
    }

}
