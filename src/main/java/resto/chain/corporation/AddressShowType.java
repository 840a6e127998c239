/*
 * How addresses are shown; LEGACY keeps the old single-line form.
 */
package resto.chain.corporation;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum AddressShowType {
    LEGACY
}
