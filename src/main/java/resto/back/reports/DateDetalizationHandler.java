/*
 * Holds the SQL expressions for date grouping and turns them into a Hibernate group projection.
 * Placeholders in the expressions are filled from DateFormatSettings each time a projection is
 * built. Subclasses decode the resulting integer columns into a period end and define a period
 * start and a one-period step. getAllDates combines those two methods to list every period start
 * in a range.
 */
package resto.back.reports;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DateFormatSettings;
import resto.utils.Exceptions;

/**
 * Этот класс представляет набор SQL-формул для группировки по дате
 * и то, как извлекать даты из значений в этих колонках.
 */
public abstract class DateDetalizationHandler {
    /**
     * sqls, aliases and types are parallel arrays of the same length. Every type is INTEGER, which
     * is why the overrides read the columns through toIntSafe.
     */
    private final String[] sqls;
    private final String[] aliases;
    private final Type[] types;

    /**
     * @param aliases column aliases, must have the size of the {@code sqls}
     */
    protected DateDetalizationHandler(String[] sqls, String[] aliases) {
        // A mismatch would misalign aliases with expressions. An empty set would produce an empty
        // projection, so both are rejected.
        if (sqls.length != aliases.length) throw Exceptions.illegalArgument();
        if (sqls.length == 0) throw Exceptions.illegalArgument();

        this.sqls = sqls;
        this.aliases = aliases;
        this.types = new Type[sqls.length];
        Arrays.fill(this.types, StandardBasicTypes.INTEGER);
    }

    /**
     * This is the number of consecutive row columns that parseEndOfPeriod reads starting at pos.
     */
    public int getProjectionSize() {
        return sqls.length;
    }

    /**
     * Начиная с указанной позиции,
     * парсит из {@code data} (обычно это кусок строки результатов запроса) endOfPeriod.
     * См., например, реализации {@link DateDetalization#DAY}, {@link DateDetalization#MONTH}.
     */
    public final Date parseEndOfPeriod(Object[] data, int pos, DateFormatSettings settings) {
        // The data array must hold getProjectionSize() values from pos onward, in alias order.
        return doParseEndOfPeriod(data, pos, settings);
    }


    /**
     * The first string becomes the select list with aliases, and the second becomes the GROUP BY
     * list.
     */
    @NotNull
    public Projection getProjection(@NotNull DateFormatSettings settings, @NotNull String dateColumnName) {
        final String[] sqlProjectionAndGroup = buildSQLProjectionAndGroup(settings, dateColumnName);
        final Projection result = Projections.sqlGroupProjection(
                sqlProjectionAndGroup[0], sqlProjectionAndGroup[1], this.aliases, this.types
        );
        return result;
    }

    /**
     * Создает проекцию, которая выбирает из результатов запроса
     * данные даты.
     */
    public DateDetalizationProjection getTypedProjection(@NotNull DateFormatSettings settings, @NotNull String dateColumnName) {
        return new DateDetalizationProjection(this, settings, dateColumnName);
    }

    @VisibleForTesting
    public String[] buildSQLProjectionAndGroup(@NotNull DateFormatSettings settings, @NotNull String dateColumnName) {
        StringBuilder sql = new StringBuilder();
        StringBuilder groupSQL = new StringBuilder();
        // Each pattern matches only its exact braced token, so {D} does not touch {MmD}. The date
        // token is replaced first, before any placeholder.
        for (int i = 0; i < sqls.length; i++) {
            // Подстановка колонки даты и параметров периодов в SQL-шаблон.
            String sqlPart = sqls[i].replaceAll(DateDetalization.date(), dateColumnName)
                    // hour and minute corrections are not used: 0 is substituted
                    .replaceAll("\\{H\\}", "0")
                    .replaceAll("\\{m\\}", "0")
                    .replaceAll("\\{D\\}", Integer.toString(settings.getFirstDayOfMonth()))
                    .replaceAll("\\{M\\}", Integer.toString(settings.getFirstMonthOfYear()))
                    .replaceAll("\\{MmD\\}", Integer.toString(settings.getMiddleDayOfMonth()))
                    .replaceAll("\\{WsD\\}", Integer.toString(settings.getFirstDayOfWeek().getCalendarNumber()));
            // The select list carries "expr as alias" entries while the group list repeats the
            // bare expressions, both comma-separated in the same order.
            sql.append(sqlPart).append(" as ").append(aliases[i]);
            groupSQL.append(sqlPart);
            if (i + 1 < sqls.length) {
                sql.append(",");
                groupSQL.append(",");
            }
        }

        return new String[]{sql.toString(), groupSQL.toString()};
    }

    // реализация {@link #parseEndOfPeriod(Object[], int, DateFormatSettings)}
    protected abstract Date doParseEndOfPeriod(Object[] data, int pos, DateFormatSettings settings);

    /**
     * Starts from the period containing dateFrom and steps with increment until past dateTo,
     * including dateTo itself. For DAY with dateFrom at midday, that day's midnight is skipped and
     * the first entry is the next midnight.
     */
    public List<Date> getAllDates(Date dateFrom, Date dateTo, DateFormatSettings settings) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(getStartOfPeriod(dateFrom, settings));
        List<Date> dates = new ArrayList<Date>();
        while (true) {
            Date date = cal.getTime();
            if (date.compareTo(dateTo) > 0) {
                break;
            }
            // The start of the first period can precede dateFrom, so it is left out.
            if (date.compareTo(dateFrom) >= 0) {
                dates.add(date);
            }
            // Each increment must move the calendar forward, because the loop ends only once a
            // date passes dateTo.
            increment(cal, settings);
        }
        return dates;
    }

    public abstract Date getStartOfPeriod(Date date, DateFormatSettings settings);

    protected abstract void increment(Calendar date, DateFormatSettings settings);
}
