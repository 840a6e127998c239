/*
 * Downgrades Group records by collapsing each fiscal group override back from a collection of
 * GUIDs to a single GUID; upgrading hands the same record to the v3_0 upgrade script's
 * convertToList. Both directions edit the XMLValue tree in place and return false.
 */
package resto.config.compatibility;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.v3_0.UpgradePointOfSalesFromSingleToCollection;
import resto.replication.conversion.ModelChangeAdapter;

public class PointOfSalesFromSingleToCollectionAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Group");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Group");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "PointOfSalesFromSingleToCollectionAdapter";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue group) {
        UpgradePointOfSalesFromSingleToCollection.convertToList(group);
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue group) {
        convertFromList(group);
        return false;
    }

    // Replaces each override collection with its first element, or clears it when there is none.
    public static void convertFromList(XMLValue group) {
        // A missing or null override property means there is nothing to collapse, so the record is
        // left untouched.
        XMLValue fiscalGroupOverrideXMLValue = group.tryGetProperty("fiscalGroupOverride");
        if(fiscalGroupOverrideXMLValue == null || fiscalGroupOverrideXMLValue.isNull()) {
            return;
        }
        Map<XMLValue, XMLValue> fiscalGroupOverride = fiscalGroupOverrideXMLValue.getMapValue();
        // Only the values are rewritten; the map keys stay as they are.
        for (Map.Entry<XMLValue, XMLValue> e : fiscalGroupOverride.entrySet()) {
            if(e.getValue() == null || e.getValue().isNull()) {
                continue;
            }
            List<XMLValue> oldList = e.getValue().getCollectionValue();
            // For example, a collection [g1, g2] becomes the single GUID g1, while an empty
            // collection, or one whose first element is null, becomes cleared.
            if(oldList == null || oldList.isEmpty() || oldList.get(0) == null || oldList.get(0).isNull()) {
                e.getValue().clearValue();
            } else {
                e.getValue().setGuidValue(oldList.get(0).getGuidValue());
            }
        }
    }
}
