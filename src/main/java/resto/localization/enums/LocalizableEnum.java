/*
 * Marks an enum whose constants have localized texts. Each sub-interface names one text: its
 * resource id is TYPE_PROPERTY_CONSTANT (see LocalizationUtil).
 */
package resto.localization.enums;

public interface LocalizableEnum {
}
