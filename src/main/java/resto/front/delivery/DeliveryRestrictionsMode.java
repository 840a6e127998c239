/*
 * Where delivery restrictions (zones served by each terminal) come from: not used, defined
 * manually, or taken from polygons drawn on the map.
 */
package resto.front.delivery;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeliveryRestrictionsMode {
    DO_NOT_USE,
    MANUALLY_DEFINED,
    MAP_POLYGONS
}
