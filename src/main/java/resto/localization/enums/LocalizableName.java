/*
 * An enum whose constants have a localized name (resource ids TYPE_NAME_CONSTANT).
 */
package resto.localization.enums;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizationUtil;

public interface LocalizableName extends LocalizableEnum {

    /**
     * The localized name of this constant.
     */
    @NotNull
    default String getEnumName() {
        return LocalizationUtil.getEnumName((Enum<? extends LocalizableEnum>) this);
    }

    default String getName() {
        return getEnumName();
    }
}
