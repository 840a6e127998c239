/*
 * Converts JurPerson between the model with an officialEmployees map keyed by role and the older
 * flat per-role name properties. Upgrade delegates entirely to
 * FaximileJurPersonUpgrade.upgradeJurPerson. Downgrade rebuilds the flat properties from the map
 * and then deletes the map.
 */
package resto.chain.corporation.compatibility;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.v1_5.FaximileJurPersonUpgrade;
import resto.replication.conversion.ModelChangeAdapter;

public class FaximileOfficialEmployeesAdapter implements ModelChangeAdapter {
    private static final Set<String> SUPPORTED_CLASSES = Collections.singleton("JurPerson");

    static final String CHANGE_ID = "FaximileOfficialEmployeesAdapter";

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return SUPPORTED_CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return SUPPORTED_CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue jurPerson) {
        FaximileJurPersonUpgrade.upgradeJurPerson(jurPerson);

        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue jurPerson) {
        Map<XMLValue, XMLValue> officialEmployees = jurPerson.getProperty("officialEmployees").getMapValue();
        Map<String, String> officialEmployeeNames = Maps.newHashMap();

        // Collects role text mapped to employee name, skipping null employees and employees
        // without a name. If two keys have the same text, the later one wins in the HashMap.
        for (Map.Entry<XMLValue, XMLValue> officialEmployeeEntry : officialEmployees.entrySet()) {
            final XMLValue officialEmployee = officialEmployeeEntry.getValue();

            if (!officialEmployee.isNull() && !officialEmployee.isPropertyNull("name")) {
                String name = officialEmployee.getProperty("name").getText();
                String role = officialEmployeeEntry.getKey().getText();

                officialEmployeeNames.put(role, name);
            }
        }

        // Every property named in FaximileJurPersonUpgrade's associations is created if absent and
        // cleared, then set to the name for its associated role or made null. For example, a
        // property whose role maps to an employee named N gets N, while a role with no named
        // employee leaves the property null.
        for (Map.Entry<String, String> propertyToEnumEntry : FaximileJurPersonUpgrade.getPropertiesToEnumAssociations().entrySet()) {
            XMLValue value = jurPerson.getOrCreateProperty(propertyToEnumEntry.getKey());
            value.clearValue();

            String name = officialEmployeeNames.get(propertyToEnumEntry.getValue());
            if (name != null) {
                value.setStringValue(name);
            } else {
                value.makeNull();
            }
        }

        // Deleted last, after all names have been read out of it.
        jurPerson.getProperty("officialEmployees").deleteFromParent();

        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

}
