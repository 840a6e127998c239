/*
 * Converts stored Product XML between two shapes of nutrition data: four flat amount properties on
 * the product itself, or a nutritionValues collection of items that each carry the four amounts
 * plus departments and productSize. Upgrade moves the flat amounts into a single item and leaves
 * nothing flat behind. Downgrade picks one item from the collection, copies its amounts back onto
 * the product and then drops the collection. Both directions read amounts through the shared
 * helper, which turns a missing or null property into zero and deletes the property it read.
 */
package resto.back.store.compatibility;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class ProductNutritionValueAdapter implements ModelChangeAdapter {
    /**
     * One set serves both directions, so the adapter takes part in upgrade and downgrade only for
     * the Product class.
     */
    private static final Set<String> CLASSES = Sets.newHashSet("Product");

    @Override
    public @NotNull Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @Override
    public @NotNull Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull final XMLValue product) {
        // Each read also removes the flat property, so after upgrade the amounts exist only inside
        // nutritionValues; a missing or null amount becomes zero.
        BigDecimal energyAmount = getNutritionValueAndDeleteProperty(product, "energyAmount");
        BigDecimal fiberAmount = getNutritionValueAndDeleteProperty(product, "fiberAmount");
        BigDecimal fatAmount = getNutritionValueAndDeleteProperty(product, "fatAmount");
        BigDecimal carbohydrateAmount = getNutritionValueAndDeleteProperty(product, "carbohydrateAmount");

        final List<XMLValue> nutritionValues = new ArrayList<>();

        // The one item gets explicitly null departments and productSize, which is exactly what
        // downgrade looks for when it picks the main value.
        XMLValue nutritionValue = XMLValue.newEmptyValue("i");
        nutritionValue.createProperty("departments").makeNull();
        nutritionValue.createProperty("productSize").makeNull();
        nutritionValue.createProperty("energyAmount").setBigDecimalValue(energyAmount);
        nutritionValue.createProperty("fiberAmount").setBigDecimalValue(fiberAmount);
        nutritionValue.createProperty("fatAmount").setBigDecimalValue(fatAmount);
        nutritionValue.createProperty("carbohydrateAmount").setBigDecimalValue(carbohydrateAmount);

        nutritionValues.add(nutritionValue);

        product.getOrCreateProperty("nutritionValues").setCollectionValue(nutritionValues);

        // Upgrade always reports true, even when the product had none of the four properties and
        // the item holds four zeros.
        return true;
    }

    @Override
    public boolean downgrade(@NotNull final XMLValue product) {
        final XMLValue nutritionValuesProperty = product.tryGetProperty("nutritionValues");
        // A product with no nutritionValues property, or a null one, is left untouched, and
        // downgrade still returns true.
        if (nutritionValuesProperty != null && !nutritionValuesProperty.isNull()) {
            final List<XMLValue> valuesList = nutritionValuesProperty.getCollectionValue();
            XMLValue nutritionValueXml = null;

            // A lone item is used whatever its departments or productSize hold.
            if (valuesList.size() == 1) {
                nutritionValueXml = valuesList.get(0);
            } else {

                XMLValue mainValue = null;
                XMLValue departmentValue = null;

                // Only items without a productSize can be chosen; among them one with departments
                // becomes departmentValue, one without becomes mainValue, and a later match of the
                // same kind overwrites an earlier one.
                for (XMLValue xmlValue : valuesList) {
                    XMLValue departments = xmlValue.tryGetProperty("departments");
                    XMLValue productSize = xmlValue.tryGetProperty("productSize");

                    if (productSize == null || productSize.isNull()) {
                        if (departments != null && !departments.isNull()) {
                            departmentValue = xmlValue;
                        } else {
                            mainValue = xmlValue;
                        }
                    }
                }

                // Distinct ids are gathered from every item, including items that have a
                // productSize, and duplicates collapse in the set.
                Collection<Guid> departmentIds = new HashSet<>();
                for (XMLValue xmlValue : valuesList) {
                    XMLValue departments = xmlValue.tryGetProperty("departments");
                    if (departments != null && !departments.isNull()) {
                        List<XMLValue> departmentsList = departments.getCollectionValue();
                        for (XMLValue department : departmentsList) {
                            Guid departmentId = department.getGuidValue();
                            departmentIds.add(departmentId);
                        }
                    }
                }

                // The department item wins only when exactly one distinct id exists; e.g. main
                // plus an item for D1 gives D1's amounts, while main plus D1 plus D2 gives two ids
                // and falls back to main.
                if (departmentIds.size() == 1) {
                    if (departmentValue != null) {
                        nutritionValueXml = departmentValue;
                    } else if (mainValue != null) {
                        nutritionValueXml = mainValue;
                    }
                } else if (mainValue != null) {
                    nutritionValueXml = mainValue;
                }
            }

            // No usable item remains, for example with an empty list or only sized items, so all
            // four flat amounts are written as zero.
            if (nutritionValueXml == null) {
                product.createProperty("energyAmount").setBigDecimalValue(BigDecimal.ZERO);
                product.createProperty("fiberAmount").setBigDecimalValue(BigDecimal.ZERO);
                product.createProperty("fatAmount").setBigDecimalValue(BigDecimal.ZERO);
                product.createProperty("carbohydrateAmount").setBigDecimalValue(BigDecimal.ZERO);
            } else {
                // The helper also deletes the amount from the chosen item, which goes away with
                // the collection afterwards anyway.
                BigDecimal energyAmount = getNutritionValueAndDeleteProperty(nutritionValueXml, "energyAmount");
                product.createProperty("energyAmount").setBigDecimalValue(energyAmount);

                BigDecimal fiberAmount = getNutritionValueAndDeleteProperty(nutritionValueXml, "fiberAmount");
                product.createProperty("fiberAmount").setBigDecimalValue(fiberAmount);

                BigDecimal fatAmount = getNutritionValueAndDeleteProperty(nutritionValueXml, "fatAmount");
                product.createProperty("fatAmount").setBigDecimalValue(fatAmount);

                BigDecimal carbohydrateAmount = getNutritionValueAndDeleteProperty(nutritionValueXml, "carbohydrateAmount");
                product.createProperty("carbohydrateAmount").setBigDecimalValue(carbohydrateAmount);
            }

            // The collection is removed only after its chosen item has been read.
            product.tryDeleteProperty("nutritionValues");
        }

        return true;
    }

    @Nullable
    private BigDecimal getNutritionValueAndDeleteProperty(XMLValue product, String fieldInfo) {
        XMLValue energyProp = product.tryGetProperty(fieldInfo);
        BigDecimal fatAmount = energyProp == null || energyProp.isNull() ? BigDecimal.ZERO : energyProp.getBigDecimalValue();

        product.tryDeleteProperty(fieldInfo);
        return fatAmount;
    }

    @Override
    public @NotNull String getChangeId() {
        return ProductNutritionValueAdapter.class.getSimpleName();
    }
}
