/*
 * On downgrade only, rewrites an AssemblyChart's writeoffStrategy from the ASSEMBLE enum name to
 * the OLD_VALUE string stored by the older model.
 */
package resto.back.store.compatibility;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AssemblyChart;
import resto.back.store.ProductWriteoffStrategy;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Конвертация между {@link AssemblyChart#getWriteoffStrategy()} новой версии на старую.
 */

public class AssemblyChartWriteoffStrategyCompatibilityAdapter implements ModelChangeAdapter {
    private static final String CHANGE_ID = "AssemblyChartWriteoffStrategyCompatibilityAdapter";

    private static final String CLASS_NAME = AssemblyChart.class.getSimpleName();

    private static final String OLD_VALUE = "ASSEMLBE";
    /**
     * Derived from the enum constant, so it always matches the name the current model writes.
     */
    private static final String NEW_VALUE = ProductWriteoffStrategy.ASSEMBLE.name();

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return ImmutableSet.of(CLASS_NAME);
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        // No class is listed for upgrade, so OLD_VALUE is never mapped back to ASSEMBLE by this
        // adapter.
        return Collections.emptySet();
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // выполнять не нужно, конвертация выполняется только при downgrade
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        // A null result leaves the entity unchanged and the method returns false.
        final XMLValue prop = entity.getProperty("writeoffStrategy");
        if (prop != null) {
            final String value = prop.getStringValue();
            // Only the exact ASSEMBLE value is rewritten; other strategies and null values pass
            // through, and the method reports no change.
            if (NEW_VALUE.equals(value)) {
                changed = true;
                prop.setStringValue(OLD_VALUE);
            }
        }
        return changed;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
