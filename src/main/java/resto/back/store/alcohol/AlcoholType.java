/*
 * Kinds of alcohol that classification groups belong to: strong alcohol and beer.
 */
package resto.back.store.alcohol;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum AlcoholType implements LocalizableName {
    STRONG("Крепкий алкоголь"),
    BEER("Пиво");

    AlcoholType(@NotNull String name) {
    }
}
