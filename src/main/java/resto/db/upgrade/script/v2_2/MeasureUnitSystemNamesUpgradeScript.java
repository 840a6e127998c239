/*
 * Sets the systemName property on the four built-in measure units. Each unit is looked up first by
 * a fixed id built from its system name, and otherwise by its display name from SYSTEM_NAMES. A
 * unit found neither way throws an exception and aborts the script.
 */
package resto.db.upgrade.script.v2_2;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.utils.Exceptions;

public class MeasureUnitSystemNamesUpgradeScript extends UpgradeScript {
    /**
     * Keys are the system names written to the units. Values are the display names used for the
     * fallback lookup by name.
     */
    @SuppressWarnings("SpellCheckingInspection")
    @NonNls
    private static final Map<String, String> SYSTEM_NAMES = ImmutableMap.of(
            "kg", "кг",
            "lt", "л",
            "portion", "порц",
            "pieces", "шт"
    );

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        for (String systemName : SYSTEM_NAMES.keySet()) {
            // Example: "kg" gives the string 'measureUnitKg', single quotes included, which is
            // then parsed as the unit's id.
            final Guid unitId = Guid.parseUUID("'measureUnit" + StringUtils.capitalize(systemName) + "'");
            XMLEntity unit = dao.tryLoad(unitId);
            if (unit == null) {
                // The fallback is reached only when no entity has the fixed id, and it throws
                // rather than returning null.
                unit = findMeasureUnitByName(SYSTEM_NAMES.get(systemName));
            }
            // Any existing systemName is overwritten, so a rerun writes the same values again.
            unit.getOrCreateProperty("systemName").setStringValue(systemName);
            dao.update(unit);
        }
    }

    /**
     * Scans all MeasureUnit entities on each call and returns the first whose name equals the
     * argument, ignoring case. A null name on an entity never matches.
     */
    private @NotNull XMLEntity findMeasureUnitByName(String name) {
        for (XMLEntity measureUnit : getXmlDao().loadAll("MeasureUnit")) {
            if (name.equalsIgnoreCase(measureUnit.getProperty("name").getStringValue())) {
                return measureUnit;
            }
        }
        throw Exceptions.illegalState("Measure unit %s not found", name);
    }
}
