/*
 * What happens when an incoming price deviates from the allowed range: nothing, a notice, a ban
 * on any deviation, or a ban on a greater price only.
 */
package resto.front;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum AllowableDeviationAction {
    NOT_NOTIFY,
    NOTIFY,
    DISABLE,
    DISABLE_GREATER
}
