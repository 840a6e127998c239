/*
 * Supplies a no-op base for ModelChangeAdapter implementations: no classes are declared for either
 * direction and both conversions report that nothing changed, so a subclass overrides only the
 * parts it needs.
 */
package resto.replication.conversion;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

/**
 * Предоставляет реализацию интерфейса  {@link ModelChangeAdapter} по умолчанию
 */
public abstract class AbstractModelChangeAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.emptySet();
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.emptySet();
    }

    /**
     * Returning false reports the entity as unchanged.
     */
    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }

}
