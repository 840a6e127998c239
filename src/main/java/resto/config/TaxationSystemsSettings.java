/*
 * Taxation system settings of a group (point of sale group), kept as a value of the group.
 */
package resto.config;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class TaxationSystemsSettings {

    public TaxationSystemsSettings() {
    }
}
