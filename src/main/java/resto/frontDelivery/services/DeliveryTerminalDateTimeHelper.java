/*
 * Gets the current date and time for the delivery terminal through the time zone resolver. When
 * resolution fails and the caller asks for it, a localized time-zone problem is appended to the
 * order.
 */
package resto.frontDelivery.services;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.timezone.DeliveryTerminalDateTimeResolveResult;
import resto.delivery.timezone.DeliveryTerminalDateTimeResolver;
import resto.frontDelivery.dto.order.DeliveryOrderDto;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

public class DeliveryTerminalDateTimeHelper {
    @NotNull
    public static Date getCurrentTimeAtTerminal(boolean applyProblemToOrder, @NotNull DeliveryOrderDto order, @Nullable DeliveryTerminal terminal) {
        final DeliveryTerminalDateTimeResolveResult resolveResult = DeliveryTerminalDateTimeResolver.getCurrentTime(terminal);
        // Passing false reads the time without marking the order.
        if (resolveResult.isError() && applyProblemToOrder) {
            order.getProblem().appendProblem(LocalizationUtil.getMessage(RestoServerResources.DELIVERY_TIMEZONE_RESOLVING_PROBLEM));
        }
        // The resolver's time is returned even when isError is true, so callers get a date in both
        // cases.
        final Date currentTime = resolveResult.getCurrentDateTime();
        return currentTime;
    }
}
