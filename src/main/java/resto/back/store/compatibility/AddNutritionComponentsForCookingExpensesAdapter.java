/*
 * Performs the Product nutrition conversion for ProductCookingExpenses, where fat, fiber and
 * carbohydrate sit directly on the entity rather than in a nested collection. upgrade folds the
 * three properties into a nutritionComponents map using
 * AddNutritionComponentsAdapter.fromFieldToMap. downgrade splits that map back into the three
 * properties and removes it.
 */
package resto.back.store.compatibility;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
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
 * Адаптер для обработки данных о КБЖУ для ProductCookingExpenses
 */
public class AddNutritionComponentsForCookingExpensesAdapter implements ModelChangeAdapter {

    private static final Set<String> CLASSES = Collections.singleton("ProductCookingExpenses");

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
        // All three properties must be present because fromFieldToMap reads each one with
        // getProperty; an entity with only some of them is left unchanged with false.
        if (!entity.hasProperty("fat") ||
            !entity.hasProperty("fiber") ||
            !entity.hasProperty("carbohydrate")) {
            return false;
        }
        // LinkedHashMap keeps the insertion order fat, fiber, carbohydrate.
        Map<XMLValue, XMLValue> components = new LinkedHashMap<>();
        AddNutritionComponentsAdapter.fromFieldToMap(entity, "fat", PredefinedGuids.NUTRITION_COMPONENT_FAT, components);
        // fiber is stored under NUTRITION_COMPONENT_PROTEIN, which is the key downgrade reads it
        // back from.
        AddNutritionComponentsAdapter.fromFieldToMap(entity, "fiber", PredefinedGuids.NUTRITION_COMPONENT_PROTEIN, components);
        AddNutritionComponentsAdapter.fromFieldToMap(entity, "carbohydrate", PredefinedGuids.NUTRITION_COMPONENT_CARBOHYDRATE, components);
        XMLValue nutritionComponents = entity.createProperty("nutritionComponents");
        nutritionComponents.setMapValue(components);
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // There is no presence check, so downgrade always returns true and expects
        // nutritionComponents to exist.
        Map<XMLValue, XMLValue> nutritionComponents = entity.getProperty("nutritionComponents").getMapValue();
        // Keys become Guids and values pass through guardNulls. A repeated Guid makes
        // Collectors.toMap throw IllegalStateException.
        Map<Guid, BigDecimal> mapped = nutritionComponents.entrySet().stream()
                .collect(Collectors.toMap(
                        e -> (e.getKey().getGuidValue()),
                        e -> (DecimalUtils.guardNulls(e.getValue().getBigDecimalValue()))));
        // A component missing from the map gives null from mapped.get. Any component other than
        // these three is discarded when the map is deleted.
        entity.createProperty("fiber").setBigDecimalValue(mapped.get(PredefinedGuids.NUTRITION_COMPONENT_PROTEIN.getId()));
        entity.createProperty("fat").setBigDecimalValue(mapped.get(PredefinedGuids.NUTRITION_COMPONENT_FAT.getId()));
        entity.createProperty("carbohydrate").setBigDecimalValue(mapped.get(PredefinedGuids.NUTRITION_COMPONENT_CARBOHYDRATE.getId()));
        entity.deleteProperty("nutritionComponents");
        return true;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "AddNutritionComponentsForCookingExpensesAdapter";
    }

}
