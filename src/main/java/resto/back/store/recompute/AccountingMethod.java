/*
 * Lists the stock accounting methods, sliding weighted average and FIFO, and makes sliding
 * weighted average the default.
 */
package resto.back.store.recompute;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum AccountingMethod implements LocalizableName {

    /**
     * Средневзвешенное скользящее
     */
    SLIDING_AVERAGE("Средневзвешенное скользящее"),
    FIFO("FIFO");

    AccountingMethod(@NotNull String name) {
    }

    public static  AccountingMethod getDefault(){
        return SLIDING_AVERAGE;
    }
}
