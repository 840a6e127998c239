/*
 * Converts Product entities between two names for store balance levels: upgrade copies
 * minimalStoreBalanceLevel and maximalStoreBalanceLevel into defaultMinimumStoreBalanceLevel and
 * defaultMaximumStoreBalanceLevel, and downgrade copies them back. Both directions create the
 * target property when it is absent, overwrite it when present, leave the source property in place
 * and always return true.
 */
package resto.back.store.compatibility;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class StoreLevelsAdapter implements ModelChangeAdapter {

    /**
     * One immutable set serves both directions, so upgrade and downgrade apply only to Product.
     */
    private static final Set<String> APPLICABLE_CLASSES = ImmutableSet.of("Product");
    /**
     * getChangeId returns this literal, which differs from the class name, so editing it changes
     * the reported id.
     */
    final static String CHANGE_ID = "StoreLevelAdapterAdapter";

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return APPLICABLE_CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return APPLICABLE_CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull final XMLValue entity) {
        // Both source values are read before any target property is created or written.
        XMLValue minimalStoreBalanceLevel = entity.getProperty("minimalStoreBalanceLevel");
        XMLValue maximalStoreBalanceLevel = entity.getProperty("maximalStoreBalanceLevel");
        BigDecimal minimalStoreBalanceLevelDecimalValue = minimalStoreBalanceLevel.getBigDecimalValue();
        BigDecimal maximalStoreBalanceLevelDecimalValue = maximalStoreBalanceLevel.getBigDecimalValue();

        safeCreateProperty(entity, "defaultMinimumStoreBalanceLevel");
        // For example, a minimalStoreBalanceLevel of 5 becomes a defaultMinimumStoreBalanceLevel
        // of 5, and any earlier value in the target is replaced.
        entity.getProperty("defaultMinimumStoreBalanceLevel").setBigDecimalValue(minimalStoreBalanceLevelDecimalValue);
        safeCreateProperty(entity, "defaultMaximumStoreBalanceLevel");
        entity.getProperty("defaultMaximumStoreBalanceLevel").setBigDecimalValue(maximalStoreBalanceLevelDecimalValue);

        return true;
    }

    @Override
    public boolean downgrade(@NotNull final XMLValue entity) {
        XMLValue minimalStoreBalanceLevel = entity.getProperty("defaultMinimumStoreBalanceLevel");
        XMLValue maximalStoreBalanceLevel = entity.getProperty("defaultMaximumStoreBalanceLevel");
        BigDecimal minimalStoreBalanceLevelDecimalValue = minimalStoreBalanceLevel.getBigDecimalValue();
        BigDecimal maximalStoreBalanceLevelDecimalValue = maximalStoreBalanceLevel.getBigDecimalValue();

        safeCreateProperty(entity, "minimalStoreBalanceLevel");
        entity.getProperty("minimalStoreBalanceLevel").setBigDecimalValue(minimalStoreBalanceLevelDecimalValue);
        safeCreateProperty(entity, "maximalStoreBalanceLevel");
        entity.getProperty("maximalStoreBalanceLevel").setBigDecimalValue(maximalStoreBalanceLevelDecimalValue);

        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

    /**
     * Creates the property only when it is missing, so an entity that already has it keeps its
     * existing node and only the value is replaced by the caller.
     */
    private static void safeCreateProperty(XMLValue entity, String propertyName) {
        if (!entity.hasProperty(propertyName)) {
            entity.createProperty(propertyName);
        }
    }
}
