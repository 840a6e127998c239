/*
 * Base order line for a payment-card service operation, tying a PaymentSystem to a CardTransaction
 * subtype that subclasses create and run. executeServiceOperation creates and saves the
 * transaction on first use, then either reports its stored outcome or calls performTransaction.
 * executeCancelOperation builds a cancel transaction that points at the original and runs
 * performCancelTransaction. The transaction field is the shared state: it is cleared on every
 * failure and after a successful cancel, which returns the line to NEW, while approve marks it
 * accepted and drops the held cheque.
 */
package resto.front.card_processing;

import resto.back.store.Product;
import resto.db.DataClass;
import resto.db.Guid;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.front.order.OrderGuest;
import resto.front.order.OrderItemStatus;
import resto.front.order.ServiceOrderItem;
import resto.front.payment.PaymentSystem;

/**
 * Этот класс представляет строку заказа для операций по платежным картам
 */
@DataClass
public abstract class CardOperationOrderItem<T extends CardTransaction> extends ServiceOrderItem {

    /**
     * Платежная система
     */
    private PaymentSystem paymentSystem;

    /**
     * Информация о транзакции
     */
    private T transaction;

    /**
     * Информация о чеке счета. Чек хранится до тех пор, пока операция не будет одобрена.
     */
    private Cheque cheque;

    /**
     * Leaves paymentSystem null; only the four-argument constructor sets it.
     */
    protected CardOperationOrderItem() {
    }

    protected CardOperationOrderItem(Guid id, PaymentSystem paymentSystem, Product serviceProduct, OrderGuest guest) {
        super(id, serviceProduct, guest);
        this.paymentSystem = paymentSystem;
    }

    /**
     * Получает информацию о транзакции
     */
    protected T getTransaction() {
        return transaction;
    }

    @Override
    protected void executeServiceOperation(final Callback<AgentOkResult> callback) {
        // The transaction is created and saved once, so repeated calls reuse the same transaction
        // until a failure or a cancel clears it.
        if (transaction == null) {
            transaction = createTransaction();
            transaction.save();
        }

        // An executed transaction is not sent again; the status is rebuilt from its accepted flag
        // (accepted gives PROCESSED, otherwise NEED_APPROVE), and the caller gets a plain
        // AgentOkResult.
        if (transaction.isExecuted()) {
            // Транзакция уже выполнена, обновляем статус
            setStatus(transaction.isAccepted() ? OrderItemStatus.PROCESSED : OrderItemStatus.NEED_APPROVE);

            if (callback != null) {
                callback.completed(new AgentOkResult());
            }
            return;
        }

        try {
            // The returned cheque is kept until approve clears it; if performTransaction throws
            // before returning, cheque keeps its previous value.
            cheque = performTransaction(new Callback<AgentOkDeviceResult>() {
                @Override
                public void completed(AgentOkDeviceResult result) {
                    transaction.setExecuted(true);

                    // Выполнение транзакции завершилось успешно, возможно, от нас требуются дополнительные
                    // действия, чтобы утвердить выполнение, поэтому ждем одобрения сервиса, но транзакция
                    // в любом случае выполнена, оставляем его в ожидании
                    setStatus(OrderItemStatus.NEED_APPROVE);

                    if (callback != null) {
                        callback.completed(result);
                    }
                }

                @Override
                public void failed(AgentErrorResult result) {
                    // Clearing the transaction means the next executeServiceOperation call creates
                    // and saves a fresh one.
                    transaction = null;

                    // Выполнение транзакции завершилось неудачей, оставляем строку в состоянии нового
                    setStatus(OrderItemStatus.NEW);

                    if (callback != null) {
                        callback.failed(result);
                    }
                }
            });
        } catch (Exception e) {
            // An exception thrown synchronously by performTransaction takes the same path as an
            // asynchronous failure, with its message wrapped in an AgentErrorResult.
            transaction = null;
            setStatus(OrderItemStatus.NEW);

            if (callback != null) {
                callback.failed(new AgentErrorResult(e.getMessage()));
            }
        }
    }

    @Override
    protected void executeCancelOperation(final Callback<AgentOkResult> callback) {
        // Nothing was executed on the card, so a cancel only resets the line to NEW and reports
        // success without contacting the device.
        if (transaction == null || !transaction.isExecuted()) {
            transaction = null;
            setStatus(OrderItemStatus.NEW);
            if (callback != null) {
                callback.completed(new AgentOkResult());
            }
            return;
        }

        final T cancelTransaction = createCancelTransaction();
        // The cancel transaction records the original's id and is saved before
        // performCancelTransaction runs, so the link is stored even if the cancel fails.
        cancelTransaction.setOriginalTransactionId(transaction.getId());
        cancelTransaction.save();
        // Exceptions thrown by performCancelTransaction are not caught here; they reach the caller
        // and leave the line status unchanged.
        performCancelTransaction(cancelTransaction, new Callback<AgentOkDeviceResult>() {
            @Override
            public void completed(AgentOkDeviceResult result) {
                cancelTransaction.setExecuted(true);

                // Первоначальная транзакция и отмена отменились успешно, удаляем информацию о первоначальной транзакции
                transaction = null;
                setStatus(OrderItemStatus.NEW);

                if (callback != null) {
                    callback.completed(result);
                }
            }

            // The original transaction stays in place after a failed cancel, so its status is
            // restored from the accepted flag and executeCancelOperation can be tried again.
            @Override
            public void failed(AgentErrorResult result) {
                // Отмена транзакции завершилась неудачей, но оригинальная транзакция все еще выполнена
                if (transaction != null)
                    setStatus(transaction.isAccepted() ? OrderItemStatus.PROCESSED : OrderItemStatus.NEED_APPROVE);

                if (callback != null) {
                    callback.failed(result);
                }
            }
        });
    }

    /**
     * Создает оригинальную транзакцию, вызывается при необходимости получения транзакции и
     * выполнения операции по платежной карте, не предназначен для вызова другими способами
     */
    protected abstract T createTransaction();

    /**
     * Выполняет транзакцию в соответствии с информацией в {@link #getTransaction()}
     *
     * @return Возвращает чек с информацией о транзакции
     */
    protected abstract Cheque performTransaction(Callback<AgentOkDeviceResult> callback);

    /**
     * Создает транзакцию отмены оригинальной транзакции, вызывается при необходимости получения
     * транзакции отмены и выполнения операции по платежной карте, не предназначен для вызова
     * другими способами
     */
    protected abstract T createCancelTransaction();

    /**
     * Выполняет отмену транзакции
     * Вызывается после createCancelTransaction. Исключения из этого метода здесь не перехватываются,
     * поэтому рекомендуется отлавливать все ошибки внутри реализации и вызывать колбэк с AgentErrorResult
     *
     * @param transactionToCancel транзакция для отмены
     * @param callback            колбэк
     */
    protected abstract void performCancelTransaction(T transactionToCancel, Callback<AgentOkDeviceResult> callback);

    public PaymentSystem getPaymentSystem() {
        return paymentSystem;
    }

    /**
     * Requires executeServiceOperation to have produced a transaction; once it is accepted, later
     * executeServiceOperation calls report PROCESSED instead of NEED_APPROVE.
     */
    @Override
    public void approve() {
        super.approve();

        transaction.setAccepted(true);
        //после одобрения чек не нужен
        cheque = null;
    }
}
