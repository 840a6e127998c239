/*
 * Lists the CSV columns of the barcode import and says how each column value changes a product.
 * Within a row, PRODUCT opens the product for update. BARCODE finds or creates the barcode
 * container and stores it on the importer as the current one. MU and OPERATION then act on that
 * stored container. Because of this shared importer state, MU and OPERATION assume BARCODE has
 * already run for the same row.
 */
package resto.transfer.csv.nomenclature;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.back.store.BarcodeContainer;
import resto.back.store.Container;
import resto.back.store.Product;
import resto.db.Guid;
import resto.transfer.csv.Field;
import resto.transfer.csv.FieldImporter;
import resto.utils.log4j.RestoLogger;

public enum BarcodesFormat implements FieldImporter<Product, BarcodesImporter> {
    PRODUCT("Артикул элемента номенклатуры", true) {
        @Override
        public void updateObject(@NotNull Product product,
                                 String str,
                                 BarcodesImporter importer,
                                 Map<Field, String> context) {
            // Only calls updating(); the later columns each finish with update().
            product.updating();
        }
    },
    BARCODE("Штрихкод", true) {
        @Override
        public void updateObject(@NotNull Product product,
                                 String str,
                                 BarcodesImporter importer,
                                 Map<Field, String> context) {
            // A product with no barcode map gets a new HashMap attached before the lookup, so the
            // later columns can rely on the map existing.
            Map<String, BarcodeContainer> barcodes = product.getBarcodes();
            if (barcodes == null) {
                barcodes = new HashMap<>();
                product.setBarcodes(barcodes);
            }
            BarcodeContainer newContainer = barcodes.get(str);
            if (newContainer == null) {
                newContainer = new BarcodeContainer(str, null);
                barcodes.put(str, newContainer);
            }
            // Hands the found or newly created container to the importer, so the MU and OPERATION
            // columns of this row work on the same barcode.
            importer.setCurrentBarcodeContainer(newContainer);
            product.update();
        }
    },
    MU("Фасовка. Если отсутствует - будет создана (с коэффициентом 1). Для привязки к базовой единице измерения - оставить пустым.") {
        @Override
        public void updateObject(@NotNull Product product,
                                 String str,
                                 BarcodesImporter importer,
                                 Map<Field, String> context) {
            BarcodeContainer newContainer = importer.getCurrentBarcodeContainer();
            Container container;
            // A blank value, or one matching the main unit's system name or name ignoring case,
            // leaves the container null and binds the barcode to the base unit.
            if (!StringUtils.hasText(str) || product.getMainUnit().getSystemName().equalsIgnoreCase(str) || product.getMainUnit().getName().equalsIgnoreCase(str)) {
                container = null;
            } else {
                List<Container> containersByName = product.getContainersByNameSorted(str);
                if (containersByName.isEmpty()) {
                    // With no container of that name, a new one is added. Its number comes from
                    // nextContainerNum() and its name is the column text.
                    container = new Container(Guid.next(), String.format("%s", product.nextContainerNum()), str, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ONE);
                    product.addContainer(container);
                } else if (containersByName.size() > 1) {
                    // With several containers of the same name, the first of the sorted list is
                    // used and a warning lists them all.
                    container = containersByName.iterator().next();
                    LOG.warn.format("Using first container with same name for product %s: %s", product, containersByName);
                } else {
                    container = containersByName.iterator().next();
                }
            }
            newContainer.setContainer(container);
            product.update();
        }
    },
    OPERATION("Действие (R - удалить штрихкод)") {
        @Override
        public void updateObject(@NotNull Product product,
                                 String str,
                                 BarcodesImporter importer,
                                 Map<Field, String> context) {
            // Only "R", in any case, removes the current barcode from the product's map. Any other
            // value, including blank, leaves the barcode in place.
            if ("R".equalsIgnoreCase(str)) {
                BarcodeContainer currentBarcodeContainer = importer.getCurrentBarcodeContainer();
                product.getBarcodes().remove(currentBarcodeContainer.getBarcode());
                product.update();
            }
        }
    };

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Reported through isRequired(). It is true only for PRODUCT and BARCODE, which use the
     * two-argument constructor.
     */
    private final boolean required;

    BarcodesFormat(String displayName) {
        this(displayName, false);
    }

    BarcodesFormat(String displayName, boolean required) {
        this.required = required;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public String getChoiceCategory() {
        return null;
    }
}
