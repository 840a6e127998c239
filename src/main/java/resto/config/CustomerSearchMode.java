/*
 * Which customers the front searches.
 */
package resto.config;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum CustomerSearchMode {
    ALL
}
