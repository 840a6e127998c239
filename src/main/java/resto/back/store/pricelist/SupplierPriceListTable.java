/*
 * Keeps supplier price lists as a time-based table keyed by the supplier User, inheriting date
 * lookup from TimeTable, and adds a lookup of one price list item by product and container at a
 * given date.
 */
package resto.back.store.pricelist;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDaoFactory;
import resto.db.Guid;
import resto.front.User;

/**
 * Таблица списков цен поставщика
 */
public class SupplierPriceListTable extends TimeTable<User, SupplierPriceList> {

    public SupplierPriceListTable(TimeTableItemDaoFactory itemDaoFactory) {
        super(SupplierPriceList.class, SupplierPriceList.SUPPLIER, itemDaoFactory);
    }

    @Override
    protected boolean isRecomputeNeeded(SupplierPriceList newItem, SupplierPriceList oldItem) {
        // Always reports that replacing a price list needs no recompute, whatever changed between
        // the old and new list.
        return false;
    }

    @Nullable
    public SupplierPriceListItem getItemByDate(@NotNull Date date,
                                               @NotNull Product supplierProduct,
                                               @NotNull Guid containerId,
                                               @NotNull User supplier) {
        // The price list in effect at the date is resolved first; if the supplier has none, no
        // item can match.
        SupplierPriceList priceList = getByDate(supplier, date);
        if (priceList == null) return null;

        // Product and container must both match; if several items match, findAny gives no
        // guarantee which is returned, and an item with a null container id would throw here.
        return priceList.getItems().stream()
                .filter(s -> supplierProduct.equals(s.getSupplierProduct()) && s.getContainerId().equals(containerId))
                .findAny()
                .orElse(null);
    }
}
