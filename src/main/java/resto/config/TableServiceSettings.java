/*
 * Table service settings of a group, kept as a value of the group.
 */
package resto.config;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class TableServiceSettings {

    public TableServiceSettings() {
    }
}
