/*
 * Moves the names of the official persons of a legal person (JurPerson) from the old flat string
 * properties, one per position, into the officialEmployees map keyed by OfficialEmployeeRole,
 * whose values hold the name and an empty signature (facsimile) image. A flat property that is
 * absent, null or blank gives no map entry; the flat properties are removed afterwards. A JurPerson
 * that already has the map is left alone. The same conversion serves the replication adapter
 * that upgrades JurPerson data coming from older servers.
 */
package resto.db.upgrade.script.v1_5;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.OfficialEmployeeRole;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class FaximileJurPersonUpgrade extends UpgradeScript {

    private static final String OFFICIAL_EMPLOYEES = "officialEmployees";

    /** Old flat property name -> name of the OfficialEmployeeRole it holds the person of. */
    private static final Map<String, String> PROPERTIES_TO_ENUM_ASSOCIATIONS;

    static {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("leaderName", OfficialEmployeeRole.LEADER.name());
        map.put("accountantName", OfficialEmployeeRole.ACCOUNTANT.name());
        map.put("technologistName", OfficialEmployeeRole.TECHNOLOGIST.name());
        map.put("worksManagerName", OfficialEmployeeRole.WORKS_MANAGER.name());
        PROPERTIES_TO_ENUM_ASSOCIATIONS = Collections.unmodifiableMap(map);
    }

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        for (XMLEntity jurPerson : dao.loadAll("JurPerson")) {
            if (upgradeJurPerson(jurPerson)) {
                dao.update(jurPerson);
            }
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "FaximileJurPersonUpgrade";
    }

    /** Old flat property name -> OfficialEmployeeRole name, in role order. */
    @NotNull
    public static Map<String, String> getPropertiesToEnumAssociations() {
        return PROPERTIES_TO_ENUM_ASSOCIATIONS;
    }

    /**
     * Converts one JurPerson value in place.
     *
     * @return true if the value was changed
     */
    public static boolean upgradeJurPerson(@NotNull XMLValue jurPerson) {
        XMLValue existing = jurPerson.tryGetProperty(OFFICIAL_EMPLOYEES);
        if (existing != null && !existing.isNull()) {
            boolean removed = false;
            for (String propertyName : PROPERTIES_TO_ENUM_ASSOCIATIONS.keySet()) {
                removed |= jurPerson.tryDeleteProperty(propertyName);
            }
            return removed;
        }

        Map<XMLValue, XMLValue> officialEmployees = new LinkedHashMap<>();
        for (Map.Entry<String, String> association : PROPERTIES_TO_ENUM_ASSOCIATIONS.entrySet()) {
            XMLValue property = jurPerson.tryGetProperty(association.getKey());
            if (property == null) {
                continue;
            }
            if (!property.isNull()) {
                String name = property.getText();
                if (name != null && !name.trim().isEmpty()) {
                    XMLValue key = XMLValue.newStringValue(XMLValue.MAP_KEY_TAG, association.getValue());
                    XMLValue employee = XMLValue.newEmptyValue(XMLValue.MAP_VALUE_TAG);
                    employee.createProperty("name").setStringValue(name);
                    employee.createProperty("signatureImage").makeNull();
                    officialEmployees.put(key, employee);
                }
            }
            property.deleteFromParent();
        }

        XMLValue map = existing != null ? existing : jurPerson.createProperty(OFFICIAL_EMPLOYEES);
        map.setMapValue(officialEmployees);
        return true;
    }
}
