/*
 * Which store movements a store report shows: incoming, outgoing or both.
 */
package resto.back.reports;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum StoreDataDirection implements LocalizableName {
    IN("Приход"),
    OUT("Расход"),
    INOUT("Приход и расход");

    StoreDataDirection(@NotNull String name) {
    }

    /**
     * Whether a movement in the given direction is shown: IN accepts incoming ones, OUT outgoing
     * ones and INOUT both.
     */
    public boolean isSatisfiedBy(boolean incoming) {
        switch (this) {
            case IN:
                return incoming;
            case OUT:
                return !incoming;
            default:
                return true;
        }
    }
}
