/*
 * Holds the arguments of a request: one HoistCard given at construction and a transaction list
 * that starts empty and has no setter, so callers add HoistTransaction entries through the list
 * returned by getTransactions.
 */
package resto.front.card_processing.hoist;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public class HoistRequestArgs {

    private HoistCard hoistCard;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<HoistTransaction> transactions = new ArrayList<>();

    protected HoistRequestArgs() {}

    public HoistRequestArgs(HoistCard hoistCard) {
        this.hoistCard = hoistCard;
    }

    /**
     * Returns the card passed to the public constructor; it is null on an instance made by the
     * protected no-argument constructor until something fills the field.
     */
    public HoistCard getCardInfo() {
        return hoistCard;
    }

    @org.jetbrains.annotations.NotNull
    public List<HoistTransaction> getTransactions() {
        return transactions;
    }
}
