/*
 * Merges the per-order payment sums that fall into one report cell into one SumInCurrencyPerOrder,
 * respecting the currency and currency rate that the row is grouped by. The engine-facing collapse
 * and the collapse function both call the private collapse. It expands OrderPayments values into
 * their payments, drops duplicates and keeps only the sums that match the group's currency and
 * rate. It then picks the result shape by how many currencies remain.
 */
package resto.back.reports.olap.custom.payments;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.chain.corporation.CorporationService;
import resto.front.currency.CurrencyEntity;
import resto.front.currency.SumInCurrency;
import resto.front.currency.SumInCurrencyPerOrder;
import resto.utils.DecimalUtils;

/**
 * Стратегия суммирования групп транзакций по заказу с учётом валюты.
 */
public class SumWithCurrencyOrderPaymentTransactionStrategy
        extends AbstractOrderPaymentTransactionStrategy
        implements FieldAggregationStrategy<AbstractOrderPaymentTransactionStrategy.OrderKeyData, Comparable, SumInCurrencyPerOrder> {

    /**
     * These ids are matched against FieldGroupStrategy.getId() to find the grouping values that
     * restrict currency and rate.
     */
    private static final String CURRENCY_STRATEGY_ID = "Currency";
    private static final String CURRENCY_RATE_STRATEGY_ID = "CurrencyRate";

    /**
     * A group value that turns off currency filtering, just as a null value does; while this field
     * is null, only a null group value does so, because equals(null) is false.
     */
    private String currencyNoPaymentValue;

    @Nullable
    @Override
    public SumInCurrencyPerOrder collapse(@NotNull ReportBuilder reportBuilder, @NotNull Map<FieldGroupStrategy, Comparable> groupKey, @NotNull Collection<Comparable> values, boolean isSummary) {
        return collapse(values, groupKey);
    }

    private SumInCurrencyPerOrder collapse(Collection<Comparable> values, @Nullable Map<FieldGroupStrategy, Comparable> groupKey) {
        SumInCurrencyPerOrder result;

        // Чтобы поддержать суммирование по валюте находим значение, по которому производится группировка
        final String filterCurrency = getGroupKeyValue(groupKey, CURRENCY_STRATEGY_ID);
        final BigDecimal filterCurrencyRate = getGroupKeyValue(groupKey, CURRENCY_RATE_STRATEGY_ID);
        // Если значение currency == null или равно currencyNoPaymentValue, то суммируем все суммы.
        // Суммы, где валюта не установлена, относим к основной валюте ресторана
        // (т.к. транзакция, если валюта не установлена, может быть и в основной валюте)
        final boolean filterCurrencyIsNull = filterCurrency == null || filterCurrency.equals(currencyNoPaymentValue);
        // Example: a cell grouped under the corporation's ISO name keeps sums in that currency and
        // sums with no currency, while a cell grouped under another ISO name keeps only sums in
        // that currency.
        final boolean filterCurrencyIsMain =
                filterCurrency != null && filterCurrency.equals(CorporationService.getCorporation().getCurrency().getIsoName());

        // Each value must be either OrderPayments, which is expanded to the values of its payment
        // map, or a SumInCurrencyPerOrder; any other type fails the cast. distinct() uses equals,
        // so a sum reached twice counts once. filterCurrency is dereferenced only after
        // filterCurrencyIsNull is false, and that guarantees it is non-null.
        final List<SumInCurrencyPerOrder> sumsInCurrency =
                values.stream()
                        .flatMap(v ->
                                v instanceof OrderPayments ? ((OrderPayments) v).getPayments().values().stream().map(p -> (SumInCurrencyPerOrder) p) :
                                        Arrays.asList((SumInCurrencyPerOrder) v).stream()
                        )
                        .distinct()
                        .filter(s -> filterCurrencyIsNull ||
                                s.getCurrency() == null && filterCurrencyIsMain ||
                                s.getCurrency() != null && filterCurrency.equals(s.getCurrency().getIsoName()))
                        .filter(s -> filterCurrencyRate == null || DecimalUtils.areEqual(s.getCurrencyRate(), filterCurrencyRate))
                        .collect(Collectors.toList());
        // The set holds null when kept sums have no currency, and null then counts as a currency
        // of its own.
        final Set<CurrencyEntity> currencies = sumsInCurrency.stream().map(SumInCurrencyPerOrder::getCurrency).collect(Collectors.toSet());

        if (sumsInCurrency.size() == 0) {
            // When nothing survives the filters, the result is zero sums with the main currency
            // rate rather than null.
            result = new SumInCurrencyPerOrder(BigDecimal.ZERO, BigDecimal.ZERO, null, TransactionCurrencyRateFunction.MAIN_CURRENCY_RATE, null);
        } else if (currencies.size() == 1) {
            // Если одна валюта, то возвращаем сумма в этой валюте
            final BigDecimal sum = sumsInCurrency.stream().map(SumInCurrency::getSum).reduce(BigDecimal::add).get();
            // Example: kept sums 10 and 5 in one currency, with original sums 900 and 450, give
            // sum 15 and original sum 1350 in that currency.
            final BigDecimal originalSum = sumsInCurrency.stream().map(SumInCurrency::getOriginalSum).reduce(BigDecimal::add).get();
            result = new SumInCurrencyPerOrder(sum, originalSum, currencies.iterator().next(), null, null);
        } else {
            // Если не одна, возвращем основную
            final BigDecimal originalSum = sumsInCurrency.stream().map(SumInCurrency::getOriginalSum).reduce(BigDecimal::add).get();
            // Only the original sums are totalled, and that total fills both fields with no
            // currency; for example, original sums 100 and 50 give 150 and 150.
            result = new SumInCurrencyPerOrder(originalSum, originalSum, null, null, null);
        }
        return result;
    }

    /**
     * Returns the key value of the first grouping strategy with the given id, or null when the map
     * is null or has no such strategy. The cast is unchecked, so a value of the wrong type fails
     * only at the caller's assignment.
     */
    private @Nullable <T extends Comparable> T getGroupKeyValue(@Nullable Map<FieldGroupStrategy, Comparable> groupKey, @NonNls String strategyId) {
        if (groupKey == null)
            return null;
        Optional<FieldGroupStrategy> strategy = groupKey.keySet().stream().filter(s -> strategyId.equals(s.getId())).findFirst();
        if (strategy.isPresent())
            // noinspection unchecked
            return (T) groupKey.get(strategy.get());
        return null;
    }

    @Override
    public Function<Collection<Comparable>, Comparable> getCollapseFunction() {
        // Passing a null group key turns off both filters, so every distinct sum is kept.
        return values -> collapse(values, null);
    }

    public String getCurrencyNoPaymentValue() {
        return currencyNoPaymentValue;
    }

    public void setCurrencyNoPaymentValue(String currencyNoPaymentValue) {
        this.currencyNoPaymentValue = currencyNoPaymentValue;
    }
}
