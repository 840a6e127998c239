/*
 * Collects negative store balances, decides whether they can be lifted by inserting one automatic
 * incoming inventory per store, and inserts those inventories. Callers add items with
 * addNegativeBalance and then call correctNegativeBalances; it repeats isCorrectionPossible itself
 * and throws IllegalStateException when that returns false. Every date is taken from
 * getInventoriesDate: the earliest per-item correction date, aligned to the default inventory
 * document time. isCorrectionPossible fills the shared inventories multimap before it checks
 * anything. correctNegativeBalances reuses or creates a processed automatic inventory for each
 * store and raises each product by the largest correction its items need.
 */
package resto.back.store.recompute;

import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.DefaultDocumentTime;
import resto.back.store.IncomingInventory;
import resto.back.store.IncomingInventoryItem;
import resto.back.store.IncomingInventoryStep;
import resto.back.store.NegativeStoreBalanceItem;
import resto.back.store.Product;
import resto.back.store.ProductInventoryEvent;
import resto.back.store.Store;
import resto.back.store.dao.StoreEventsDao;
import resto.core.RestoServiceLocator;
import resto.db.XMLConverter;
import resto.front.CafeSetup;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

/**
 * Вспомогательный класс для автоматического вставления инвентаризаций,
 * предотвращающих отрицательный остаток. Собирает информацию об отрицательных
 * остатках, проверяет возможность вставки автоматической инвентаризации
 * для их исправления и сама вставляет инвентаризацию.
 */
public class AutomaticInventoriesHelper {
    /**
     * Items are kept in insertion order with no duplicate check. If the list is empty,
     * getInventoriesDate takes the minimum of an empty set, and Ordering.min throws
     * NoSuchElementException.
     */
    private final List<NegativeStoreBalanceItem> negativeBalances = Lists.newArrayList();
    /**
     * Даты существующих инвентаризаций по парам склад + продукт
     */
    private final Multimap<StoreProductPair, Date> inventories = ArrayListMultimap.create();

    /**
     * Добавить отрицательный остаток, который нужно исправить
     * @param item отрицательный остаток
     */
    public void addNegativeBalance(NegativeStoreBalanceItem item) {
        negativeBalances.add(item);
    }

    /**
     * Заполнить со склада информацию о существующих инвентаризациях
     */
    private void fillInventories() {
        // Only inventories at or after the insertion date are loaded, because an earlier one
        // cannot lie between the new inventory and a negative balance.
        Date inventoriesDate = getInventoriesDate();
        // Pairs are collected into a set, so each store and product is queried once even when it
        // has several negative items.
        Set<StoreProductPair> storeProductPairs = Sets.newHashSet(Iterables.transform(negativeBalances, NegativeStoreBalanceItem.FUNCTION_STORE_PRODUCT));
        for (StoreProductPair storeProduct : storeProductPairs) {
            Collection<ProductInventoryEvent> events = RestoServiceLocator.get(StoreEventsDao.class).getInventoryEvents(
                    storeProduct.getProduct(), storeProduct.getStore(), IntervalCriteria.greaterOrEqualsThan(inventoriesDate));
            for (ProductInventoryEvent event : events) {
                inventories.put(storeProduct, event.getDate());
            }
        }
    }

