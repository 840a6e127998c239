/*
 * Reads the items of price lists (menu prices of products per department on a date), from the
 * loaded entities or from the database depending on the service context; it is also a time-table
 * item DAO, so all items valid on a date can be processed.
 */
package resto.chain.menu.dao;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.store.Product;
import resto.back.timetable.TimeTableItemDao;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dto.PriceListItemDto;

public interface PriceListItemDao extends TimeTableItemDao<PriceListItemKey, PriceListItem> {

    /**
     * Элементы прайс-листа, созданные документом.
     */
    Collection<PriceListItem> getBy(AbstractDocument<?> doc);

    /**
     * Элементы прайс-листов, действующие на дату (или следующие за ней при getNextPrices),
     * для отделений и продуктов; null - без ограничения.
     */
    Map<PriceListItemKey, PriceListItem> getPriceListsItemsBy(@NotNull Date day,
                                                              @Nullable Collection<DepartmentEntity> departments,
                                                              @Nullable Set<Product> products,
                                                              boolean getNextPrices);

    /**
     * То же в виде DTO, только изменившиеся после известной клиенту ревизии и дня.
     */
    Map<PriceListItemKey, PriceListItemDto> getPriceListsItemDtosBy(@NotNull Date day,
                                                                    @Nullable Collection<DepartmentEntity> departments,
                                                                    @Nullable Set<Product> products,
                                                                    boolean getNextPrices,
                                                                    int knownRevision,
                                                                    @Nullable Date knownDay);
}
