/*
 * Formatter over java.text.SimpleDateFormat, for patterns FastDateFormat does not handle (the
 * stand-alone month "L"). SimpleDateFormat is not thread-safe, so each thread gets its own copy.
 */
package resto.back.reports.olap.functions.date_format;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JavaUtilFormatter implements Formatter {
    private final String pattern;
    private final ThreadLocal<SimpleDateFormat> format;

    public JavaUtilFormatter(String pattern) {
        this.pattern = pattern;
        this.format = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern));
    }

    @Override
    public String format(Date date) {
        return format.get().format(date);
    }

    @Override
    public Date parse(String source) throws ParseException {
        return format.get().parse(source);
    }

    @Override
    public String getPattern() {
        return pattern;
    }
}
