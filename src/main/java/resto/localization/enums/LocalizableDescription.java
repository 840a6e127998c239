/*
 * An enum whose constants have a localized description (resource ids TYPE_DESCRIPTION_CONSTANT).
 */
package resto.localization.enums;

public interface LocalizableDescription extends LocalizableEnum {
}
