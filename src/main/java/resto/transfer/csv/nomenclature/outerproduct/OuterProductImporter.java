/*
 * Imports outer products, with type ProductType.OUTER, from a CSV file whose columns
 * OuterProductFormat defines, building on the generic AbstractImporter. It gives each row a fresh
 * Guid key and creates a Product from the row's name and code, measured in the system kilogram
 * unit. It reports no existing products and serves as its own assistant for the column handlers.
 */
package resto.transfer.csv.nomenclature.outerproduct;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.MeasureUnit;
import resto.back.store.MeasureUnitHelper;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.back.store.SystemMeasureUnit;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.transfer.csv.AbstractImporter;
import resto.transfer.csv.Field;

public class OuterProductImporter extends AbstractImporter<Product, Guid, OuterProductImporter> {

    /**
     * System kilogram unit, resolved once in the constructor and used as the main unit of every
     * product this importer creates.
     */
    private final MeasureUnit kg;

    /**
     * Takes the EntityManager from RestoServiceLocator, so the locator must be able to supply one
     * before this constructor runs.
     */
    public OuterProductImporter() {
        this(RestoServiceLocator.get(EntityManager.class));
    }

    public OuterProductImporter(@NotNull final EntityManager entityManager) {
        super(
                Product.class,
                Arrays.asList(OuterProductFormat.values()),
                null,
                LocalizationUtil.getMessage(RestoServerResources.ReferenceOuterProduct),
                LocalizationUtil.getMessage(RestoServerResources.LoadOuterProduct),
                "supplierProducts",
                entityManager
        );

        // Resolved once here rather than once for each imported row.
        this.kg = MeasureUnitHelper.getSystemMeasureUnitStrict(SystemMeasureUnit.KG);
    }

    @Override
    protected Guid getKey(Map<Field, String> fieldValues) {
        // Ignores the row and returns a new Guid on every call, so two rows never share a key even
        // when their codes are equal.
        return Guid.next();
    }

    @Override
    @Nullable
    protected Product createNewEntity(Guid key, Map<Field, String> fieldValues) {
        // Name and code are read from the row map by their format constants, and the main unit is
        // always kilograms.
        final Product newOuterProduct = new Product(
                key,
                ProductType.OUTER,
                fieldValues.get(OuterProductFormat.NAME),
                kg,
                fieldValues.get(OuterProductFormat.CODE)
        );
        return newOuterProduct;
    }

    @Nullable
    @Override
    protected Iterable<Product> getExistingEntities() {
        // An empty list, so the importer has no stored products to compare incoming rows against.
        return Collections.emptyList();
    }

    @Override
    protected OuterProductImporter getAssistant() {
        // Column handlers receive this importer as their assistant, although the
        // OuterProductFormat handlers do not use it.
        return this;
    }
}
