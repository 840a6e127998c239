/*
 * Gives the base class a "ww" week-of-year format and offers week numbers 1 to 53 as filter
 * values, built once into an unmodifiable list. The values are always reported as current, and no
 * inverse function is offered.
 */
package resto.back.reports.olap.custom.functions;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.ReportBuilder;

/**
 * Функция, возвращающая порядковый номер недели внутри года.
 */
public class WeekInYearFunction extends AbstractFastDateFormatFunction {

    private static final Collection<String> VALUES = Collections.unmodifiableList(
            makeFormattedSequence(1, 53)
    );

    /**
     * "ww" prints the week of the year with at least two digits, using the JVM's default locale
     * and time zone; the shared instance is thread-safe.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("ww");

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

    /**
     * Produces the strings for begin through end inclusive, e.g. 1 to 53 gives 53 entries. The
     * list is sized up front to end - begin + 1.
     */
    private static List<String> makeFormattedSequence(int begin, int end) {
        List<String> ret = new ArrayList<>(end - begin + 1);

        for (int i = begin; i <= end; ++i) {
            // "%02d" left-pads to width two with a zero, so 5 becomes "05" and 12 stays "12".
            ret.add(String.format("%02d", i));
        }

        return ret;
    }
}
