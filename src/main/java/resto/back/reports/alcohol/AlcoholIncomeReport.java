/*
 * Holds the result of the alcohol income report: the store collection it was built for, which may
 * be null, and its items.
 */
package resto.back.reports.alcohol;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;
import resto.db.DataClass;

@DataClass
public class AlcoholIncomeReport {

    @Nullable
    private final Collection<Store> stores;

    @NotNull
    private final Collection<AlcoholIncomeReportItem> items;

    /**
     * An empty report with no stores; its items are immutable.
     */
    protected AlcoholIncomeReport() {
        this(null, Collections.emptyList());
    }

    public AlcoholIncomeReport(@Nullable Collection<Store> stores, @NotNull Collection<AlcoholIncomeReportItem> items) {
        this.stores = stores;
        this.items = items;
    }

    @Nullable
    public Collection<Store> getStores() {
        return stores;
    }

    @NotNull
    public Collection<AlcoholIncomeReportItem> getItems() {
        return items;
    }
}
