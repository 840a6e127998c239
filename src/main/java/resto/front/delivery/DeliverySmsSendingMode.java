/*
 * How customers are notified about their deliveries: by SMS only, by push messages only, or by a
 * push message and, when it cannot be delivered, by SMS.
 */
package resto.front.delivery;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeliverySmsSendingMode {
    SMS_ONLY,
    PUSH_ONLY,
    PUSH_OR_SMS
}
