/*
 * A Plastek gift or bonus card as the host knows it: the card number.
 */
package resto.front.card_processing.plastek;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class PlastekCard {

    @NotNull
    private String number;

    @ConstructorWithoutArgs
    protected PlastekCard() {
        this.number = "";
    }

    public PlastekCard(@NotNull String number) {
        this.number = number;
    }

    @NotNull
    public String getNumber() {
        return number;
    }
}
