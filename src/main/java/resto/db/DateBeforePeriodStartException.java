/*
 * Signals that a date falls before the start of a period, and keeps the period type, both dates
 * and an entity description for callers to read back. assertDate is the usual entry point. It
 * throws only when the actual date is strictly before the expected one. It then builds a
 * non-localized detail exception as the cause, and a localized message from the given resource id
 * and arguments.
 */
package resto.db;

import java.util.Date;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.Err;
import resto.ErrorGroup;
import resto.RestoException;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;

/**
 * Thrown when a date is before the start of a period.
 *
 */
public class DateBeforePeriodStartException extends DisplayableException {
    private final String periodType;
    private final Date periodStartDate;
    private final Date actualDate;
    private final String entityInfo;

    /**
     * Stores copies of both dates. entityInfo is reduced to its toString, or to an empty string
     * when null. The same localized message is passed to the superclass in both message positions.
     */
    public DateBeforePeriodStartException(
            @NotNull String periodType,
            @NotNull Date periodStartDate,
            @NotNull Date actualDate,
            @Nullable Object entityInfo,
            @NotNull RestoServerErrors localizedMessageResId,
            @NotNull @Nls String localizedMessage,
            @NotNull RestoException cause) {
        super(Err.class, cause,
                ErrorGroup.BACK,
                null,
                localizedMessageResId,
                false,
                localizedMessage,
                localizedMessage);
        this.periodType = periodType;
        this.periodStartDate = DateUtils.copyDate(periodStartDate);
        this.actualDate = DateUtils.copyDate(actualDate);
        this.entityInfo = entityInfo != null ? entityInfo.toString() : "";
    }

    /**
     * @param type     description of the period the expected date belongs to
     * @param expected expected date
     * @param actual   actual date.
     * @param localizedMessageResId id of the localized message used to display error info to the user
     * @param args     message arguments
     * @param entityInfo optional entity info as entity saved in revision or string representation
     */
    public static void assertDate(
            @NotNull String type,
            @NotNull Date expected,
            @NotNull Date actual,
            @Nullable Object entityInfo,
            @NotNull RestoServerErrors localizedMessageResId,
            Object... args) {
        // Equal instants pass, because before is strict; only an actual date earlier than expected
        // throws.
        if (actual.before(expected)) {
            RestoException details = newDetailsException(type, expected, actual, entityInfo);
            String localizedMessage = LocalizationUtil.getMessage(localizedMessageResId, args);
            throw new DateBeforePeriodStartException(type, expected, actual, entityInfo, localizedMessageResId, localizedMessage, details);
        }
    }


    /**
     * Formats actual with TIMESTAMP_FORMAT but expected with XS_DATE_FORMAT, so the two dates in
     * the message may show different detail.
     */
    public static RestoException newDetailsException(@NotNull String type, @NotNull Date expected, @NotNull Date actual, @Nullable Object entityInfo) {
        return RestoException.format("Date is before start of period: %s, '%s' period start: %s, entity info: %s",
                            DateUtils.TIMESTAMP_FORMAT.format(actual),
                            type,
                            DateUtils.XS_DATE_FORMAT.format(expected),
                            entityInfo);
    }

    public String getPeriodType() {
        return periodType;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public Date getActualDate() {
        return actualDate;
    }

    public String getEntityInfo() {
        return entityInfo;
    }
}
