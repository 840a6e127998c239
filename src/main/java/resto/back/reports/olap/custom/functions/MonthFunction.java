/*
 * Maps a date to the localized description of its LocalizableMonth and lists every month's
 * description as a filter value. A null date gives an empty string. The values are always reported
 * as current, and no inverse function is offered.
 */
package resto.back.reports.olap.custom.functions;

import com.google.common.base.Function;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FilteringValuesProvider;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.localization.LocalizationUtil;
import resto.utils.time.LocalizableMonth;

/**
 * Функция для получения месяца из даты в виде локализированного значения на основании {@link LocalizableMonth}
 */
public class MonthFunction implements Function<Date, String>, FilteringValuesProvider<String, Date> {

    /**
     * Calls the same LocalizationUtil.getEnumDescription that getValues uses, so the text apply
     * returns matches one of the filter values.
     */
    private static final Function<LocalizableMonth, String> DEFAULT_TO_STRING_FUNCTION =
            month -> LocalizationUtil.getEnumDescription(month);

    @Override
    public String apply(Date date) {
        return (date != null)
                ? DEFAULT_TO_STRING_FUNCTION.apply(LocalizableMonth.getBy(date))
                : "";

    }

    @Override
    public boolean isActual(int revision) {
        return true;
    }

    @Override
    public Collection<String> getValues(ReportBuilder reportBuilder, int revision) {
        // Builds a new list on every call, in LocalizableMonth declaration order.
        return Arrays.stream(LocalizableMonth.values())
                .map(LocalizationUtil::getEnumDescription)
                .collect(Collectors.toList());
    }

    @Override
    @Nullable
    public Function<String, Collection<Date>> getInverseFunction() {
        return null;
    }
}