    /**
     * Проверить по собранной информации, можно ли вставлять инвентаризацию.
     * Невозможно в следующих случаях:
     * 1) Нет прав на изменение документов в закрытом периоде
     * 2) Существует инвентаризация после даты вставляемой инвентаризации,
     * но до даты отрицательного остатка
     * 3) За предлагаемую дату уже есть инвентаризация, но нет обработанной автоматической
     *
     * @return true, если можно вставлять инвентаризацию
     */
    public boolean isCorrectionPossible() {
        // This must run before the loops below, which read the inventories multimap it fills.
        fillInventories();
        Date invDate = getInventoriesDate();
        // The closing-period permission is checked at the insertion date for the set of
        // departments that own the affected stores.
        DocumentService.assertClosingPeriodPermission(invDate, Sets.newHashSet(Iterables.transform(negativeBalances, Functions.compose(Store.DEPARTMENT_FUNCTION, NegativeStoreBalanceItem.FUNCTION_STORE))));
        Multimap<StoreProductPair, NegativeStoreBalanceItem> itemsByStoreAndProduct = Multimaps.index(negativeBalances, NegativeStoreBalanceItem.FUNCTION_STORE_PRODUCT);
        Map<StoreProductPair, Date> maxNegDates = Maps.newHashMapWithExpectedSize(itemsByStoreAndProduct.size());
        for (Map.Entry<StoreProductPair, Collection<NegativeStoreBalanceItem>> entry : itemsByStoreAndProduct.asMap().entrySet()) {
            Collection<NegativeStoreBalanceItem> items = entry.getValue();
            // Only the latest negative date per pair is needed. Any inventory before it would
            // reset the balance that the inserted inventory is meant to fix.
            Date maxDate = Ordering.natural().max(Iterables.transform(items, NegativeStoreBalanceItem.FUNCTION_DATE));
            maxNegDates.put(entry.getKey(), maxDate);
        }
        for (Map.Entry<StoreProductPair, Collection<Date>> entry : inventories.asMap().entrySet()) {
            StoreProductPair storeProduct = entry.getKey();
            Date maxNegDate = maxNegDates.get(storeProduct);
            for (Date existingInventoryDate : entry.getValue()) {
                // Both comparisons are strict, so an inventory exactly at maxNegDate does not
                // block. For example, with invDate on day 5 at 09:00, the latest negative balance
                // on day 7 and an inventory on day 6, this returns false. maxNegDate is never null
                // here, because both maps are keyed by pairs taken from negativeBalances.
                if (existingInventoryDate.compareTo(invDate) > 0 && existingInventoryDate.compareTo(maxNegDate) < 0) {
                    // Существует инвентаризация после даты вставляемой инвентаризации (invDate)
                    // и до даты, в которой появился отрицательный остаток
                    return false;
                }
                // A clash at exactly invDate is allowed only when a processed automatic inventory
                // for that store exists at invDate, since correctNegativeBalances will edit that
                // document instead of adding a second one. The lookup matches by store only, not
                // by product.
                if (existingInventoryDate.equals(invDate) && getExistingAutomaticInventory(invDate, storeProduct.getStore()) == null) {
                    // За предлагаемую дату уже есть инвентаризация, не являющаяся обработанной автоматической
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Вычислить дату автоматических инвентаризаций для исправления отрицательных остатков:
     * самую раннюю из дат исправления отдельных остатков.
     */
    public Date getInventoriesDate() {
        // The set merges items that map to the same date, and the minimum is taken at the end.
        Set<Date> result = Sets.newHashSet();
        final DefaultDocumentTime defaultDocumentTime = DocumentService.getDefaultDocumentTime(DocumentType.INCOMING_INVENTORY);
        // If no default time is configured for incoming inventories, midnight is used.
        final LocalTime docTime = defaultDocumentTime != null ? defaultDocumentTime.getDefaultDocumentTime() : LocalTime.of(0, 0);
        for (NegativeStoreBalanceItem item : negativeBalances) {
            result.add(getItemCorrectionDate(docTime, item));
        }
        return Ordering.natural().min(result);
    }

    /**
     * Для переданного отрицательного остатка вычисляет, какой будет дата у документа-инвентаризации, исправляющего отрицательный остаток
     * @param docTime Время по умолчанию, с которым вставляется инвентаризация
     * @param item Остаток
     * @return Дата инвентаризации. Может оказаться на день раньше даты, на которую рассчитан остаток
     */
    private static Date getItemCorrectionDate(@NotNull LocalTime docTime, NegativeStoreBalanceItem item) {
        final LocalTime itemTime = DateUtils.toLocalTime(item.getDate());
        final LocalDate itemDate = DateUtils.toLocalDate(item.getDate());
        // This keeps the inventory from falling after the negative balance. With docTime 09:00, an
        // item at 08:30 on day 5 gives 09:00 on day 4, and an item at 09:00 or later on day 5
        // gives 09:00 on day 5.
        return itemTime.isBefore(docTime) ? DateUtils.toDate(itemDate.minusDays(1), docTime) : DateUtils.toDate(itemDate, docTime);
    }

    /**
     * Вставить автоматические инвентаризации
     * @throws IllegalStateException если нельзя вставлять инвентаризации
     */
    public void correctNegativeBalances() {
        // This runs the full check again, including the permission check and refilling
        // inventories, so the method cannot be used without it.
        Preconditions.checkState(isCorrectionPossible());
        Date inventoriesDate = getInventoriesDate();
        Account inventorySurplus = CafeSetup.getCafe().getAccounts().getInventorySurplus();
        Account inventoryShortage = CafeSetup.getCafe().getAccounts().getInventoryShortage();
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        // Items are grouped by store, because one inventory document is built and saved per store.
        Multimap<Store, NegativeStoreBalanceItem> itemsByStores = ArrayListMultimap.create();
        for (NegativeStoreBalanceItem item : negativeBalances) {
            itemsByStores.put(item.getStore(), item);
        }
        for (Map.Entry<Store, Collection<NegativeStoreBalanceItem>> entry : itemsByStores.asMap().entrySet()) {
            Store store = entry.getKey();
            Collection<NegativeStoreBalanceItem> items = entry.getValue();
            IncomingInventory inventory = getOrCreateInventory(inventoriesDate, inventorySurplus, inventoryShortage, store);
            for (Map.Entry<Product, BigDecimal> productEntry : getCorrectionAmounts(items).entrySet()) {
                Product product = productEntry.getKey();
                BigDecimal correctionAmount = productEntry.getValue();
                // This is the store balance at the insertion date, and it is used only when the
                // product needs a new line.
                BigDecimal prevAmount = transactionsDao.getTotalAmount(inventoriesDate, new StoreProductPair(store, product));
                IncomingInventoryItem itemToCorrect = null;
                for (IncomingInventoryItem existingItem : inventory.getItems()) {
                    if (existingItem.getProduct().equals(product)) {
                        itemToCorrect = existingItem;
                        break;
                    }
                }
                if (itemToCorrect != null) {
                    // An existing line already holds a counted quantity, so only the correction is
                    // added: 5 plus a correction of 3 gives 8. A new line gets the balance plus
                    // the correction: a balance of 2 and a correction of 3 give 5.
                    itemToCorrect.setAmount(itemToCorrect.getAmount().add(correctionAmount));
                } else {
                    inventory.addItem(product, correctionAmount.add(prevAmount));
                }
            }
            // Saving as PROCESSED is what lets getExistingAutomaticInventory find this document on
            // a later run.
            inventory.saveWithStatus(DocumentStatus.PROCESSED);
        }
    }

    /**
     * Returns either a new automatic inventory at step SECOND with a fresh document number, or a
     * deep clone of the existing processed automatic one, so edits are made on a copy of the
     * read-only document. The creation date is kept if present, and the modification date is set
     * to now.
     */
    private static IncomingInventory getOrCreateInventory(@NotNull Date inventoriesDate, Account inventorySurplus, Account inventoryShortage, Store store) {
        IncomingInventory existingIncomingInventory = getExistingAutomaticInventory(inventoriesDate, store);
        IncomingInventory incomingInventoryToUpdate;
        if (existingIncomingInventory == null) {
            incomingInventoryToUpdate = new IncomingInventory("", inventoriesDate, IncomingInventoryStep.SECOND, store, inventorySurplus, inventoryShortage);
            incomingInventoryToUpdate.setAutomatic(true);
            incomingInventoryToUpdate.setComment(LocalizationUtil.getMessage(RestoServerResources.IncomingInventory_automatic_prevention_of_negative_balance));
            incomingInventoryToUpdate.setDocumentNumber(DocumentService.getNewDocumentNumber(incomingInventoryToUpdate));
        } else {
            incomingInventoryToUpdate = XMLConverter.INSTANCE.deepClone(existingIncomingInventory, false);
        }
        Date currentDate = new Date();
        if (incomingInventoryToUpdate.getDateCreated() == null) {
            incomingInventoryToUpdate.setDateCreated(currentDate);
        }
        incomingInventoryToUpdate.setDateModified(currentDate);
        return incomingInventoryToUpdate;
    }

    @Nullable
    private static IncomingInventory getExistingAutomaticInventory(Date inventoriesDate, Store store) {
        // Equal bounds select documents dated exactly inventoriesDate. The first one that matches
        // the store, is automatic and is processed wins, and null means none matched.
        Collection<IncomingInventory> documents = RestoServiceLocator.get(DocumentsDao.class).getDocumentsReadOnly(IncomingInventory.class, IntervalCriteria.betweenInclusive(inventoriesDate, inventoriesDate));
        for (IncomingInventory existingInventory : documents) {
            if (existingInventory.getStore().equals(store) && existingInventory.isAutomatic() && existingInventory.getStatus() == DocumentStatus.PROCESSED) {
                return existingInventory;
            }
        }
        return null;
    }

    /**
     * Для каждого продукта вычисляет наибольшую поправку, нужную для устранения отрицательных остатков
     */
    private static Map<Product, BigDecimal> getCorrectionAmounts(Iterable<NegativeStoreBalanceItem> items) {
        Map<Product, BigDecimal> result = Maps.newHashMap();
        for (NegativeStoreBalanceItem item : items) {
            // For a negative movement, the correction is the negated resulting balance: an amount
            // of -5 with 2 before gives 3. For a zero or positive amount, it is the negated
            // balance before: 4 with -3 before gives 3.
            BigDecimal requiredCorrection = item.getAmount().signum() < 0 ? item.getAmount().add(item.getAmountBefore()).negate() : item.getAmountBefore().negate();
            // A product's value is replaced only by a larger correction, so each product keeps the
            // largest correction among its items.
            if (requiredCorrection.compareTo(DecimalUtils.guardNulls(result.get(item.getProduct()))) > 0) {
                result.put(item.getProduct(), requiredCorrection);
            }
        }
        return result;
    }
}
