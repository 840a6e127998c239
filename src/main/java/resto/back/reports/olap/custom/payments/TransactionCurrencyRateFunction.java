/*
 * Gives the currency rate of a payment transaction. A transaction without a rate, or no
 * transaction at all, is in the main currency, whose rate is MAIN_CURRENCY_RATE.
 */
package resto.back.reports.olap.custom.payments;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.OrderPaymentTransaction;
import resto.db.hibernate.Property;

public class TransactionCurrencyRateFunction implements TransactionResultFunction<BigDecimal> {

    /**
     * Курс основной валюты.
     */
    public static final BigDecimal MAIN_CURRENCY_RATE = BigDecimal.ONE;

    @NotNull
    @Override
    public Collection<Property<?>> getRequiredProperties() {
        return Collections.singletonList(OrderPaymentTransaction.CURRENCY_RATE);
    }

    @NotNull
    @Override
    public BigDecimal apply(@Nullable TransactionInfo transactionInfo) {
        BigDecimal rate = transactionInfo != null ? transactionInfo.getCurrencyRate() : null;
        return rate != null ? rate : MAIN_CURRENCY_RATE;
    }
}
