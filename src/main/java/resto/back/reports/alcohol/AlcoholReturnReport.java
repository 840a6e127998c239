/*
 * Holds the result of the return report: the store collection it was built for, which may be null,
 * and its items.
 */
package resto.back.reports.alcohol;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;
import resto.db.DataClass;

@DataClass
public class AlcoholReturnReport {

    @Nullable
    private final Collection<Store> stores;

    @NotNull
    private final Collection<AlcoholReturnReportItem> items;

    /**
     * Items default to Collections.emptyList(), which is immutable, so a report made this way
     * cannot be added to through getItems.
     */
    protected AlcoholReturnReport() {
        this(null, Collections.emptyList());
    }

    public AlcoholReturnReport(@Nullable Collection<Store> stores, @NotNull Collection<AlcoholReturnReportItem> items) {
        this.stores = stores;
        this.items = items;
    }

    @Nullable
    public Collection<Store> getStores() {
        return stores;
    }

    @NotNull
    public Collection<AlcoholReturnReportItem> getItems() {
        return items;
    }
}
