/*
 * Asks the agent to read the information of a card on the Plastek host.
 */
package resto.front.card_processing.plastek;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekCardInfoTask extends PlastekTask<PlastekCardInfoResult> {

    private PlastekCard card;

    @ConstructorWithoutArgs
    protected PlastekCardInfoTask() {
    }

    public PlastekCardInfoTask(Guid deviceId, PlastekTerminalSettings settings, PlastekCard card) {
        super(deviceId, settings);
        this.card = card;
    }
}
