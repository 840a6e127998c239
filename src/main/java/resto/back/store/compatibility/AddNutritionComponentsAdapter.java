/*
 * Converts Product nutrition values between separate fatAmount, fiberAmount and carbohydrateAmount
 * properties and a nutritionComponents map keyed by predefined nutrition-component Guids. Both
 * directions walk the nutritionValues collection and rewrite each entry in place. fromFieldToMap
 * is the shared step that moves one decimal property into the map, and the ProductCookingExpenses
 * adapter reuses it for its own fields.
 */
package resto.back.store.compatibility;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.DecimalUtils;

/**
 * Адаптер для обработки данных о КБЖУ, которые выдает Product
 */
public class AddNutritionComponentsAdapter implements ModelChangeAdapter {

    private static final Set<String> CLASSES = Collections.singleton("Product");

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        XMLValue nutritionValuesProperty = entity.tryGetProperty("nutritionValues");
        // A missing, null or empty collection leaves the entity unchanged and returns false.
        if (nutritionValuesProperty == null || nutritionValuesProperty.isNull())
            return false;
        List<XMLValue> valuesList = nutritionValuesProperty.getCollectionValue();
        if (valuesList.isEmpty())
            return false;
        valuesList.forEach(entry -> {
            // Only entries that carry all three old properties are converted; other entries are
            // left alone, yet the method still returns true.
            if (entry.hasProperty("fatAmount") &&
                    entry.hasProperty("fiberAmount") &&
                    entry.hasProperty("carbohydrateAmount")) {
                // LinkedHashMap keeps the written map in the order fat, fiber, carbohydrate.
                Map<XMLValue, XMLValue> components = new LinkedHashMap<>();
                fromFieldToMap(entry, "fatAmount", PredefinedGuids.NUTRITION_COMPONENT_FAT, components);
                // fiberAmount is stored under NUTRITION_COMPONENT_PROTEIN, and downgrade reads
                // that same key back into fiberAmount, so the pair round-trips.
                fromFieldToMap(entry, "fiberAmount", PredefinedGuids.NUTRITION_COMPONENT_PROTEIN, components);
                fromFieldToMap(entry, "carbohydrateAmount", PredefinedGuids.NUTRITION_COMPONENT_CARBOHYDRATE, components);
                XMLValue nutritionComponents = entry.createProperty("nutritionComponents");
                nutritionComponents.setMapValue(components);
            }
        });
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue nutritionValuesProperty = entity.tryGetProperty("nutritionValues");
        if (nutritionValuesProperty == null || nutritionValuesProperty.isNull())
            return false;
        List<XMLValue> valuesList = nutritionValuesProperty.getCollectionValue();
        if (valuesList.isEmpty())
            return false;
        valuesList.forEach(entry -> {
            // There is no presence check here, so every entry is expected to hold
            // nutritionComponents by this point.
            Map<XMLValue, XMLValue> nutritionComponents = entry.getProperty("nutritionComponents").getMapValue();
            // Keys become Guids and values are passed through guardNulls. If two keys carry the
            // same Guid, Collectors.toMap throws IllegalStateException.
            Map<Guid, BigDecimal> mapped = nutritionComponents.entrySet().stream()
                    .collect(Collectors.toMap(
                            e -> (e.getKey().getGuidValue()),
                            e -> (DecimalUtils.guardNulls(e.getValue().getBigDecimalValue()))));
            // A component missing from the map makes mapped.get return null, which is passed to
            // the setter. Components other than these three are dropped together with
            // nutritionComponents.
            entry.createProperty("fiberAmount").setBigDecimalValue(mapped.get(PredefinedGuids.NUTRITION_COMPONENT_PROTEIN.getId()));
            entry.createProperty("fatAmount").setBigDecimalValue(mapped.get(PredefinedGuids.NUTRITION_COMPONENT_FAT.getId()));
            entry.createProperty("carbohydrateAmount").setBigDecimalValue(mapped.get(PredefinedGuids.NUTRITION_COMPONENT_CARBOHYDRATE.getId()));
            entry.deleteProperty("nutritionComponents");
        });
        return true;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "AddNutritionComponentsAdapter";
    }

    /**
     * Moves one named decimal property into components and deletes it from nutritionValue. The new
     * entry has a key "k" holding the Guid of mapKeyGuid and a value "v" holding the decimal after
     * DecimalUtils.guardNulls. For example, fatAmount 2.5 with NUTRITION_COMPONENT_FAT adds the
     * FAT Guid mapped to 2.5. The caller must first make sure the property exists, as both
     * adapters do.
     */
    static void fromFieldToMap(XMLValue nutritionValue, String componentName, PredefinedGuids mapKeyGuid, Map<XMLValue, XMLValue> components) {
        final XMLValue component = nutritionValue.getProperty(componentName);
        nutritionValue.deleteProperty(componentName);

        final XMLValue key = XMLValue.newEmptyValue("k");
        key.setGuidValue(mapKeyGuid.getId());

        final XMLValue value = XMLValue.newEmptyValue("v");
        value.setBigDecimalValue(DecimalUtils.guardNulls(component.getBigDecimalValue()));

        components.put(key, value);
    }
}
