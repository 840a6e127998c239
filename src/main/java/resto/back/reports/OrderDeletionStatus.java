/*
 * Whether an order was deleted, as the OLAP reports show the order's boolean deleted flag. An
 * order without the flag counts as not deleted.
 */
package resto.back.reports;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.dao.OlapNullToDefault;
import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
@OlapNullToDefault("NOT_DELETED")
public enum OrderDeletionStatus implements LocalizableName, MappedBoolean {
    NOT_DELETED("Не удален", false),
    DELETED("Удален", true);

    private final boolean deleted;

    OrderDeletionStatus(@NotNull String name, boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public Boolean getBooleanValue() {
        return deleted;
    }
}
