/*
 * A non-cash (card) order payment in the exchange format: besides the common payment fields it
 * carries the card type name, card number and approval code of the payment.
 */
package resto.transfer;

import resto.db.DataClass;

@DataClass
public class ExternalNonCashOrderPayment extends ExternalOrderPayment {

    private String cardTypeName;

    private String cardNumber;

    private String approvalCode;

    public ExternalNonCashOrderPayment() {
    }

    public String getCardTypeName() {
        return cardTypeName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getApprovalCode() {
        return approvalCode;
    }
}
