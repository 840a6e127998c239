/*
 * A card of the Hoist card processing host: its number.
 */
package resto.front.card_processing.hoist;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class HoistCard {

    @Nullable
    private String number;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected HoistCard() {
    }

    @Nullable
    public String getNumber() {
        return number;
    }
}
