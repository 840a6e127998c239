/*
 * Slip of a Plastek operation: the operation name and card number printed on it, and whether the
 * usual double printing of such slips is overridden (one copy only).
 */
package resto.front.card_processing.plastek;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.card_processing.Cheque;

@DataClass
public class PlastekCheque<T extends PlastekTaskResult> extends Cheque {

    @NotNull
    private String operationName;
    @Nullable
    private String cardNumber;
    private boolean overrideDoubleCheque = true;

    @ConstructorWithoutArgs
    protected PlastekCheque() {
    }

    public PlastekCheque(@NotNull String operationName, @Nullable String cardNumber) {
        this.operationName = operationName;
        this.cardNumber = cardNumber;
    }

    public void setOverrideDoubleCheque(boolean overrideDoubleCheque) {
        this.overrideDoubleCheque = overrideDoubleCheque;
    }
}
