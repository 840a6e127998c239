/*
 * Whether a sold dish was deleted from its order, and if so whether its products were written off
 * from the store anyway.
 */
package resto.back.sales;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DishDeletionStatus implements LocalizableName {
    NOT_DELETED("Не удалено"),
    DELETED_WITHOUT_WRITEOFF("Удалено без списания"),
    DELETED_WITH_WRITEOFF("Удалено со списанием");

    DishDeletionStatus(@NotNull String name) {
    }
}
