/*
 * Persisted base for one payment inside an order, generic over the concrete payment type. The
 * argument constructor resolves the payment type by id through the service locator's
 * EntityManager, so it needs a running service context. The other fields are plain state: amount,
 * prepay and roll-back flags, an optional counteragent and card data. Status begins as NEW.
 */
package resto.front.order;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card.AuthCardInfo;
import resto.front.payment.PaymentType;
import resto.utils.DecimalUtils;

@DataClass
public abstract class PaymentItem<T extends PaymentType> extends Entity {

    /**
     * Every new payment starts NEW, whichever constructor runs.
     */
    private PaymentItemStatus status = PaymentItemStatus.NEW;

    private T type;
    /**
     * Defaults to false; only setPrepay changes it.
     */
    private boolean prepay;
    private BigDecimal amount;
    private boolean rollBackOnFinish;
    private Guid counteragentId;
    private AuthCardInfo cardInfo;

    protected PaymentItem() {
    }

    protected PaymentItem(Guid id) {
        super(id);
    }

    protected PaymentItem(
            @Arg("id") Guid id,
            @Arg("typeId") Guid typeId,
            @Arg("amount") BigDecimal amount,
            @Arg(value = "counteragentId", req = false) Guid counteragentId,
            @Arg(value = "cardInfo", req = false) AuthCardInfo cardInfo) {
        super(id);
        // The lookup returns a PaymentType and is cast to T without a check. Because of erasure, a
        // type of the wrong subclass only fails later, where T is used.
        this.type = (T) RestoServiceLocator.get(EntityManager.class).get(PaymentType.class, typeId);
        this.amount = amount;
        this.counteragentId = counteragentId;
        this.cardInfo = cardInfo;
    }

    public T getType() {
        return type;
    }

    public void setType(T type) {
        this.type = type;
    }

    public boolean isRollBackOnFinish() {
        return rollBackOnFinish;
    }

    public void setRollBackOnFinish(boolean rollBackOnFinish) {
        this.rollBackOnFinish = rollBackOnFinish;
    }

    public PaymentItemStatus getStatus() {
        return status;
    }

    public void setStatus(PaymentItemStatus status) {
        this.status = status;
    }

    public Guid getCounteragentId() {
        return counteragentId;
    }

    public void setCounteragentId(Guid counteragentId) {
        this.counteragentId = counteragentId;
    }

    public AuthCardInfo getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(AuthCardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }

    /**
     * The annotation promises a non-null result, yet the field is null after the no-argument
     * constructors or setAmount(null). DecimalUtils.guardNulls sits between the two.
     */
    @NotNull
    public BigDecimal getAmount() {
        return DecimalUtils.guardNulls(amount);
    }

    public void setAmount(final BigDecimal amount) {
        this.amount = amount;
    }

    public boolean isPrepay() {
        return prepay;
    }

    public void setPrepay(boolean prepay) {
        this.prepay = prepay;
    }
}
