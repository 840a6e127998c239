/*
 * Produces, for a start date, a lazy descending sequence of strings formatted with one pattern,
 * one string per period step back in time, for use as keys. Each call to apply returns an
 * independent iterator with its own cursor.
 */
package resto.back.reports.mobile.criteria;

import com.google.common.base.Function;

import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.time.FastDateFormat;

import resto.utils.DateUtils;

/** Функция генерации набора периодических ключей выборки. */
public class PeriodicKeyFunction implements Function<Date, Iterator<String>> {

    public static final Period YEAR = Period.ofYears(1);
    public static final Period MONTH = Period.ofMonths(1);
    public static final Period WEEK = Period.ofWeeks(1);
    public static final Period DAY = Period.ofDays(1);

    /**
     * FastDateFormat is thread-safe, so this one formatter is shared by every iterator this
     * function returns.
     */
    private final FastDateFormat dateFormat;
    private final Period period;

    /**
     * Ключевая функция для работы со стратегиями.
     *
     * @param datePattern шаблон даты для строки-идентификатора стратегии
     * @param period интервал, с которым её нужно применять
     */
    public PeriodicKeyFunction(String datePattern, Period period) {
        dateFormat = FastDateFormat.getInstance(datePattern);
        this.period = period;
    }

    @Override
    public Iterator<String> apply(final Date date) {return new Iterator<String>() {
            // The cursor starts at the given date itself, converted through DateUtils.
            private LocalDateTime dateTime = DateUtils.toLocalDateTime(date);
            @Override
            public boolean hasNext() {
                // A key is available only while one more step back is still after
                // DateUtils.MIN_DATE. So the last key is for the first date whose predecessor
                // would not be after that minimum; the comparison uses the system default zone.
                return dateTime.minus(period).atZone(ZoneId.systemDefault()).toInstant()
                    .isAfter(DateUtils.MIN_DATE.toInstant());
            }

            @Override
            public String next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // The current cursor is formatted before it moves back, so the first key is for
                // the input date. With MONTH, stepping back from day 31 into a 30-day month lands
                // on day 30, and every later key keeps day 30.
                LocalDateTime nextDate = dateTime.minus(period);
                String result = dateFormat.format(DateUtils.toDate(dateTime));
                dateTime = nextDate;
                return result;
            }

            @Override
            public void remove() {
                // Keys are computed from a moving cursor, so there is no stored element to remove.
                throw new UnsupportedOperationException();
            }
        };
    }

    public Period getPeriod() {
        return period;
    }
}
