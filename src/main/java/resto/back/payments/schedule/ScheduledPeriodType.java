/*
 * How a scheduled payment request recurs: once, on a day of the week, on a day of the month,
 * every N days or every N months. The period's value is the day or the N.
 */
package resto.back.payments.schedule;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ScheduledPeriodType {
    SINGLE_TIME(false),
    DAY_OF_WEEK(true),
    DAY_OF_MONTH(true),
    EVERY_N_DAYS(true),
    EVERY_N_MONTHS(true);

    private final boolean periodical;

    ScheduledPeriodType(boolean periodical) {
        this.periodical = periodical;
    }

    /**
     * False for a single payment on the request's start date.
     */
    public boolean isPeriodical() {
        return periodical;
    }
}
