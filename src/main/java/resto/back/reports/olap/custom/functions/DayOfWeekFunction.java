/*
 * Turns a date into the text of its weekday, and also serves as a filter-value provider listing
 * every weekday's text. Both paths use the same toStringFunction, so the filter values match what
 * apply produces. A null date gives an empty string. The values are always reported as current,
 * and no inverse function is offered.
 */
package resto.back.reports.olap.custom.functions;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import resto.back.reports.olap.engine.FilteringValuesProvider;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.localization.LocalizationUtil;
import resto.utils.DateUtils;
import resto.utils.time.WeekDays;

/**
 * Функция для вычисления дня недели.
 *
 */
public class DayOfWeekFunction implements Function<Date, String>, FilteringValuesProvider<String, Date> {

    /**
     * Uses the localized enum description unless the caller supplies another mapping.
     */
    private static final Function<WeekDays, String> DEFAULT_TO_STRING_FUNCTION =
            day -> LocalizationUtil.getEnumDescription(day);

    private final Function<WeekDays, String> toStringFunction;

    public DayOfWeekFunction() {
        this.toStringFunction = DEFAULT_TO_STRING_FUNCTION;
    }

    public DayOfWeekFunction(Function<WeekDays, String> toStringFunction) {
        this.toStringFunction = toStringFunction;
    }

    @Override
    public String apply(Date bd) {
        return (bd != null)
                ? toStringFunction.apply(WeekDays.getBy(DateUtils.toLocalDate(bd).getDayOfWeek()))
                : "";

    }

    @Override
    public boolean isActual(int revision) {
        return true;
    }

    @Override
    public Collection<String> getValues(ReportBuilder reportBuilder, int revision) {
        // Lists.transform returns a lazy view in WeekDays declaration order, so toStringFunction
        // runs again on each element access.
        return Lists.transform(Arrays.asList(WeekDays.values()), toStringFunction);
    }

    @Override
    public Function<String, Collection<Date>> getInverseFunction() {
        return null;
    }
}
