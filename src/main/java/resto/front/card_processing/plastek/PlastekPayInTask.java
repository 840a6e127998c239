/*
 * Asks the agent to refill a card with a sum on the Plastek host.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekPayInTask extends PlastekTask<PlastekPayInResult> {

    private PlastekCard card;
    private BigDecimal sum;

    @ConstructorWithoutArgs
    protected PlastekPayInTask() {
    }

    public PlastekPayInTask(Guid deviceId, PlastekTerminalSettings settings, PlastekCard card, BigDecimal sum) {
        super(deviceId, settings);
        this.card = card;
        this.sum = sum;
    }
}
