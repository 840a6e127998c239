/*
 * Date-indexed table of independent price lists built on the generic TimeTable, keyed through
 * IndependentPriceList.KEY and given the item DAO factory by its caller.
 */
package resto.back.store.pricelist;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDaoFactory;
import resto.db.Guid;

public class IndependentPriceListTable extends TimeTable<IndependentPriceListKey, IndependentPriceList> {

    public IndependentPriceListTable(TimeTableItemDaoFactory itemDaoFactory) {
        super(IndependentPriceList.class, IndependentPriceList.KEY, itemDaoFactory);
    }

    @Override
    protected boolean isRecomputeNeeded(IndependentPriceList newItem, IndependentPriceList oldItem) {
        // Returns false for every pair of lists, so this table never reports a recompute as
        // needed.
        return false;
    }

    /**
     * Получить элемент прайс-листа, актуального на указанную дату, для продукта и контейнера.
     *
     * @param nativeProduct продукт
     * @return {@code null} - отсутсвует, иначе найденный элемент
     */
    @Nullable
    public IndependentPriceListItem getItemByDate(@NotNull Date date,
                                                  @NotNull Product nativeProduct,
                                                  @NotNull Guid containerId) {
        // Every independent list carries KEY_EMPTY as its key, so that is the key to look up by;
        // when no list is returned, the method returns null.
        IndependentPriceList priceList = getByDate(IndependentPriceList.KEY_EMPTY, date);
        return priceList == null ? null : priceList.getItems().stream()
                .filter(item -> item.getNativeProduct().equals(nativeProduct) &&
                        item.getContainerId().equals(containerId))
                .findAny()
                .orElse(null);
    }

}
