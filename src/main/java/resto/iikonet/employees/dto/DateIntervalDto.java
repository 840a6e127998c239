/*
 * A period of time sent to the cloud service: its start and end (either may be null when open).
 */
package resto.iikonet.employees.dto;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.utils.DateUtils;

public class DateIntervalDto {
    @Nullable
    private final Date dateFrom;
    @Nullable
    private final Date dateTo;

    public DateIntervalDto(@Nullable Date dateFrom, @Nullable Date dateTo) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.dateTo = DateUtils.copyDate(dateTo);
    }
}
