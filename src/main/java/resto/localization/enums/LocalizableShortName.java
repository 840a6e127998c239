/*
 * An enum whose constants have a localized short name (resource ids TYPE_SHORTNAME_CONSTANT).
 */
package resto.localization.enums;

public interface LocalizableShortName extends LocalizableEnum {
}
