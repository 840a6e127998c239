/*
 * Moves a date down to the start of its half hour by converting it through DateUtils to a local
 * date-time and back. A null date stays null.
 */
package resto.back.reports.olap.custom.functions;

import com.google.common.base.Function;

import java.time.LocalDateTime;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.utils.DateUtils;

/**
 * Функция для округления времени до получаса
 */
@Deprecated
public class HalfHourRoundFunction implements Function<Date, Date>{

    @Override
    @Nullable
    public Date apply(@Nullable Date date) {
        if (date != null){
            LocalDateTime localDateTime = DateUtils.toLocalDateTime(date);

            // This always rounds down, never up: 14:47:12.5 becomes 14:30:00 and 14:29:59 becomes
            // 14:00:00.
            localDateTime = (localDateTime.getMinute() >= 30)
                    ? localDateTime.withMinute(30).withSecond(0).withNano(0)
                    : localDateTime.withMinute(0).withSecond(0).withNano(0);

            return   DateUtils.toDate(localDateTime);
        }

        return null;
    }
}
