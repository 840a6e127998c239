/*
 * Which page a blocked front shows: the login page.
 */
package resto.front;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum BlockPageType {
    LOGIN
}
