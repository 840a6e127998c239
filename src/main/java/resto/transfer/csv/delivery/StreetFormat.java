/*
 * Defines the two columns of the street CSV import, each telling the importer whether it is
 * required and how its cell value changes a Street. STREET checks and sets the name; CITY leaves
 * the street untouched, because StreetImporter reads the city cell itself when building keys and
 * creating streets.
 */
package resto.transfer.csv.delivery;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.front.address.Street;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.transfer.csv.Field;
import resto.transfer.csv.FieldImporter;
import resto.utils.Exceptions;

@SuppressWarnings({"TypeMayBeWeakened"})
public enum StreetFormat implements FieldImporter<Street, StreetImporter> {

    /**
     * Название улицы
     */
    STREET("Название улицы", true) {
        @Override public void updateObject(
                @NotNull Street street,
                String value, StreetImporter assistant, Map<Field, String> rowContext) {
            // Names longer than 255 characters stop the row with a localized error before anything
            // is set on the street.
            if (value.length() > 255) {
                throw Exceptions.illegalArgument(LocalizationUtil.getMessage(RestoServerErrors.LengthOfTheStreetName));
            }
            street.setName(value);
        }
    },

    /**
     * Название города
     */
    CITY("Название города", false) {
        @Override public void updateObject(
                @NotNull Street street,
                String value, StreetImporter assistant, Map<Field, String> rowContext) {
        }
    };

    private final boolean required;

    private StreetFormat(String description, boolean required) {
        this.required = required;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public String getChoiceCategory() {
        // Neither column offers a choice category.
        return null;
    }
}
