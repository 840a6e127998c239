/*
 * An accounting transaction that belongs to an order and stores the order's id.
 */
package resto.back.accounting;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public interface AccountingTransactionWithOrderId {

    @NotNull
    Guid getOrderId();

    void setOrderId(@NotNull Guid orderId);
}
