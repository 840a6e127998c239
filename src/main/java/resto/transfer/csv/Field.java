/*
 * Describes one column of an import format: whether it is required, which choice category it
 * belongs to, and which alternative fields may stand in for it. The default methods cast this to
 * Enum, so implementations must be enum constants, and their localized name and description come
 * from LocalizationUtil.
 */
package resto.transfer.csv;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizableDescription;
import resto.localization.enums.LocalizableName;

public interface Field extends LocalizableName, LocalizableDescription {

    default String getEnumSimpleName() {
        return ((Enum) this).name();
    }

    @Override
    default String getName() {
        return LocalizationUtil.getEnumName((Enum) this);
    }

    @Override
    default String getDescription() {
        return LocalizationUtil.getEnumDescription((Enum) this);
    }

    default @NotNull Set<Field> getAlternativeFields() {
        return Sets.newHashSet();
    }

    boolean isRequired();

    @Nullable
    String getChoiceCategory();
}
