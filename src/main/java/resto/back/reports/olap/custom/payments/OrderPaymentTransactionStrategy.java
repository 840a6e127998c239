/*
 * Groups order report rows by a value of the orders' payment transactions, given by the
 * transaction result function. In detailed mode an order paid in several ways falls into one
 * group per payment.
 */
package resto.back.reports.olap.custom.payments;

import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.Field;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.utils.ColumnType;

/**
 * Стратегия группировки по транзакциям оплат заказа.
 */
public class OrderPaymentTransactionStrategy extends AbstractOrderPaymentTransactionStrategy
        implements FieldGroupStrategy<AbstractOrderPaymentTransactionStrategy.OrderKeyData, Comparable> {

    public OrderPaymentTransactionStrategy() {
    }

    public OrderPaymentTransactionStrategy(String id, Field field, ColumnType columnType, @Nullable Class<Comparable> enumClass,
                                           TransactionResultFunction<Comparable> transactionResultFunction) {
        super(id, field, columnType, enumClass, transactionResultFunction);
    }
}
