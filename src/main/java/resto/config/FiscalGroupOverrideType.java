/*
 * How the fiscal register of a group is overridden for some dishes; UNSPECIFIED when it is not.
 */
package resto.config;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum FiscalGroupOverrideType {
    UNSPECIFIED
}
