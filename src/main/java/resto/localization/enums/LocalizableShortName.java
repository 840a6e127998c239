/*
 * An enum whose constants have a localized short name (resource ids TYPE_SHORTNAME_CONSTANT).
 */
package resto.localization.enums;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessage;

public interface LocalizableShortName extends LocalizableEnum {

    /**
     * The key of this constant's short name.
     */
    @NotNull
    default LocalizedMessage getShortNameLocalizedMessage() {
        return new LocalizedMessage(LocalizationUtil.getEnumShortNameResId((Enum<? extends LocalizableEnum>) this));
    }
}
