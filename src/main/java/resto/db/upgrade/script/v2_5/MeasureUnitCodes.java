/*
 * Codes of the system measure units by their system names: the numeric codes of the all-Russian
 * classifier of measure units (OKEI) that documents carry.
 */
package resto.db.upgrade.script.v2_5;

import java.util.Map;

public final class MeasureUnitCodes {

    public static final Map<String, String> SYSTEM_NAMES = Map.of(
            "kg", "166",
            "lt", "112",
            "pieces", "796",
            "portion", "639");

    private MeasureUnitCodes() {
    }
}
