/*
 * State of an inventory row: NEW (being counted), SAVE (counted, to be processed) and RECALC
 * (kept for a recount).
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum InventoryItemStatus implements LocalizableName {
    NEW("Новая"),
    SAVE("Сохранена"),
    RECALC("Пересчёт");

    InventoryItemStatus(@NotNull String name) {
    }
}
