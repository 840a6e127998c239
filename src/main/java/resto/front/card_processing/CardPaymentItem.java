/*
 * Base payment item for non-cash card payments, holding the card transaction and cheque.
 * Subclasses get a device callback from createCallback, which stores the new transaction only
 * after the device reports success. The setStatus override sets the transaction's accepted flag
 * whenever the status becomes PROCESSED.
 */
package resto.front.card_processing;

import java.math.BigDecimal;

import resto.caller.Arg;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.front.card.AuthCardInfo;
import resto.front.order.PaymentItem;
import resto.front.order.PaymentItemStatus;
import resto.front.payment.NonCashPaymentType;
import resto.utils.log4j.RestoLogger;

/**
 * Этот класс содержит информацию о выполнении оплаты по карте.
 * <T> Информация о транзакции.
 */
@DataClass
public abstract class CardPaymentItem<T extends CardTransaction> extends PaymentItem<NonCashPaymentType> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private T transaction;

    /**
     * Информация о чеке счета.
     */
    private Cheque cheque;

    protected CardPaymentItem() {
    }

    protected CardPaymentItem(Guid guid) {
        super(guid);
    }

    protected CardPaymentItem(@Arg("id") Guid id,
                              @Arg("typeId") Guid typeId,
                              @Arg("amount") BigDecimal amount,
                              @Arg(value = "cardInfo", req = false) AuthCardInfo cardInfo) {
        super(id, typeId, amount, null, cardInfo);
    }

    protected T getTransaction() {
        return transaction;
    }

    // Создает колбэк по выполнению транзакции
    private Callback<AgentOkDeviceResult> createCallback(final Callback<AgentOkResult> callback,
                                                              final T newTransaction,
                                                              final PaymentItemStatus completeStatus,
                                                              final PaymentItemStatus failedStatus) {
        // The transaction field changes only on success, so after a failure any earlier
        // transaction stays and only the status moves to failedStatus.
        return new Callback<AgentOkDeviceResult>() {
            @Override
            public void completed(AgentOkDeviceResult result) {
                // The assignment must come before setStatus: if completeStatus is PROCESSED, the
                // override marks this newly stored transaction as accepted.
                transaction = newTransaction;
                transaction.setExecuted(true);

                // Выполнение транзакции завершилось успешно, обновляем статус
                setStatus(completeStatus);
                if (callback != null) {
                    callback.completed(result);
                }
            }

            @Override
            public void failed(AgentErrorResult result) {
                setStatus(failedStatus);
                if (callback != null) {
                    callback.failed(result);
                }
            }
        };
    }

    @Override
    public void setStatus(PaymentItemStatus status) {
        super.setStatus(status);
        // Every change to PROCESSED, whether through createCallback or a direct call, needs a
        // transaction to be set first.
        if (status == PaymentItemStatus.PROCESSED) {
            // Если статус платежа стал "проведенный", то проставляем транзакции признак принята
            transaction.setAccepted(true);
        }
    }

    /**
     * Clears only the cheque; the transaction and status are left as they are.
     */
    public void eraseCheque() {
        cheque = null;
    }
}
