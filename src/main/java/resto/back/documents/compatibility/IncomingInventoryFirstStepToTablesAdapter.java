/*
 * Converts serialized IncomingInventory data between two layouts in both directions. In the nested
 * layout, items and disassembled products sit under a "firstStep" property. In the flat layout,
 * they are the top-level properties "itemsFirstStep" and "disassembledProducts". Upgrade moves the
 * data up a level and gives each item an "inventory" reference holding the owning inventory's id.
 * Downgrade reverses this and removes that reference. Both methods always report success.
 */
package resto.back.documents.compatibility;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class IncomingInventoryFirstStepToTablesAdapter implements ModelChangeAdapter
{
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("IncomingInventory");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("IncomingInventory");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue inventory) {

        Guid inventoryId = inventory.getId();
        // The target properties are created before the old data is read. They therefore exist,
        // empty, even when "firstStep" is absent.
        XMLValue newItemsFirstStep = inventory.createProperty("itemsFirstStep");
        XMLValue newDisassembledProducts = inventory.createProperty("disassembledProducts");
        XMLValue oldFirstStep = inventory.tryGetProperty("firstStep");
        if (oldFirstStep != null) {
            XMLValue oldItems = oldFirstStep.tryGetProperty("items");
            if (oldItems != null) {
                List<XMLValue> oldItemsList = oldItems.getCollectionValue();
                for (XMLValue item : oldItemsList) {
                    // Each moved item receives the owning inventory's id in its "inventory"
                    // property. The item list is then reused as-is, so the same value objects are
                    // moved and not rebuilt.
                    XMLValue itemInventory = item.getProperty("inventory");
                    itemInventory.setGuidValue(inventoryId);
                }
                newItemsFirstStep.setCollectionValue(oldItemsList);
            }

            XMLValue oldDisassembledProducts = oldFirstStep.tryGetProperty("disassembledProducts");
            if (oldDisassembledProducts != null) {
                // The disassembled products map is moved unchanged; only the items get the
                // inventory reference.
                Map<XMLValue, XMLValue> mapValue = oldDisassembledProducts.getMapValue();
                newDisassembledProducts.setMapValue(mapValue);
            }
            // "firstStep" is removed only when it was present. Inventories without it just gain
            // the empty new properties.
            inventory.deleteProperty("firstStep");
        }
        // The method returns true on every path, including when there was nothing to migrate.
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue inventory) {

        // "firstStep" and its two children are built first, then filled from the flat properties.
        // Unlike upgrade, downgrade reads those properties with getProperty and does no null
        // checks.
        XMLValue oldFirstStep = inventory.createProperty("firstStep");
        XMLValue oldItemsFirstStep = oldFirstStep.createProperty("items");
        XMLValue oldDisassembledProducts = oldFirstStep.createProperty("disassembledProducts");

        XMLValue newItemsFirstStep = inventory.getProperty("itemsFirstStep");
        List<XMLValue> items = newItemsFirstStep.getCollectionValue();
        for (XMLValue item : items) {
            // The back-reference added by upgrade is dropped, because the nested layout has no
            // "inventory" property on items.
            item.deleteProperty("inventory");
        }
        oldItemsFirstStep.setCollectionValue(items);
        inventory.deleteProperty("itemsFirstStep");

        XMLValue newDisassembledProducts = inventory.getProperty("disassembledProducts");
        oldDisassembledProducts.setMapValue(newDisassembledProducts.getMapValue());
        // After downgrade, only "firstStep" holds the data; both flat properties are deleted.
        inventory.deleteProperty("disassembledProducts");

        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "IncomingInventoryFirstStepToTablesAdapter";
    }
}
