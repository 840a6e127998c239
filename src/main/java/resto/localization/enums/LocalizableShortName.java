/*
 * An enum whose constants have a localized short name (resource ids TYPE_SHORTNAME_CONSTANT).
 */
package resto.localization.enums;

import com.google.common.base.Function;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessage;

public interface LocalizableShortName extends LocalizableEnum {

    /**
     * The key of a constant's short name (null for a null constant).
     */
    Function<LocalizableShortName, LocalizedMessage> FUNCTION_SHORT_NAME =
            constant -> constant == null ? null : constant.getShortNameLocalizedMessage();

    /**
     * The key of this constant's short name.
     */
    @NotNull
    default LocalizedMessage getShortNameLocalizedMessage() {
        return new LocalizedMessage(LocalizationUtil.getEnumShortNameResId((Enum<? extends LocalizableEnum>) this));
    }
}
