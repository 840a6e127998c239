/*
 * Status of a table reservation or banquet: new, guests are eating, or closed.
 */
package resto.front.reserve;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ReserveStatus {
    NEW,
    EATING,
    CLOSED
}
