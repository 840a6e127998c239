/*
 * One operation of an operations report of the Plastek host.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * One row of the operations report: like a card report row, but it has the card number and no
 * location, terminal or login.
 */
@DataClass
public class PlastekOperationsReportItem {

    private String operationTime;
    /**
     * Raw int code from the host, not mapped to CardTransactionType.
     */
    private int operationType;
    private String cardNumber;
    private int transactionId;
    private BigDecimal sum;
    /**
     * Card balance after the operation.
     */
    private BigDecimal balance;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PlastekOperationsReportItem() {
    }

    public String getOperationTime() {
        return operationTime;
    }

    public int getOperationType() {
        return operationType;
    }

    public String getCardNumber() {
        return cardNumber;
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
