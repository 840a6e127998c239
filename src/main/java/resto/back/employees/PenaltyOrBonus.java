/*
 * Whether a penalty-or-bonus type is a penalty or a bonus, with the transaction type each one
 * posts.
 */
package resto.back.employees;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionType;
import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum PenaltyOrBonus implements LocalizableName {
    PENALTY("Штраф", TransactionType.PENALTY),
    BONUS("Поощрение", TransactionType.BONUS);

    @NotNull
    private final TransactionType transactionType;

    PenaltyOrBonus(@NotNull String name, @NotNull TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * PENALTY for true, BONUS for false, as the penaltyOrBonus flag of PenaltyOrBonusType is kept.
     */
    @NotNull
    public static PenaltyOrBonus valueOf(boolean penalty) {
        return penalty ? PENALTY : BONUS;
    }

    @NotNull
    public TransactionType toTransactionType() {
        return transactionType;
    }
}
