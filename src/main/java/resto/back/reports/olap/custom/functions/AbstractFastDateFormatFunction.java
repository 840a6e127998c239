/*
 * Base of report functions that turn a date into a string through a FastDateFormat given by the
 * subclass, and that offer the resulting strings as filter values. A null date gives null.
 */
package resto.back.reports.olap.custom.functions;

import com.google.common.base.Function;

import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FilteringValuesProvider;

public abstract class AbstractFastDateFormatFunction implements Function<Date, String>, FilteringValuesProvider<String, Date> {

    @NotNull
    protected abstract FastDateFormat getDateFormat();

    @Nullable
    @Override
    public String apply(@Nullable Date date) {
        return date != null ? getDateFormat().format(date) : null;
    }
}
