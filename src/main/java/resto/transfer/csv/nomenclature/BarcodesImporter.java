/*
 * Imports barcodes onto existing products: each row is keyed by the product's article number and
 * applied to a product that already exists, since unknown keys are rejected rather than created.
 * The base importer drives the rows, with this class passed as the assistant to the format fields.
 * The first time a product is reached, its modifier list is cleared. After all rows are applied,
 * every product's barcodes are checked for uniqueness. Clearing, when requested, strips barcodes
 * from all non-deleted products.
 */
package resto.transfer.csv.nomenclature;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.BarcodeContainer;
import resto.back.store.Product;
import resto.back.store.ProductTreeEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.transfer.csv.AbstractImporter;
import resto.transfer.csv.DataSource;
import resto.transfer.csv.Field;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

public class BarcodesImporter extends AbstractImporter<Product, String, BarcodesImporter> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Products already reached by this instance; it is never emptied, so clearing happens at most
     * once per product for the importer's lifetime.
     */
    private final Set<ProductTreeEntity> updatedProducts = Sets.newHashSet();
    /**
     * Working state shared across calls on this instance, read and written only through the
     * protected accessors below.
     */
    private BarcodeContainer currentBarcodeContainer;

    public BarcodesImporter() {
        this(RestoServiceLocator.get(EntityManager.class));
    }

    protected BarcodesImporter(@NotNull EntityManager entityManager) {
        super(
                Product.class,
                ImmutableList.copyOf(BarcodesFormat.values()),
                ProductTreeEntity.FUNCTION_NUM,
                LocalizationUtil.getMessage(RestoServerResources.BarcodesNomenclature),
                LocalizationUtil.getMessage(RestoServerResources.ImportBarcodeToDishes),
                "barcodes",
                entityManager);
    }

    @Override
    @NotNull
    public Collection<Product> importData(DataSource dataSource, Map<String, Object> choiceMap) {
        // The uniqueness check runs only after the base import has applied every row, so it sees
        // the combined state of old and new barcodes.
        Collection<Product> result = super.importData(dataSource, choiceMap);
        validateBarcodes();
        return result;
    }

    @Override
    @NotNull
    protected Product getOrCreateEntity(Map<Field, String> fieldValues) {
        Product entity = super.getOrCreateEntity(fieldValues);
        assert entity != null;
        // The add only succeeds on a product's first row, so its modifiers are cleared once, and
        // later rows for the same product do not wipe what earlier rows set.
        if (updatedProducts.add(entity)) {
            entity.clearModifiers();
        }
        return entity;
    }

    @Override
    protected String getKey(Map<Field, String> fieldValues) {
        // A row without a product column yields a null key.
        return fieldValues.get(BarcodesFormat.PRODUCT);
    }

    @Override
    protected Product createNewEntity(String key, Map<Field, String> fieldValues) {
        // The import never creates a product; a key that matches no existing product aborts with a
        // message naming that key.
        throw Exceptions.illegalArgument(
                LocalizationUtil.getMessage(RestoServerErrors.ElementWasNotFoundWithPartNumberNomenclature),
                new Object[]{key}
        );
    }

    @NotNull
    @Override
    protected Iterable<Product> getExistingEntities() {
        return getEntityManager().getAllNotDeletedCopy(Product.class);
    }

    @Override
    protected BarcodesImporter getAssistant() {
        return this;
    }

    @Override
    public boolean isClearSupported() {
        return true;
    }


    @Override
    public void clearExisting() {
        // The same non-deleted set the import matches against, so deleted products keep their
        // barcodes.
        Iterable<Product> products = getExistingEntities();
        int count = 0;
        for (Product product : products) {
            if (product.getBarcodes() != null) {
                // Each change is bracketed by updating and update, and only products that actually
                // had barcodes are touched and counted.
                product.updating();
                product.setBarcodes(null);
                product.update();
                count++;
            }
        }
        LOG.info(String.format("Cleared barcodes for %d nomenclature elements.", count));
    }

    protected BarcodeContainer getCurrentBarcodeContainer() {
        return currentBarcodeContainer;
    }

    protected void setCurrentBarcodeContainer(BarcodeContainer currentBarcodeContainer) {
        this.currentBarcodeContainer = currentBarcodeContainer;
    }

    private void validateBarcodes() {
        final StringWriter conflictWriter = new StringWriter();
        try (PrintWriter printWriter = new PrintWriter(conflictWriter)) {
            Map<String, Product> barcodeToProduct = Maps.newHashMap();

            // Scans every product that getAll returns, not just the non-deleted copies used for
            // matching.
            for (Product product : getEntityManager().getAll(Product.class)) {
                if (product.getBarcodes() != null) {
                    for (String barcode : product.getBarcodes().keySet()) {
                        // A put that returns an earlier product means the barcode is already
                        // taken; if A, B and C all share one barcode, two conflicts are written,
                        // (A, B) then (B, C).
                        Product existed = barcodeToProduct.put(barcode, product);
                        if (existed != null) {
                            printWriter.printf(
                                    LocalizationUtil.getMessage(RestoServerResources.BarcodeCorrespondenceTwoElements),
                                    barcode, existed, product
                            );
                        }
                    }
                }
            }

            String message = conflictWriter.toString();
            // All conflicts are gathered into one message before throwing, so a single failure
            // lists every clash and the import result is not returned.
            if (!message.isEmpty()) {
                throw Exceptions.illegalState(message);
            }
        }
    }
}
