/*
 * Origin of a stop-list item: set on the server, or merged/updated from a front.
 * Names are stored in a column of length 10.
 */
package resto.frontnet.stopList;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;

@DataClassEntityField
public enum StopListItemType implements EnumeratedAsString {
    SERVER,
    S_MERGER,
    S_UPDATER
}
