/*
 * Asks the agent to lock a card on the Plastek host.
 */
package resto.front.card_processing.plastek;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekLockCardTask extends PlastekTask<PlastekLockCardResult> {

    private PlastekCard card;

    @ConstructorWithoutArgs
    protected PlastekLockCardTask() {
    }

    public PlastekLockCardTask(Guid deviceId, PlastekTerminalSettings settings, PlastekCard card) {
        super(deviceId, settings);
        this.card = card;
    }
}
