/*
 * How the time of a newly created document is set: the given time of day, the current time, or
 * the end of the cash session the document comes from.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DocumentTimeType implements LocalizableName {
    SPECIFIC_TIME("Заданное время"),
    CURRENT_TIME("Текущее время"),
    SESSION_END_TIME("Время закрытия смены");

    DocumentTimeType(@NotNull String name) {
    }
}
