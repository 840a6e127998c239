/*
 * Custom data of a loyalty card (version 5) payment item, stored as XML: the guest's authorization
 * data, whether the payment is already processed, the marketing discount sum and the wallet
 * payments.
 */
package resto.iikonet.orders.payments.iikoCard5;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IikoCard5PaymentData {
    private IikoCard5AuthorizationData authorizationData;
    private boolean processed;
    private BigDecimal discountSum;
    private IikoCard5WalletPayment[] walletPayments;

    protected IikoCard5PaymentData() {
    }

    public IikoCard5PaymentData(IikoCard5AuthorizationData authorizationData, boolean processed, BigDecimal discountSum,
                                IikoCard5WalletPayment[] walletPayments) {
        this.authorizationData = authorizationData;
        this.processed = processed;
        this.discountSum = discountSum;
        this.walletPayments = walletPayments;
    }
}
