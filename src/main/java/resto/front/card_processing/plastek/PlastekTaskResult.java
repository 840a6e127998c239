/*
 * Answer of the Plastek host to an operation: the host's transaction id and the card balance after
 * it.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.devices.agent.AgentOkDeviceResult;

@DataClass
public class PlastekTaskResult extends AgentOkDeviceResult {

    private int transactionId;
    private BigDecimal balance;

    public int getTransactionId() {
        return transactionId;
    }

    public BigDecimal getBalance() {
        return balance;
    }
}
