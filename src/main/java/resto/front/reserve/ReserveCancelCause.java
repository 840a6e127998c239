/*
 * Why a reservation was cancelled: the guest did not come, the guest refused, or another reason.
 */
package resto.front.reserve;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ReserveCancelCause {
    CLIENT_NOT_APPEARED,
    CLIENT_REFUSED,
    OTHER
}
