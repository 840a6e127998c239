/*
 * One transaction of a Hoist request: what is done with the card and the sum.
 */
package resto.front.card_processing.hoist;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.card_processing.CardTransactionType;

@DataClass
public class HoistTransaction {

    @Nullable
    private CardTransactionType type;
    @Nullable
    private BigDecimal sum;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected HoistTransaction() {
    }

    @Nullable
    public CardTransactionType getType() {
        return type;
    }

    @Nullable
    public BigDecimal getSum() {
        return sum;
    }
}
