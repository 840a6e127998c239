/*
 * Formatter over commons-lang FastDateFormat, which is thread-safe; used for every pattern that
 * FastDateFormat understands.
 */
package resto.back.reports.olap.functions.date_format;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Delegates format, parse and getPattern to one FastDateFormat that getInstance gives for the
 * pattern, so a single instance can serve every thread; a pattern FastDateFormat rejects makes the
 * constructor throw, and parse throws ParseException on unreadable text.
 */
public class FastDateFormatter implements Formatter {
    private final FastDateFormat format;

    public FastDateFormatter(String pattern) {
        this.format = FastDateFormat.getInstance(pattern);
    }

    @Override
    public String format(Date date) {
        return format.format(date);
    }

    @Override
    public Date parse(String source) throws ParseException {
        return format.parse(source);
    }

    @Override
    public String getPattern() {
        return format.getPattern();
    }
}
