/*
 * An order payment on credit in the exchange format: besides the common payment fields it carries
 * the local id of the counteragent the order is put on.
 */
package resto.transfer;

import resto.db.DataClass;

@DataClass
public class ExternalCreditOrderPayment extends ExternalOrderPayment {

    private int counteragentId;

    public ExternalCreditOrderPayment() {
    }

    public int getCounteragentId() {
        return counteragentId;
    }
}
