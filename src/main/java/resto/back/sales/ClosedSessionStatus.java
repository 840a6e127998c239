/*
 * Acceptance status of a closed cash session, kept on its CloseSessionEvent and on every item of
 * its ClosedSessionDocument.
 */
package resto.back.sales;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ClosedSessionStatus {
    /** Every transaction of the session is accepted. */
    ACCEPTED,
    /** The session is not accepted yet. */
    UNACCEPTED,
    /** The session is accepted with surpluses or shortages to look at. */
    HASWARNINGS
}
