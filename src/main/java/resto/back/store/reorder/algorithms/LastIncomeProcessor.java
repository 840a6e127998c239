/*
 * Collects what it needs from the last incoming invoices of store and product pairs, walked from
 * the newest back: process takes one invoice row and tells whether the pair is now complete,
 * processCache tells whether the pair is already answered from the shared cache,
 * filterLastIncomeDates drops the pairs it does not need, and done ends the walk.
 */
package resto.back.store.reorder.algorithms;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.StoreProductPair;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;

public interface LastIncomeProcessor {

    /** Takes the row; true when nothing more is needed for its store and product. */
    boolean process(@NotNull IncomingInvoice invoice, @NotNull IncomingInvoiceItem item, boolean isOutsidePeriod);

    /** True when the pair is answered from the cache, so no invoice has to be read for it. */
    boolean processCache(@NotNull StoreProductPair storeProductPair);

    /** Removes from the map the pairs this processor does not need. */
    void filterLastIncomeDates(@NotNull Map<StoreProductPair, Date> lastIncomeDates);

    void done();
}
