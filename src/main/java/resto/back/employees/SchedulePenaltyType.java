/*
 * Kind of an automatic schedule penalty: for coming late to a shift or for leaving it early.
 */
package resto.back.employees;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum SchedulePenaltyType implements LocalizableName {
    LATE("Опоздание"),
    EARLY("Ранний уход");

    SchedulePenaltyType(@NotNull String name) {
    }
}
