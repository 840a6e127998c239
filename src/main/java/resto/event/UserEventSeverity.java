/*
 * Importance level of a subscription to user events: an event type is offered when its configured
 * severity is at least the level's value (see EventsMetadata.getAvailableEventTypeIds).
 */
package resto.event;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;

@DataClassEntityField
public enum UserEventSeverity implements EnumeratedAsString {
    ALL(0),
    LOW(1),
    MIDDLE(2),
    HIGH(3);

    private final int value;

    UserEventSeverity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
