/*
 * Where the cooking place of a dish ordered in a restaurant section comes from: the section (and
 * table) the order is made in, or the dish itself.
 */
package resto.front;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum CookingPlaceSource {
    SECTION_TABLE,
    PRODUCT
}
