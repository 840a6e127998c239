/*
 * Direction of a scheduled payment: a payment the restaurant makes or an incoming it receives.
 */
package resto.back.payments.schedule;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ScheduledPaymentType {
    SCHEDULED_OUTGOING_PAYMENT,
    SCHEDULED_INCOMING_PAYMENT
}
