/*
 * Asks the agent to activate a card with an initial sum on the Plastek host.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekActivateCardTask extends PlastekTask<PlastekActivateCardResult> {

    private PlastekCard card;
    private BigDecimal sum;

    @ConstructorWithoutArgs
    protected PlastekActivateCardTask() {
    }

    public PlastekActivateCardTask(Guid deviceId, PlastekTerminalSettings settings, PlastekCard card, BigDecimal sum) {
        super(deviceId, settings);
        this.card = card;
        this.sum = sum;
    }
}
