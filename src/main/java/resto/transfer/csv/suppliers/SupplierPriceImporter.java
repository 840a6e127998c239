/*
 * Imports supplier price lists from a tabular data source. Each non-empty row is validated and
 * turned into a SupplierPriceListItemInfo, and the rows are grouped by supplier. For each
 * supplier, the rows are merged into the price list found for the chosen start date, or into a new
 * list. The "priceListDateFrom" and "clearExisting" choices decide whether existing items are
 * replaced or kept, and removeMatchedItems decides which existing items an imported row displaces.
 * Updated lists are only checked, while new lists go through SupplierPriceListService. Any message
 * from either step aborts the import.
 */
package resto.transfer.csv.suppliers;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.store.Container;
import resto.back.store.Product;
import resto.back.store.pricelist.IncomingPriceListServiceHelper;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.back.store.pricelist.SupplierPriceListService;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.transfer.csv.CommonImportFormat;
import resto.transfer.csv.DataSource;
import resto.transfer.csv.Field;
import resto.transfer.csv.pricelists.IncomingPriceListImportHelper;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Passes itself to every SupplierPriceFormat.findValue call and returns itself as the assistant,
 * so all column lookups resolve against this instance.
 */
public class SupplierPriceImporter extends CommonImportFormat<SupplierPriceList, SupplierPriceImporter> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public SupplierPriceImporter() {
        // The column set is every SupplierPriceFormat constant, the same list importData installs
        // on the data source before reading.
        super(SupplierPriceList.class,
                LocalizationUtil.getMessage(RestoServerResources.PriceListOfSuppliers),
                "",
                "suppliers-price",
                Arrays.asList(SupplierPriceFormat.values()));
    }

    @NotNull
    @Override
    public Collection<SupplierPriceList> importData(DataSource dataSource, Map<String, Object> choiceMap) {
        // Разбросаем всё считанное по поставщикам
        Multimap<User, SupplierPriceListItemInfo> result = ArrayListMultimap.create();

        // Fields must be set before the first read so each row map is keyed by the
        // SupplierPriceFormat columns used in the lookups below.
        dataSource.setFields(Arrays.asList(SupplierPriceFormat.values()));
        try {
            // read returns null at the end of input; blank rows are dropped by hasData before
            // preprocessing or checking.
            for (Map<Field, String> data = dataSource.read(); data != null; data = dataSource.read()) {
                if (hasData(data)) {
                    data = preprocess(data);
                    checkData(data, choiceMap);
                    SupplierPriceListItemInfo item = newSupplierPriceListItem(data);
                    User supplier = (User) SupplierPriceFormat.SUPPLIER.findValue(this, data);
                    result.put(supplier, item);
                }
            }
        } catch(Throwable t) {
            // Any failure while reading, checking or looking up values is reported with the
            // current row number, and the import stops before any price list is built.
            throw DisplayableException.message(RestoServerResources.Import_error_on_row, dataSource.itemNumber()).cause(t);
        }

        Collection<SupplierPriceList> newPriceLists = new ArrayList<>();
        Collection<SupplierPriceList> updatedPriceLists = new ArrayList<>();

        SupplierPriceListTable priceListTable = RestoServiceLocator.get(SupplierPriceListTable.class);

        // Both choices are required; a missing entry throws NullPointerException here, after all
        // rows have already been read.
        Date dateFrom = Objects.requireNonNull((Date) choiceMap.get("priceListDateFrom"));
        boolean clearExisting = Objects.requireNonNull((Boolean) choiceMap.get("clearExisting"));

        // Строим списки
        for (Map.Entry<User, Collection<SupplierPriceListItemInfo>> entry : result.asMap().entrySet()) {
            User supplier = entry.getKey();
            Collection<SupplierPriceListItemInfo> importItems = entry.getValue();

            // взять актуальный прайс
            SupplierPriceList currentPriceList = priceListTable.getByDate(supplier, dateFrom);

            if (currentPriceList != null) {
                // Same start date: the existing list object is edited in place and is later only
                // validated, not passed to updatePriceLists.
                if (currentPriceList.getDateFrom().equals(dateFrom)) {
                    // Обновить имеющийся прайс с той же датой начала
                    if (clearExisting) {
                        Collection<SupplierPriceListItem> newItems = new ArrayList<>();
                        importItems.forEach(t -> newItems.add(t.toItem()));
                        currentPriceList.setItems(newItems);
                        updatedPriceLists.add(currentPriceList);
                    } else {
                        // Merging drops existing items that an imported row displaces, then
                        // appends every imported row, so the import both replaces and adds.
                        // removeMatchedItems also fills blank prices on the imported rows, which
                        // is why it must run before toItem.
                        Collection<SupplierPriceListItem> changedItems = new ArrayList<>(currentPriceList.getItems());
                        removeMatchedItems(changedItems, importItems);
                        importItems.forEach(t -> changedItems.add(t.toItem()));

                        currentPriceList.setItems(changedItems);
                        updatedPriceLists.add(currentPriceList);
                    }
                } else {
                    // Создать новый прайс
                    if (clearExisting) {
                        // The new list starts at dateFrom and inherits the end date of the current
                        // list, covering the rest of that list's period.
                        SupplierPriceList priceList = new SupplierPriceList(supplier,
                                dateFrom, currentPriceList.getDateTo());
                        importItems.forEach(t -> priceList.add(t.toItem()));

                        newPriceLists.add(priceList);
                    } else {
                        // Создать новый прайс на основе имеющегося
                        SupplierPriceList priceListCopy = new SupplierPriceList(currentPriceList.getSupplier(),
                                dateFrom, currentPriceList.getDateTo());

                        // Existing items are copied into fresh objects so the new list shares no
                        // item instances with the current one; because this is a HashSet, copies
                        // that are equal collapse into one.
                        Set<SupplierPriceListItem> newItems = new HashSet<>();
                        for (SupplierPriceListItem item : currentPriceList.getItems()) {
                            newItems.add(new SupplierPriceListItem(item.getNativeProduct(), item.getSupplierProduct(),
                                    item.getContainerId(), item.getCostPrice(),  item.getAllowablePriceDeviation()));
                        }

                        removeMatchedItems(newItems, importItems);
                        importItems.forEach(t -> newItems.add(t.toItem()));

                        priceListCopy.setItems(newItems);
                        newPriceLists.add(priceListCopy);
                    }
                }
            } else {
                // Создать новый прайс
                SupplierPriceList priceList = new SupplierPriceList(supplier, dateFrom, DateUtils.MAX_DATE);
                importItems.forEach(t -> priceList.add(t.toItem()));

                newPriceLists.add(priceList);
            }
        }

        List<String> messageList = new ArrayList<>();
        // Messages are gathered from both paths so every problem is reported at once rather than
        // stopping at the first.
        updatedPriceLists.forEach(t -> messageList.addAll(IncomingPriceListServiceHelper.checkPriceList(t)));
        if (!newPriceLists.isEmpty()) {
            messageList.addAll(SupplierPriceListService.updatePriceLists(newPriceLists, true, true).getMessages());
        }

        // Messages are joined with newlines into one exception; the updated lists are attached
        // only as formatted detail.
        if (!messageList.isEmpty()) {
            throw new DisplayableException(messageList.stream().collect(Collectors.joining("\n")),
                RestoException.format("%s", updatedPriceLists));
        }

        // On success, the result lists the updated price lists first and the new ones after them.
        updatedPriceLists.addAll(newPriceLists);

        return updatedPriceLists;
    }

    @NotNull
    private SupplierPriceListItemInfo newSupplierPriceListItem(@NotNull Map<Field, String> data) {
        Product nativeProduct = (Product) SupplierPriceFormat.NATIVE_PRODUCT.findValue(this, data);
        Product supplierProduct = (Product) SupplierPriceFormat.SUPPLIER_PRODUCT.findValue(this, data);
        // Cost price and deviation may be null here, because the item info accepts null for both;
        // they stay null until removeMatchedItems or toItem deals with them.
        BigDecimal costPrice = (BigDecimal) SupplierPriceFormat.PRICE.findValue(this, data);
        BigDecimal allowablePriceDeviation = (BigDecimal) SupplierPriceFormat.ALLOWABLE_PRICE_DEVIATION.findValue(this, data);
        Container container = IncomingPriceListImportHelper.getOrCreateContainer(nativeProduct, data,
                SupplierPriceFormat.CONTAINER, SupplierPriceFormat.CONTAINER_CODE, SupplierPriceFormat.CONTAINER_COUNT, this);
        // A row without a container gets Guid.EMPTY, which removeMatchedItems treats as displacing
        // an existing item with the same product pair whatever its container.
        Guid containerId = container == null ? Guid.EMPTY : container.getId();

        return new SupplierPriceListItemInfo(nativeProduct, supplierProduct, containerId, costPrice, allowablePriceDeviation);
    }

    /**
     * Needs a collection whose iterator supports remove; both callers pass an ArrayList or a
     * HashSet. It mutates the import rows it matches as well as the existing collection.
     */
    private static void removeMatchedItems(Collection<SupplierPriceListItem> existingItems,
                                           Collection<SupplierPriceListItemInfo> importItems) {
        // Индексируем данные для быстрого поиска
        Multimap<Pair<Product, Product>, SupplierPriceListItemInfo> importItemsMap = 
                Multimaps.index(importItems, info -> Pair.create(info.getNativeProduct(), info.getSupplierProduct()));
        // проходим по списку имеющихся и удаляем совпавшие с импортируемыми
        Iterator<SupplierPriceListItem> existingIterator = existingItems.iterator();
        while (existingIterator.hasNext()) {
            SupplierPriceListItem existingItem = existingIterator.next();
            Collection<SupplierPriceListItemInfo> matchingImportItems = importItemsMap.get(Pair.create(
                    existingItem.getNativeProduct(), existingItem.getSupplierProduct()));
            // удаляем не более одного раза, даже если совпало несколько импортируемых позиций
            boolean matched = false;
            for (SupplierPriceListItemInfo importItem : matchingImportItems) {
                // Prices are copied only from an item with exactly the same container. For
                // example, an existing cost of 12.50 and an imported null cost leave the import
                // row at 12.50, so a blank cell keeps the old price.
                if (Objects.equals(existingItem.getContainerId(), importItem.getContainerId())) {
                    if (importItem.getCostPrice() == null) {
                        importItem.setCostPrice(existingItem.getCostPrice());
                    }
                    if (importItem.getAllowablePriceDeviation() == null) {
                        importItem.setAllowablePriceDeviation(existingItem.getAllowablePriceDeviation());
                    }
                }
                // Removal is looser than price copying. With existing (A, A, container X): an
                // import (A, A, Y) keeps it; (A, A, EMPTY) or (A, A, X) removes it. With existing
                // (A, B, X), an import (A, B, Y) removes it, because the products differ.
                if (!Objects.equals(importItem.getNativeProduct(), importItem.getSupplierProduct()) ||
                        Objects.equals(importItem.getContainerId(), Guid.EMPTY) ||
                        Objects.equals(existingItem.getContainerId(), importItem.getContainerId())) {
                    matched = true;
                }
            }
            // Removal waits until all candidates are inspected, so each existing item is removed
            // at most once and every matching import row still gets its prices filled.
            if (matched) {
                existingIterator.remove();
            }
        }
    }

    @Override
    protected SupplierPriceImporter getAssistant() {
        return this;
    }

    @Override
    public boolean isClearSupported() {
        return true;
    }

    @Override
    public void clearExisting() {
    }
}
