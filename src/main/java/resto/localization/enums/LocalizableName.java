/*
 * An enum whose constants have a localized name (resource ids TYPE_NAME_CONSTANT).
 */
package resto.localization.enums;

public interface LocalizableName extends LocalizableEnum {
}
