/*
 * An enum whose constants have a localized description (resource ids TYPE_DESCRIPTION_CONSTANT).
 */
package resto.localization.enums;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizationUtil;

public interface LocalizableDescription extends LocalizableEnum {

    /**
     * The localized description of this constant.
     */
    @NotNull
    default String getEnumDescription() {
        return LocalizationUtil.getEnumDescription((Enum<? extends LocalizableEnum>) this);
    }

    default String getDescription() {
        return getEnumDescription();
    }
}
