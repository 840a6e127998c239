/*
 * One operation of a card report of the Plastek host.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * One row as the host reported it: the time stays a host string, and the operation type is a raw
 * int, not mapped to CardTransactionType.
 */
@DataClass
public class PlastekCardReportItem {

    private String operationTime;
    private int operationType;
    private String locationName;
    /**
     * Terminal and login of the point the operation was made from, the same values as in
     * PlastekTerminalSettings.
     */
    private String terminalId;
    private String login;
    private int transactionId;
    /**
     * The operation's amount; balance is the card balance after it, as in PlastekTaskResult.
     */
    private BigDecimal sum;
    private BigDecimal balance;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PlastekCardReportItem() {
    }

    public String getOperationTime() {
        return operationTime;
    }

    public int getOperationType() {
        return operationType;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getLogin() {
        return login;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public BigDecimal getBalance() {
        return balance;
    }
}
