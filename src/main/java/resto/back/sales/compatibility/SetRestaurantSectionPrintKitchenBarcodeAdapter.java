/*
 * Converts RestaurantSection entities between the boolean printKitchenChequeBarcode property and
 * the string printKitchenBarcodeType property. upgrade and downgrade mirror each other. Each
 * returns false and changes nothing when the target property already exists or the source property
 * is absent. Otherwise it writes the target, deletes the source and returns true.
 */
package resto.back.sales.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class SetRestaurantSectionPrintKitchenBarcodeAdapter implements ModelChangeAdapter {

    /**
     * Both getters return this set, so the same single class is upgraded and downgraded.
     */
    private static final Set<String> CLASS = Sets.newHashSet("RestaurantSection");

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return CLASS;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return CLASS;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // If the new property is already there, the entity counts as upgraded and is left
        // untouched.
        if (entity.hasProperty("printKitchenBarcodeType"))
            return false;
        if (entity.hasProperty("printKitchenChequeBarcode")) {
            final boolean printBarcode = entity.getProperty("printKitchenChequeBarcode").getBooleanValue();
            // true becomes PER_DISH and false becomes NEVER.
            entity.createProperty("printKitchenBarcodeType").setStringValue(printBarcode ? "PER_DISH" : "NEVER");
            entity.deleteProperty("printKitchenChequeBarcode");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        if (entity.hasProperty("printKitchenChequeBarcode"))
            return false;
        if (entity.hasProperty("printKitchenBarcodeType")) {
            final String printType = entity.getProperty("printKitchenBarcodeType").getStringValue();
            // Any type other than NEVER, such as PER_DISH, maps back to true, and a null string
            // maps to false, so finer distinctions between types are lost on the way down.
            entity.createProperty("printKitchenChequeBarcode").setBooleanValue(printType != null && !printType.equals("NEVER"));
            entity.deleteProperty("printKitchenBarcodeType");
            return true;
        } else {
            return false;
        }
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "SetRestaurantSectionPrintKitchenBarcodeAdapter";
    }
}
