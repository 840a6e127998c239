/*
 * Kind of counteragent a supplier user is.
 */
package resto.front;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum SupplierType {
    SUPPLIER
}
