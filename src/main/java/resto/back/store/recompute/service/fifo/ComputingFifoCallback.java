/*
 * Builds the FIFO price table for one store-product pair by adding a price entry each time the
 * value of the income being consumed changes. The processor calls processWriteoff for each
 * write-off in date order and finally calls processLastIncome with the income that is still
 * current. Both paths go through createPriceTableItem, which compares the income's value with
 * currentValue and dates the entry using currentDate, state kept between calls. Entries are keyed
 * by date, so a later entry on the same date replaces an earlier one, and getPriceTableItems
 * returns them in ascending date order.
 */
package resto.back.store.recompute.service.fifo;

import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionWrapper;
import resto.back.reports.StoreProductPair;
import resto.back.store.recompute.PriceTableItem;
import resto.back.store.recompute.ProductValue;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Callback для накопления значений в таблице ценообразования.
 */
class ComputingFifoCallback implements FifoCallback {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final SortedMap<Date, PriceTableItem> priceTableItems;
    /**
     * The value in effect before the next entry. It starts as the value passed in, which is null
     * when the opening balance is not positive, and changes whenever an entry is added.
     */
    @Nullable
    private ProductValue currentValue;
    /**
     * Date of the last added entry. It is null until the first entry, so the nullsFirst ordering
     * then picks the income date.
     */
    @Nullable
    private Date currentDate;

    private final StoreProductPair storeProductPair;

    public ComputingFifoCallback(StoreProductPair storeProductPair, @Nullable ProductValue currentValue) {
        this.storeProductPair = storeProductPair;
        this.priceTableItems = Maps.newTreeMap();
        this.currentValue = currentValue;
    }

    public Collection<PriceTableItem> getPriceTableItems() {
        return priceTableItems.values();
    }

    @Override
    public void processWriteoff(@NotNull TransactionWrapper writeoff,
                                @NotNull List<Pair<TransactionWrapper, ProductValue>> incomesMap,
                                @Nullable TransactionWrapper currentIncome,
                                @NotNull BigDecimal writeoffSum) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("processWriteoff(%s, %s, %s)", writeoff, currentIncome, writeoffSum));
        }
        // The sum the queue computed is written back onto the write-off before any entry is made,
        // even when currentIncome is null.
        writeoff.setSum(writeoffSum);

        // Без текущего прихода запись в таблицу цен не создается.
        if (currentIncome != null) {
            createPriceTableItem(writeoff.getDate(), currentIncome);
        }
    }

    private void createPriceTableItem(Date writeoffDate, TransactionWrapper income) {
        ProductValue value = income.getProductValue();
        // Only a change of value adds an entry, so consecutive write-offs that draw on the same
        // value add nothing.
        if (!value.equals(currentValue)) {
            @NotNull Date date;
            if (writeoffDate != null && currentValue != null) {
                // Значение меняется при списании, поэтому запись датируется датой списания.
                date = writeoffDate;
            } else {
                // This branch runs when there is no write-off date (the last income) or no earlier
                // value. Taking the later of the income date and the last entry date keeps entries
                // from going back in time: an income on the 3rd after an entry on the 5th is dated
                // the 5th and replaces that entry.
                date = Ordering.natural().nullsFirst().max(income.getDate(), currentDate);
            }
            priceTableItems.put(date, new PriceTableItem(date, storeProductPair, value));
            currentValue = value;
            currentDate = date;
        }
    }

    @Override
    public void processLastIncome(@NotNull TransactionWrapper income) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("processLastIncome(income=%s)", income));
        }
        // A null write-off date forces the income-date rule in createPriceTableItem.
        createPriceTableItem(null, income);
    }

    @Override
    public String toString() {
        return String.format("ComputingFifoCallback{currentValue=%s, , storeProductPair=%s}",
                currentValue, storeProductPair);
    }
}
