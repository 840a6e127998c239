/*
 * Kind of counteragent an account or a pay-in/out type is kept by: none, any counteragent, or only
 * suppliers, internal suppliers, employees or guests.
 */
package resto.back.accounting;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum CounteragentType implements LocalizableName {
    NONE("Без контрагента"),
    COUNTERAGENT("Контрагент"),
    SUPPLIER("Поставщик"),
    INTERNAL_SUPPLIER("Внутренний поставщик"),
    EMPLOYEE("Сотрудник"),
    CLIENT("Гость");

    CounteragentType(@NotNull String name) {
    }
}
