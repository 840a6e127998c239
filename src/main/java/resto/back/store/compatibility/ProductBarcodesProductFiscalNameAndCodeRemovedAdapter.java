/*
 * Model change adapter for serialized Product values. Upgrade walks every entry of the barcodes
 * map and deletes productFiscalName and productFiscalCode wherever they are present, then reports
 * whether anything was removed. Downgrade never changes the value, so removed properties are not
 * restored.
 */
package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Удаляет из barcodes фискальные имя и код товара при апгрейде.
 */
public class ProductBarcodesProductFiscalNameAndCodeRemovedAdapter implements ModelChangeAdapter {

    /**
     * Upgradeable and downgradeable sets both hold only "Product"; this one is a shared constant,
     * while the other is built on each call.
     */
    private static final Set<String> upgradeable = Collections.singleton("Product");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Product");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return upgradeable;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue value) {
        // Stays false when there is no barcodes property or no barcode carries either field. For
        // example, a product with two barcodes where only one holds productFiscalCode returns true
        // after a single deletion.
        boolean result = false;

        if (value.containsProperty("barcodes")) {
            Map<XMLValue, XMLValue> barcodes = value.getProperty("barcodes").getMapValue();

            for (XMLValue barcodeValue : barcodes.values()) {
                if (barcodeValue.containsProperty("productFiscalName")) {
                    barcodeValue.deleteProperty("productFiscalName");
                    result = true;
                }

                if (barcodeValue.containsProperty("productFiscalCode")) {
                    barcodeValue.deleteProperty("productFiscalCode");
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue value) {
        // Always reports no change, whatever the value holds.
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "ProductBarcodesProductFiscalNameAndCodeRemovedAdapter";
    }

}
