/*
 * Status of a delivery order, from an unconfirmed order through cooking and the way to the
 * customer to a closed or cancelled one. CLOSED_STATUSES are the final statuses.
 */
package resto.front.delivery;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DeliveryStatus implements LocalizableName {
    UNCONFIRMED,
    NEW,
    WAITING,
    ON_WAY,
    DELIVERED,
    CLOSED,
    CANCELLED;

    /** Статусы завершённой доставки. */
    public static final Set<DeliveryStatus> CLOSED_STATUSES = Collections.unmodifiableSet(EnumSet.of(CLOSED, CANCELLED));
}
