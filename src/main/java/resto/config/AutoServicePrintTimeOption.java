/*
 * When the service print is made automatically.
 */
package resto.config;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum AutoServicePrintTimeOption {
    NEVER
}
