/*
 * Asks the agent to cancel a transaction of a card on the Plastek host.
 */
package resto.front.card_processing.plastek;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PlastekVoidTransactionTask extends PlastekTask<PlastekVoidTransactionResult> {

    private PlastekCard card;
    private int voidedTransactionId;

    @ConstructorWithoutArgs
    protected PlastekVoidTransactionTask() {
    }

    public PlastekVoidTransactionTask(Guid deviceId, PlastekTerminalSettings settings, PlastekCard card, int voidedTransactionId) {
        super(deviceId, settings);
        this.card = card;
        this.voidedTransactionId = voidedTransactionId;
    }
}
