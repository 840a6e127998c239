/*
 * Purchasing report filter chosen in the back office: keeps invoice items whose invoice supplier
 * is one of the given suppliers and whose store is one of the given stores. A null or empty set
 * puts no restriction on its dimension.
 */
package resto.back.reports.purchasing;

import com.google.common.base.Predicate;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Store;
import resto.front.User;

public class BackOfficePurchasingReportFilter implements Predicate<IncomingInvoiceItem> {

    private final Set<User> suppliers;
    private final Set<Store> stores;

    public BackOfficePurchasingReportFilter(@Nullable Set<User> suppliers, @Nullable Set<Store> stores) {
        // Copied, so later changes to the caller's sets do not change the filter.
        this.suppliers = suppliers == null ? Collections.emptySet() : new HashSet<>(suppliers);
        this.stores = stores == null ? Collections.emptySet() : new HashSet<>(stores);
    }

    @Override
    public boolean apply(@Nullable IncomingInvoiceItem item) {
        if (item == null) {
            return false;
        }
        return (suppliers.isEmpty() || suppliers.contains(item.getInvoice().getSupplier()))
                && (stores.isEmpty() || stores.contains(item.getStore()));
    }
}
