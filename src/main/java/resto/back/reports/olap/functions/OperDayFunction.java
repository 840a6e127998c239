/*
 * Groups dates by operating day. apply truncates a date to the start of its day. As a
 * filtering-values provider, the class lists every day in the report's date filter range and maps
 * a value back to itself. getValues reads the range from the builder's filters through
 * OlapDateIterator.extractDates, so missing bounds take that method's defaults.
 */
package resto.back.reports.olap.functions;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.time.Period;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FilteringValuesProvider;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.functions.date_format.OlapDateIterator;
import resto.utils.DateUtils;
import resto.utils.Pair;

public class OperDayFunction implements Function<Date, Date>, FilteringValuesProvider<Date, Date> {
    @Nullable
    @Override
    public Date apply(@Nullable Date input) {
        return input != null ? DateUtils.toStartOfTheDay(input) : null;
    }

    @Override
    public boolean isActual(int clientRevision) {
        // Ignores the revision and always reports the listed values as current.
        return true;
    }

    @Override
    public Collection<Date> getValues(ReportBuilder reportBuilder, int clientRevision) {
        Pair<Date, Date> dateRange = OlapDateIterator.extractDates(reportBuilder.getFilters().values());
        Date from = dateRange.getFirstStrict();
        Date to = dateRange.getSecondStrict();
        // The TreeSet keeps the days in ascending order. The iterator includes both ends, so a
        // range whose bounds are equal still yields one value.
        Set<Date> result = new TreeSet<>();
        Iterators.addAll(result, new OlapDateIterator(from, to, Period.ofDays(1)));
        return result;
    }

    /**
     * Так как функция одно-однозначная, возвращаем сет с одним элементом.
     */
    @Nullable
    @Override
    public Function<Date, Collection<Date>> getInverseFunction() {
        return Collections::singleton;
    }
}
