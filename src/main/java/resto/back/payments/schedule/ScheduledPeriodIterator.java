/*
 * Walks the due dates of a scheduled payment request from its start to its end date, both
 * inclusive: the start date alone for a single payment, every matching weekday or day of the
 * month, or every N days or months counted from the start. A day of the month past the end of a
 * shorter month falls on that month's last day. getCount is the number of all the dates, however
 * many have been walked.
 */
package resto.back.payments.schedule;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.utils.DateUtils;

public class ScheduledPeriodIterator implements Iterator<Date> {

    @NotNull
    private final List<LocalDate> dates;
    private int position;

    public ScheduledPeriodIterator(@NotNull AbstractScheduledPaymentRequest request) {
        this.dates = computeDates(request.getPeriod(), DateUtils.toLocalDate(request.getStart()), DateUtils.toLocalDate(request.getEnd()));
    }

    @NotNull
    private static List<LocalDate> computeDates(@NotNull ScheduledPeriod period, @NotNull LocalDate start, @NotNull LocalDate end) {
        List<LocalDate> result = new ArrayList<>();
        int value = period.getValue();
        switch (period.getType()) {
            case SINGLE_TIME:
                result.add(start);
                break;
            case DAY_OF_WEEK:
                for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(1)) {
                    if (date.getDayOfWeek() == DayOfWeek.of(value)) {
                        result.add(date);
                    }
                }
                break;
            case DAY_OF_MONTH:
                for (LocalDate month = start.withDayOfMonth(1); !month.isAfter(end); month = month.plusMonths(1)) {
                    LocalDate date = month.withDayOfMonth(Math.min(value, month.lengthOfMonth()));
                    if (!date.isBefore(start) && !date.isAfter(end)) {
                        result.add(date);
                    }
                }
                break;
            case EVERY_N_DAYS:
                for (LocalDate date = start; !date.isAfter(end); date = date.plusDays(value)) {
                    result.add(date);
                }
                break;
            case EVERY_N_MONTHS:
                for (int i = 0; !start.plusMonths((long) i * value).isAfter(end); i++) {
                    result.add(start.plusMonths((long) i * value));
                }
                break;
            default:
                throw RestoException.format("Unknown scheduled period type: %s", period.getType());
        }
        return result;
    }

    @Override
    public boolean hasNext() {
        return position < dates.size();
    }

    @Override
    public Date next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return DateUtils.toDate(dates.get(position++));
    }

    /**
     * Number of all the due dates of the request.
     */
    public int getCount() {
        return dates.size();
    }
}
