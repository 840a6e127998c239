/*
 * Parses CSV rows into price-list item rows, then merges them into the independent price list in
 * force at the date chosen by the user. If a list exists starting earlier, a new list is split off
 * from the chosen date to that list's end. If a list starts exactly on that date, it is edited in
 * place. If no list exists, an open-ended list is created. Depending on the clearExisting choice,
 * imported rows either replace all items or override only matching product/container pairs.
 * Validation messages from either path abort the whole import. Otherwise the edited and new lists
 * are returned together.
 */
package resto.transfer.csv.pricelists;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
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
import resto.back.store.pricelist.IndependentPriceList;
import resto.back.store.pricelist.IndependentPriceListItem;
import resto.back.store.pricelist.IndependentPriceListService;
import resto.back.store.pricelist.IndependentPriceListTable;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.transfer.csv.CommonImportFormat;
import resto.transfer.csv.DataSource;
import resto.transfer.csv.Field;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class IndependentPriceListImporter extends CommonImportFormat<IndependentPriceList, IndependentPriceListImporter> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public IndependentPriceListImporter(){
        // The same format field list is bound to the data source again in importData, so both
        // places must stay in step.
        super(IndependentPriceList.class, LocalizationUtil.getMessage(RestoServerResources.IndependentPriceList), "", "independent-price", Arrays.asList(IndependentPriceListFormat.values()));
    }

    @Override
    @NotNull
    public Collection<IndependentPriceList> importData(DataSource dataSource, Map<String, Object> choiceMap) {
        List<IndependentPriceListItemInfo> importItems = Lists.newArrayList();
        dataSource.setFields(Arrays.asList(IndependentPriceListFormat.values()));
        try {
            Map<Field, String> data = dataSource.read();
            // read returns null at end of input, and rows for which hasData is false are skipped.
            // Each row is preprocessed before checkData so checks see normalized values.
            while (data != null) {
                if (hasData(data)) {
                    data = preprocess(data);
                    checkData(data, choiceMap);
                    IndependentPriceListItemInfo item = newIndependentPriceListItem(data);
                    importItems.add(item);
                }
                data = dataSource.read();
            }
        } catch (Throwable t) {
            // Any failure while reading or converting a row is rethrown with the current row
            // number. Since merging starts only after this loop, no price list has been touched
            // yet when this happens.
            throw DisplayableException.message(RestoServerResources.Import_error_on_row, dataSource.itemNumber()).cause(t);
        }
        Collection<IndependentPriceList> newPriceLists = new ArrayList<>();
        Collection<IndependentPriceList> updatedPriceLists = new ArrayList<>();
        // filling in new and/or updated price lists
        Date dateFrom = Objects.requireNonNull((Date) choiceMap.get("priceListDateFrom"));
        // Both choice keys are mandatory, and a missing priceListDateFrom or clearExisting throws
        // here.
        boolean clearExisting = Objects.requireNonNull((boolean) choiceMap.get("clearExisting"));
        // The result is treated as the list in force on dateFrom; it may start earlier than
        // dateFrom or exactly on it.
        IndependentPriceList currentPriceList = RestoServiceLocator.get(IndependentPriceListTable.class).getByDate(IndependentPriceList.KEY_EMPTY, dateFrom);
        if(currentPriceList != null) {
            // A list starting earlier is left as is, and a new list from dateFrom to its dateTo is
            // added. For example, an existing list running to MAX_DATE yields a new list from
            // dateFrom to MAX_DATE.
            if(!currentPriceList.getDateFrom().equals(dateFrom)) {
                // if current price list found has a dateFrom lesser than the new one found in import file
                if(clearExisting) {
                    // create new price list with dateFrom from new price list in import file and dateTo from existing price list
                    IndependentPriceList newPriceList = new IndependentPriceList(dateFrom, currentPriceList.getDateTo());
                    importItems.forEach(t -> newPriceList.add(t.toItem()));
                    newPriceLists.add(newPriceList);
                } else {
                    IndependentPriceList priceListCopy = new IndependentPriceList(dateFrom, currentPriceList.getDateTo());
                    // Items are copied into new instances so that removeMatchedItems edits the
                    // copy, not the existing list's items.
                    Set<IndependentPriceListItem> newItems = currentPriceList.getItems().stream().map(item -> new IndependentPriceListItem(item.getNativeProduct(),
                            item.getContainerId(), item.getCostPrice(), item.getAllowablePriceDeviation())).collect(Collectors.toSet());
                    // Existing items with the same product and container as an import row are
                    // dropped first, so each imported row replaces its pair instead of duplicating
                    // it.
                    removeMatchedItems(newItems, importItems);
                    importItems.forEach(t->newItems.add(t.toItem()));
                    priceListCopy.setItems(newItems);
                    newPriceLists.add(priceListCopy);
                }
            } else {
                if(clearExisting) {
                    Collection<IndependentPriceListItem> newItems = new ArrayList<>();
                    importItems.forEach(t -> newItems.add(t.toItem()));
                    currentPriceList.setItems(newItems);
                    updatedPriceLists.add(currentPriceList);
                } else {
                    // A copy is edited because removeMatchedItems removes through the iterator;
                    // the list gets the result only via setItems.
                    Collection<IndependentPriceListItem> changedItems = new ArrayList<>(currentPriceList.getItems());
                    removeMatchedItems(changedItems, importItems);
                    importItems.forEach(t->changedItems.add(t.toItem()));
                    currentPriceList.setItems(changedItems);
                    updatedPriceLists.add(currentPriceList);
                }
            }
        } else {
            // With no list in force, the new list has no end date.
            IndependentPriceList newPriceList = new IndependentPriceList(dateFrom, DateUtils.MAX_DATE);
            importItems.forEach(t -> newPriceList.add(t.toItem()));
            newPriceLists.add(newPriceList);
        }
        List<String> messageList = new ArrayList<>();
        // Edited lists are only checked here, while new lists go through updatePriceLists, whose
        // messages are collected in the same list.
        updatedPriceLists.forEach(t -> messageList.addAll(IncomingPriceListServiceHelper.checkPriceList(t)));
        if (!newPriceLists.isEmpty()){
            messageList.addAll(IndependentPriceListService.updatePriceLists(newPriceLists, true, true).getMessages());
        }
        if (!messageList.isEmpty()) {
            // A single message of either kind fails the whole import, with all messages joined one
            // per line.
            throw new DisplayableException(messageList.stream().collect(Collectors.joining("\n")), RestoException.format("%s", updatedPriceLists));
        }
        // Edited lists come first, then new ones.
        updatedPriceLists.addAll(newPriceLists);
        return updatedPriceLists;
    }

    @NotNull
    private IndependentPriceListItemInfo newIndependentPriceListItem(@NotNull Map<Field, String> data) {
        Product product = (Product) IndependentPriceListFormat.PRODUCT.findValue(this, data);
        BigDecimal costPrice = (BigDecimal) IndependentPriceListFormat.PRICE.findValue(this, data);
        BigDecimal allowablePriceDeviation = (BigDecimal) IndependentPriceListFormat.ALLOWABLE_PRICE_DEVIATION.findValue(this, data);

        // A null container maps to Guid.EMPTY, so rows without a container still match existing
        // container-less items by id.
        Container container = IncomingPriceListImportHelper.getOrCreateContainer(
                product,
                data,
                IndependentPriceListFormat.CONTAINER,
                IndependentPriceListFormat.CONTAINER_CODE,
                IndependentPriceListFormat.CONTAINER_COUNT, this);

        Guid containerId = container == null ? Guid.EMPTY : container.getId();
        return new IndependentPriceListItemInfo(product, containerId, costPrice, allowablePriceDeviation);
    }

    private static void removeMatchedItems(Collection<IndependentPriceListItem> existingItems, Collection<IndependentPriceListItemInfo> importItems) {
        // Import rows are grouped by product. An existing item counts as matched when any row for
        // its product has an equal container id. For example, existing (P, c1, 10, 2) and import
        // (P, c1, null, 5) make the import row (P, c1, 10, 5) and drop the existing item.
        Multimap<Product, IndependentPriceListItemInfo> importItemsMap = Multimaps.index(importItems, IncomingPriceListItemInfo::getNativeProduct);
        Iterator<IndependentPriceListItem> existingIterator = existingItems.iterator();
        while(existingIterator.hasNext()) {
            IndependentPriceListItem existingItem = existingIterator.next();
            Collection<IndependentPriceListItemInfo> matchingImportItems = importItemsMap.get(existingItem.getNativeProduct());
            boolean matched = false;
            for (IndependentPriceListItemInfo importItem : matchingImportItems) {
                if (Objects.equals(existingItem.getContainerId(), importItem.getContainerId())) {
                    if (importItem.getCostPrice() == null)
                        importItem.setCostPrice(existingItem.getCostPrice());
                    if (importItem.getAllowablePriceDeviation() == null) importItem.setAllowablePriceDeviation(existingItem.getAllowablePriceDeviation());
                    matched = true;
                }
            }
            if (matched) {
                existingIterator.remove();
            }
        }
    }

    @Override
    protected IndependentPriceListImporter getAssistant() {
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
