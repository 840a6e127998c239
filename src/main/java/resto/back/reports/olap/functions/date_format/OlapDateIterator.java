/*
 * Walks a closed date range in fixed steps and derives that range from report filters. The
 * constructor converts both bounds to LocalDateTime and refuses a reversed range. next returns the
 * current point and then adds the step, and hasNext includes the upper bound. extractDates merges
 * all date-range filters into one span, which callers feed into this iterator.
 */
package resto.back.reports.olap.functions.date_format;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAmount;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.utils.collect.OrderingUtil;

/**
 * Итератор по датам диапазона с заданным шагом.
 */
public class OlapDateIterator implements Iterator<Date> {
    @NotNull
    private final LocalDateTime dateFrom;
    @NotNull
    private final LocalDateTime dateTo;
    @NotNull
    private final TemporalAmount period;
    /**
     * A mutable cursor holding the next value to return, starting at dateFrom.
     */
    @NotNull
    private LocalDateTime current;

    public OlapDateIterator(@NotNull Date dateFrom,
                            @NotNull Date dateTo,
                            @NotNull TemporalAmount period) {
        // Equal bounds are allowed and yield exactly one value.
        if (dateFrom.after(dateTo)) {
            throw Exceptions.illegalArgument("dateFrom = %s is after dateTo=%s",
                dateFrom, dateTo);
        }
        this.dateFrom = DateUtils.toLocalDateTime(dateFrom);
        this.dateTo = DateUtils.toLocalDateTime(dateTo);
        this.current = this.dateFrom;
        this.period = period;
    }

    @NotNull
    public static Pair<Date, Date> extractDates(@NotNull Collection<FilterCriteria> filters) {
        Collection<FilterCriteria> filtered = Collections2.filter(filters, Predicates.instanceOf(FilterDateRangeCriteria.class));
        Date dateFrom = null;
        Date dateTo = null;
        for (FilterCriteria filterCriteria : filtered) {
            FilterDateRangeCriteria criteria = (FilterDateRangeCriteria) filterCriteria;
            // Nulls-last min and nulls-first max let an open bound lose to any real bound. The
            // result therefore spans from the earliest start to the latest end across all
            // date-range filters.
            dateFrom = OrderingUtil.naturalNullsLast().min(dateFrom, criteria.getFrom());
            dateTo = OrderingUtil.naturalNullsFirst().max(dateTo, criteria.getTo());
        }
        // When no filter gives a start, the fixed fallback start date is used. When none gives an
        // end, today's date from LocalDate.now fills in.
        if (dateFrom == null) {
            dateFrom = DateUtils.toDate(LocalDate.of(2005, 1, 1));
        }
        if (dateTo == null) {
            dateTo = DateUtils.toDate(LocalDate.now());
        }
        return Pair.create(dateFrom, dateTo);
    }

    @Override
    public boolean hasNext() {
        // The end is inclusive. With a one-day step from midnight of one day to midnight two days
        // later, three values come out.
        return current.isEqual(dateTo) || current.isBefore(dateTo);
    }

    @Override
    public Date next() {
        if (hasNext()) {
            LocalDateTime result = current;
            // The step is added to the previous value rather than to dateFrom, so each value
            // depends on the one before it.
            current = current.plus(period);
            return DateUtils.toDate(result);
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
