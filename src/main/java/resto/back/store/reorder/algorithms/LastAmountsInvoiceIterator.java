/*
 * Looks up, for a date and a set of store-product pairs, the supplier and amount of the last
 * incoming invoice item, passing the iterator's supplier filter to the processor.
 */
package resto.back.store.reorder.algorithms;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.front.User;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public class LastAmountsInvoiceIterator extends LastIncomesInvoiceIterator {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public LastAmountsInvoiceIterator(@Nullable User supplier) {
        super(supplier);
    }

    @NotNull
    public Map<StoreProductPair, Pair<User, BigDecimal>> getAmounts(
            @NotNull Date date,
            @NotNull Collection<StoreProductPair> productsAndStores)
    {
        LOG.debug("getAmounts begin");
        // A fresh map per call is filled by the processor while iterate runs and is then returned;
        // pairs the processor never records stay absent.
        Map<StoreProductPair, Pair<User, BigDecimal>> resultAmounts = Maps.newHashMap();
        iterate(date, productsAndStores, new LastAmountsIncomeProcessor(supplier, resultAmounts));
        LOG.debug("getAmounts end");
        return resultAmounts;
    }
}
