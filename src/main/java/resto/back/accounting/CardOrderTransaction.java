/*
 * Payment of an order by card or another non-cash way: the sum moves from the revenue incoming
 * account to the account of the payment type's payment system, or to the non-cash account when the
 * system has none. It also keeps the card type name, the card number and the approval code.
 */
package resto.back.accounting;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderPaymentEvent;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.hibernate.Property;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentSystem;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("CarOT")
public class CardOrderTransaction extends OrderPaymentTransaction {

    public static final Property<String> CARD_TYPE_NAME = new Property<>("cardTypeName");

    @DefaultNull
    @Nullable
    private String cardTypeName;

    @DefaultNull
    @Nullable
    private String cardNumber;

    /**
     * Company that owns the card; a column of the sales report index of the transactions table.
     */
    @DefaultNull
    @Nullable
    private String cardOwnerCompany;

    @DefaultNull
    @Nullable
    private String approvalCode;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CardOrderTransaction() {
    }

    public CardOrderTransaction(@NotNull NonCashPaymentType paymentType, BigDecimal sum, @Nullable User counteragent, OrderPaymentEvent event) {
        super(paymentType,
              CafeSetup.getCafe().getAccounts().getRevenueIncoming(),
              getNonCashAccount(paymentType),
              sum,
              null,
              counteragent,
              event);
    }

    private static Account getNonCashAccount(@NotNull NonCashPaymentType paymentType) {
        PaymentSystem paymentSystem = paymentType.getPaymentSystem();
        return paymentSystem != null && paymentSystem.getAccount() != null
                ? paymentSystem.getAccount()
                : CafeSetup.getCafe().getAccounts().getNonCash();
    }

    @Nullable
    public String getCardTypeName() {
        return cardTypeName;
    }

    public void setCardTypeName(@Nullable String cardTypeName) {
        this.cardTypeName = cardTypeName;
    }

    @Nullable
    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(@Nullable String cardNumber) {
        this.cardNumber = cardNumber;
    }

    @Nullable
    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(@Nullable String approvalCode) {
        this.approvalCode = approvalCode;
    }
}
