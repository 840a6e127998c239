/*
 * Formats dates into string keys for a report column. As a filtering-values provider, it lists
 * every key in the filtered date range and parses keys back to dates. The constructor picks the
 * formatter implementation. It installs a parsing inverse only when the pattern holds day, month
 * and year letters. Otherwise getInverseFunction returns null unless setInvertFunction supplies
 * one. getValues steps through the range by the smallest unit present in the pattern and stops
 * once the keys start repeating.
 */
package resto.back.reports.olap.functions.date_format;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.text.ParseException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAmount;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FilteringValuesProvider;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.utils.DateUtils;
import resto.utils.Pair;

public class DateFormatFunction implements Function<Date, String>, FilteringValuesProvider<String, Date> {

    /**
     * Мапа <формат даты, интервал времени>.
     */
    private static final ImmutableMap<String, TemporalAmount> PATTERN_TO_PERIOD_MAP = ImmutableMap
            .<String, TemporalAmount> builder()
            .put("d", Period.ofDays(1))
            .put("M", Period.ofMonths(1))
            .put("y", Period.ofYears(1))
            .put("H", Duration.ofHours(1L))
            .put("m", Duration.ofMinutes(1L))
            .build();

    /**
     * Поля шаблона, обязательные для парсинга даты.
     */
    private static final ImmutableSet<String> PARSING_REQUIRED_FIELDS =
            ImmutableSet.of("d", "M", "y");
    /**
     * apply, parse and getValues all use this formatter, so listed keys and parsed keys follow the
     * same pattern.
     */
    private Formatter dateFormatter;
    private boolean allowNulls;
    /**
     * Stays null when the pattern lacks any of d, M or y and no setter call replaced it.
     */
    private Function<String, Collection<Date>> invertFunction;

    public DateFormatFunction(String format) {
        // Для шаблонов с "L" используется JavaUtilFormatter.
        this.dateFormatter = format.contains("L")
                ? new JavaUtilFormatter(format)
                : new FastDateFormatter(format);
        this.allowNulls = false;

        // These are plain substring checks on the raw pattern. "dd.MM.yyyy" enables parsing, while
        // "MM.yyyy" lacks "d" and leaves the inverse unset. Matching is case-sensitive, so "m"
        // (minute) does not count as a month.
        boolean parseDate = true;
        for (String p : PARSING_REQUIRED_FIELDS) {
            parseDate &= format.contains(p);
        }

        if (parseDate) {
            this.invertFunction = createParseInvertFunction();
        }
    }

    public DateFormatFunction(String format, boolean allowNulls) {
        this(format);
        // This is assigned after delegating because the single-argument constructor always resets
        // allowNulls to false.
        this.allowNulls = allowNulls;
    }

    @Nullable
    @Override
    public String apply(@Nullable final Date input) {
        // With allowNulls, a null date becomes an empty string. Without it, the null is passed to
        // the formatter unchanged.
        return this.allowNulls && input == null
                ? ""
                : this.dateFormatter.format(input);
    }

    public Date parse(String source) throws ParseException {
        return this.dateFormatter.parse(source);
    }

    @Override
    public boolean isActual(int clientRevision) {
        return true;
    }

    @Override
    public Collection<String> getValues(ReportBuilder reportBuilder, int existingClientRevision) {
        Pair<Date, Date> dateRange = OlapDateIterator.extractDates(reportBuilder.getFilters().values());
        Date from = dateRange.getFirstStrict();
        Date to = dateRange.getSecondStrict();
        // Keys are sorted as strings, not by date order.
        Set<String> result = new TreeSet<>();
        Iterator<Date> dates = iterator(from, to);
        while (dates.hasNext()) {
            Date date = dates.next();
            // A repeated key means the pattern's cycle has come round, so iteration stops early.
            // For "MM" over three years with a monthly step, the set ends with the twelve month
            // keys, and the loop breaks at the second January key.
            if (!result.add(this.dateFormatter.format(date))) {
                break;
            }
        }
        return result;
    }

    /**
     * Создаем итератор для заданного диапазона дат, год... минута
     *
     * @param dateFrom начало периода дат
     * @param dateTo конец периода дат
     *
     * @return Итератор. Идет с dateFrom по dateTo с шагом, определяемым по шаблону формата.
     */
    private Iterator<Date> iterator(@NotNull Date dateFrom,
                                    @NotNull Date dateTo) {
        TemporalAmount period = getValuesIterationPeriod(DateUtils.toLocalDateTime(dateFrom));
        return new OlapDateIterator(dateFrom, dateTo, period);
    }

    /**
     * Шаг перебора значений, определяемый по шаблону формата начиная с даты from.
     *
     * @param from - дата + время
     * @return минимальный период из набора (год, месяц, день, час, минута), поле которого есть в шаблоне;
     * по умолчанию год.
     */
    private TemporalAmount getValuesIterationPeriod(@NotNull LocalDateTime from) {
        String pattern = this.dateFormatter.getPattern();
        // A year is the default when the pattern holds none of the mapped letters.
        TemporalAmount result = Period.ofYears(1);
        for (Map.Entry<String, TemporalAmount> entry : PATTERN_TO_PERIOD_MAP.entrySet()) {
            String field = entry.getKey();
            TemporalAmount period = entry.getValue();
            // Month and year lengths vary, so each candidate and the current choice are measured
            // as real durations starting at from. For example, "HH:mm dd.MM.yyyy" contains all
            // five letters and selects one minute, while "MM.yyyy" selects one month.
            Duration pair = Duration.between(from, from.plus(period));
            Duration current = Duration.between(from, from.plus(result));
            if (pattern.contains(field) && pair.compareTo(current) < 0) {
                result = period;
            }
        }

        return result;
    }

    @Override
    public Function<String, Collection<Date>> getInverseFunction() {
        return this.invertFunction;
    }

    public final void setInvertFunction(Function<String, Collection<Date>> invertFunction) {
        this.invertFunction = invertFunction;
    }

    /**
     * Builds the inverse used for filtering. It tries the configured formatter first and falls
     * back to ISO parsing, always yielding a one-element collection.
     */
    protected final Function<String, Collection<Date>> createParseInvertFunction() {
        return (input) -> {
            if (input == null) {
                // A null key maps back to a null date, kept inside a one-element set.
                return Collections.singleton(null);
            }

            Collection<Date> inverse;
            try {
                inverse = Collections.singleton(parse(input));
            } catch (ParseException ex) {
                // This is the fallback when the formatter rejects the key. A 10-character string
                // is read as ISO yyyy-MM-dd, and anything else as ISO date-time such as
                // yyyy-MM-ddTHH:mm:ss. A string matching neither throws DateTimeParseException out
                // of the lambda.
                boolean onlyDate = input.length() == 10;
                if (onlyDate) {
                    return Collections.singleton(DateUtils.toDate(
                            LocalDate.parse(input, DateTimeFormatter.ISO_LOCAL_DATE)));
                } else {
                    return Collections.singleton(DateUtils.toDate(
                            LocalDateTime.parse(input, DateTimeFormatter.ISO_LOCAL_DATE_TIME)));
                }
            }
            return inverse;
        };
    }
}
