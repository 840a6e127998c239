/*
 * Status filter and status view for closed-session events in the API. hasStatus turns a requested
 * status into a predicate over CloseSessionEvent. The convertStatus overloads go the other way:
 * one derives a status from an event, and the other parses a request string case-insensitively.
 */
package resto.api.v2.closedSessions.dto;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import resto.api.DisplayableApiException;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ClosedSessionStatus;

public enum SessionStatusDto {
    ANY,
    OPEN,
    CLOSED,
    ACCEPTED,
    UNACCEPTED,
    HASWARNINGS;

    /**
     * The switch runs on every test of the predicate, not once when it is built. ANY matches every
     * event, OPEN and CLOSED ask the event, and the other three compare its ClosedSessionStatus.
     */
    public static Predicate<CloseSessionEvent> hasStatus(@NotNull SessionStatusDto status) {
        return closeSessionEvent -> {
            switch (status) {
                case ANY: return true;
                case OPEN: return closeSessionEvent.isOpen();
                case CLOSED: return closeSessionEvent.isClosed();
                case ACCEPTED:
                    return closeSessionEvent.getSessionStatus() == ClosedSessionStatus.ACCEPTED;
                case UNACCEPTED:
                    return closeSessionEvent.getSessionStatus() == ClosedSessionStatus.UNACCEPTED;
                case HASWARNINGS:
                    return closeSessionEvent.getSessionStatus() == ClosedSessionStatus.HASWARNINGS;
                default: throw new DisplayableApiException(String.format("Status from request does not supported: %s", status.name()));
            }
        };
    }

    public static SessionStatusDto convertStatus(CloseSessionEvent closeSessionEvent) {
        // An open event reports OPEN whatever its session status. Otherwise the name of its
        // ClosedSessionStatus goes through the string overload, which throws for names outside
        // this enum.
        if (closeSessionEvent.isOpen()) {
            return OPEN;
        } else {
            return convertStatus(closeSessionEvent.getSessionStatus().name());
        }
    }

    public static SessionStatusDto convertStatus(String status) {
        // Locale.ROOT keeps upper-casing independent of the default locale, so "open" and "Open"
        // both map to OPEN.
        switch (status.toUpperCase(Locale.ROOT)) {
            case "OPEN": return OPEN;
            case "CLOSED": return CLOSED;
            case "ACCEPTED": return ACCEPTED;
            case "UNACCEPTED": return UNACCEPTED;
            case "HASWARNINGS": return HASWARNINGS;
            case "ANY": return ANY;
            default: throw new DisplayableApiException(
                    String.format("Can not construct instance from String value '%s': " +
                            "value not one of declared Enum instance names: %s",
                            status, Arrays.asList(SessionStatusDto.values())));
        }
    }
}
