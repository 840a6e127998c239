/*
 * Property for enum-valued columns: aliasing keeps the enum type, and the IN filter converts the
 * enum collection through PropertyValues.ofEnum before using the inherited IN logic.
 */
package resto.db.hibernate;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumProperty<T extends Enum<T>> extends IndexedProperty<T> {

    public EnumProperty(@NonNls String name) {
        super(name);
    }

    @NotNull
    @Override
    public EnumProperty<T> tableAlias(@NotNull String alias) {
        // Returns a new instance built from the aliased name and leaves this one unchanged.
        return new EnumProperty<T>(tableAliasString(alias));
    }

    @Override
    @NotNull
    public final Criterion isIn(@Nullable Collection<? extends T> values) {
        return super.isIn(PropertyValues.ofEnum(values));
    }
}
