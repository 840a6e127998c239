/*
 * Gives the base class a "W" week-in-month format and offers the fixed strings "0" to "6" as
 * filter values. The values are always reported as current, and no inverse function is offered.
 */
package resto.back.reports.olap.custom.functions;

import com.google.common.base.Function;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.ReportBuilder;

/**
 * Функция, возвращающая порядковый номер недели внутри месяца.
 */
public class WeekInMonthFunction extends AbstractFastDateFormatFunction {

    /**
     * Calendar week-of-month can be 0 when a month's first days fall before its first full counted
     * week, so the range starts at 0. The strings are unpadded, like the single-letter pattern.
     */
    private static final Collection<String> VALUES = Collections.unmodifiableList(
            Arrays.asList("0", "1", "2", "3", "4", "5", "6")
    );

    /**
     * FastDateFormat is thread-safe, so one static instance is shared. getInstance(pattern) uses
     * the JVM's default locale and time zone.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("W");

    @Override
    @NotNull
    protected FastDateFormat getDateFormat() {
        //noinspection ConstantConditions Мы гарантируем отсутствие null
        return DATE_FORMAT;
    }

    @Override
    public boolean isActual(int clientRevision) {
        return true;
    }

    @Override
    public Collection<String> getValues(ReportBuilder reportBuilder, int revision) {
        return VALUES;
    }

    @Override
    @Nullable
    public Function<String, Collection<Date>> getInverseFunction() {
        return null;
    }
}
