/*
 * What a user action event records: a closed cash session, a closed personal session, a penalty
 * or bonus, a pay-in, pay-out or cash collection.
 */
package resto.event;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum UserActionEventType {
    CLOSE_SESSION,
    PERSONAL_SESSION_CLOSE,
    PENALTY,
    BONUS,
    PAYIN,
    PAYOUT,
    PAYCOL
}
