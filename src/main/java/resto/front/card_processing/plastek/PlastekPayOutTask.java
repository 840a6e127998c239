/*
 * Asks the agent to pay a sum from a card on the Plastek host.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekPayOutTask extends PlastekTask<PlastekPayOutResult> {

    private PlastekCard card;
    private BigDecimal sum;

    @ConstructorWithoutArgs
    protected PlastekPayOutTask() {
    }

    public PlastekPayOutTask(Guid deviceId, PlastekTerminalSettings settings, PlastekCard card, BigDecimal sum) {
        super(deviceId, settings);
        this.card = card;
        this.sum = sum;
    }
}
