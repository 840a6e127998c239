/*
 * Part of a loyalty card (version 5) payment paid from a guest's wallet: the wallet and the sum.
 */
package resto.iikonet.orders.payments.iikoCard5;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import resto.db.Guid;

@XmlAccessorType(XmlAccessType.FIELD)
public class IikoCard5WalletPayment {
    private String walletId;
    private BigDecimal sum;

    protected IikoCard5WalletPayment() {
    }

    public IikoCard5WalletPayment(Guid walletId, BigDecimal sum) {
        this.walletId = walletId.toString();
        this.sum = sum;
    }
}
