/*
 * Holds the properties read for one selected transaction in a map keyed by Property, with typed
 * getters for the values that payment reports use. put fills the map, and the copy constructor
 * duplicates it for a new instance.
 */
package resto.back.reports.olap.custom.payments;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.front.currency.CurrencyEntity;
import resto.front.payment.PaymentType;
import resto.utils.DecimalUtils;

/**
 * Состояние отобранной транзакции. Общий доступ ко всем изучаемым свойствам.
 */
class TransactionInfo implements Comparable<TransactionInfo>, Cloneable {

    // Dynamic info, must be clonned:
    private Map<Property<?>, Object> info = Maps.newHashMap();

    public TransactionInfo() {
    }

    public TransactionInfo(TransactionInfo transactionInfo) {
        // The mappings go into this instance's own map, so later puts on either instance do not
        // affect the other, but the stored values themselves are shared.
        info.putAll(transactionInfo.info);
    }

    @SuppressWarnings(value = "unchecked")
    public <T> T get(Property<T> property) {
        // The cast is unchecked: the value stored under a property must match that property's
        // type, or the caller's assignment fails. A property that was never put gives null.
        return (T) info.get(property);
    }

    public BigDecimal getSum() {
        // A stored BigDecimal is returned as it is; any other value stored under SUM goes through
        // DecimalUtils.toBigDecimal.
        return info.get(AccountingTransaction.SUM) instanceof BigDecimal ?
                (BigDecimal) info.get(AccountingTransaction.SUM) :
                DecimalUtils.toBigDecimal(get(AccountingTransaction.SUM));
    }

    public PaymentType getPaymentType() {
        return get(OrderPaymentTransaction.PAYMENT_TYPE);
    }

    public TransactionType getTransactionType() {
        return get(AccountingTransaction.TYPE);
    }

    public CurrencyEntity getCurrency() {
        return get(OrderPaymentTransaction.CURRENCY);
    }

    public BigDecimal getCurrencyRate() {
        return get(OrderPaymentTransaction.CURRENCY_RATE);
    }

    public BigDecimal getSumInCurrency() {
        return get(OrderPaymentTransaction.SUM_IN_CURRENCY);
    }

    public Guid getOrderId() {
        return get(OrderPaymentTransaction.ORDER_ID);
    }

    public void put(@NotNull Property<?> property, @Nullable Object value) {
        info.put(property, value);
    }

    @Override
    public int compareTo(@NotNull TransactionInfo ti) {
        // Ordering depends on hash codes alone, so two instances with equal hash codes compare as
        // 0.
        int h1 = hashCode();
        int h2 = ti.hashCode();
        return Integer.compare(h1, h2);
    }
}
