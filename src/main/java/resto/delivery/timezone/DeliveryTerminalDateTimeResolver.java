/*
 * Works out the current time in a delivery terminal's time zone and returns it with an error flag.
 * With no terminal or no zone info, the server time is returned as a success. A missing or
 * unparseable zone id returns the server time flagged as an error.
 */
package resto.delivery.timezone;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.delivery.terminal.DeliveryTerminal;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class DeliveryTerminalDateTimeResolver {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    public static DeliveryTerminalDateTimeResolveResult getCurrentTime(@Nullable DeliveryTerminal deliveryTerminal) {
        Date now = new Date();
        if (deliveryTerminal == null || deliveryTerminal.getTimeZoneInfo() == null) {
            return new DeliveryTerminalDateTimeResolveResult(now, false);
        }
        String tzId = deliveryTerminal.getTimeZoneInfo().getTzId();
        // Zone info without an id counts as an error, unlike zone info that is absent altogether.
        if (tzId == null) {
            return new DeliveryTerminalDateTimeResolveResult(now, true);
        }
        ZoneId zoneId;
        try {
            // ZoneId.of throws DateTimeException for malformed or unknown ids, which is logged
            // here.
            zoneId = ZoneId.of(tzId);
        } catch (DateTimeException ex) {
            LOG.warn.format(ex, "Can not resolve time zone by id %s", tzId);
            return new DeliveryTerminalDateTimeResolveResult(now, true);
        }

        LocalDateTime nowAtZone = DateUtils.toLocalDateTime(now, zoneId);
        return new DeliveryTerminalDateTimeResolveResult(DateUtils.toDate(nowAtZone), false);
    }
}
