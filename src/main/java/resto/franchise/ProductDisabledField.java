/*
 * Fields of a product that a franchisee may not edit because they come from the franchisor; the
 * product keeps the set of such fields.
 */
package resto.franchise;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ProductDisabledField {
}
