/*
 * Manages the delivery stop list: per terminal and product it stores a balance, turns the deleted
 * flag on or off, clears the list and records user events. Each method looks up the DAO through
 * RestoServiceLocator, queries rows for a terminal and product, and, when there are several, keeps
 * the one with the highest revision and hard-deletes the rest before changing it. The
 * setStopListItemsDeleted methods only set the flag and save, whereas clearAllStopLists first
 * records removal events and then deletes the rows.
 */
package resto.delivery.stopList.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.delivery.stopList.DeliveryStopListItem;
import resto.delivery.stopList.dao.DeliveryStopListItemDao;
import resto.delivery.terminal.DeliveryTerminal;
import resto.event.UserEventBuilder;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;

/**
 * Позволяет управлять стоп-листом доставки.
 */
@RemoteService(name = "deliveryStopList")
public class DeliveryStopListService {
    /**
     * Убирает все блюда для соответствующего терминала доставки из стоп-листа.
     */
    @UsesDB( requiresSync = false, write = true)
    public static void setStopListItemsDeleted(@NotNull final DeliveryTerminal terminal) {
        final DeliveryStopListItemDao stopListItemDao = RestoServiceLocator.get(DeliveryStopListItemDao.class);
        // Uses the query that includes already flagged rows, so those are set and saved again too.
        final List<DeliveryStopListItem> stopListItems = stopListItemDao.getAllDeliveryStopListsItems(terminal);
        for (DeliveryStopListItem stopListItem : stopListItems) {
            stopListItem.setDeleted(true);
            // Each row is saved on its own, which also evicts its terminal from the session every
            // time.
            stopListItemDao.saveOrUpdate(stopListItem);
        }
    }

    /**
     * Убирает выбранные блюда для соответствующего терминала доставки из стоп-листа.
     */
    @UsesDB( requiresSync = false, write = true)
    public static void setStopListItemsDeleted(@NotNull final DeliveryTerminal terminal, @NotNull final Set<Product> products){
        // Products are handled one at a time; a product with no row for this terminal is skipped,
        // nothing is created.
        for (Product product : products) {
            setStopListItemDeleted(terminal, product, true );
        }
    }

    /**
     * Убирает блюдо для соответствующего терминала доставки из стоп-листа.
     */
    @UsesDB( requiresSync = false, write = true)
    private static void setStopListItemDeleted(@NotNull final DeliveryTerminal terminal, @NotNull final Product product, @NotNull final boolean deleted) {
        final DeliveryStopListItemDao stopListItemsDao = RestoServiceLocator.get(DeliveryStopListItemDao.class);
        final List<DeliveryStopListItem> stopListItems = stopListItemsDao.getDeliveryStopListItems(terminal, product);
        // Without a row there is nothing to flag; with duplicates, only the kept row gets the new
        // flag.
        if (!stopListItems.isEmpty()) {
            final DeliveryStopListItem stopListItem = checkAndFixExceedDeliveryStopListItems(stopListItemsDao, stopListItems );
            stopListItem.setDeleted(deleted);
            stopListItemsDao.saveOrUpdate(stopListItem);
        }
    }

    /**
     * Сохраняет стоп-лист для соответствующего терминала доставки.
     */
    @UsesDB( requiresSync = false, write = true)
    public static void saveStopListItem(@NotNull final DeliveryTerminal terminal, @NotNull final Product product, @NotNull final BigDecimal balance ) {
        final DeliveryStopListItemDao stopListItemsDao = RestoServiceLocator.get(DeliveryStopListItemDao.class);
        final List<DeliveryStopListItem> stopListItems = stopListItemsDao.getDeliveryStopListItems(terminal, product);
        final DeliveryStopListItem stopListItem ;
        // No row yet: a new item is created with the given balance.
        if  (stopListItems.isEmpty()) {
            stopListItem = new DeliveryStopListItem(terminal, product, balance);
        } else {
            // Existing rows: the newest is kept and reused; e.g. a deleted row with balance 3,
            // saved with balance 5, becomes an active row with balance 5.
            stopListItem = checkAndFixExceedDeliveryStopListItems(stopListItemsDao, stopListItems );
            stopListItem.setBalance(balance);
            if (stopListItem.isDeleted()) {
                stopListItem.setDeleted(false);
            }
        }
        stopListItemsDao.saveOrUpdate(stopListItem);
    }

    /**
     * Проверяет корректность данных таблицы или исправляет их, если таблица уже содержала два и более записей для некоторого блюда .
     */
    @NotNull
    private static DeliveryStopListItem checkAndFixExceedDeliveryStopListItems(@NotNull DeliveryStopListItemDao stopListItemsDao,
                                                                               @NotNull List<DeliveryStopListItem> stopListItems ) {
        // Precondition: callers pass only non-empty lists, so an empty one is treated as an
        // assertion failure.
        if(stopListItems.isEmpty()) {
            throw new AssertionError("stopListItems is empty");
        }
        DeliveryStopListItem actualStopListItem = stopListItems.get(0);
        if(stopListItems.size() > 1){
            for (int i=1; i < stopListItems.size(); i++){
                // Strict comparison keeps the earliest of equal revisions; for revisions [4, 7, 7]
                // the item at index 1 wins.
                if (stopListItems.get(i).getRevision() > actualStopListItem.getRevision()) {
                    actualStopListItem = stopListItems.get(i);
                }
            }
            // Changes the caller's list: once the kept item is taken out, everything left is
            // hard-deleted, so [4, 7] deletes the row at revision 4.
            stopListItems.remove(actualStopListItem);
            stopListItemsDao.removeItems(stopListItems);
        }
        return actualStopListItem;
    }

    /**
     * Возвращает стоп-лист-элементы по ревизии.
     */
    @NotNull
    public static Collection<DeliveryStopListItem> getAllDeliveryStopListItems(final int revision) {
        // Delegates to the DAO query that skips the deleted-flag filter, so flagged rows are
        // returned too.
        final DeliveryStopListItemDao stopListItemsDao = RestoServiceLocator.get(DeliveryStopListItemDao.class);
        return stopListItemsDao.getAllDeliveryStopListItems(revision);
    }

    /**
     * Сбрасывает стоп-лист.
     */
    public static void clearAllStopLists() {
        final DeliveryStopListItemDao stopListItemDao = RestoServiceLocator.get(DeliveryStopListItemDao.class);
        // Only rows not flagged as deleted are cleared; flagged rows stay in the table.
        final List<DeliveryStopListItem> deliveryStopListItemList = stopListItemDao.getDeliveryStopListsItems();
        // Events are written before the rows are deleted, reading terminal name, product name and
        // balance from the same items.
        fireRemovedFromStopList(deliveryStopListItemList);
        stopListItemDao.removeItems(deliveryStopListItemList);
    }

    /**
     * Сохраняет событие об удалении блюда из стоп-листа.
     */
    @UsesDB(write = true, requiresSync = false)
    public static void  fireRemovedFromStopList(DeliveryStopListItem removedStopListItem) {
        // The event is saved in the current session, so it is written in the same transaction as
        // the surrounding work.
        final UserEventBuilder builder = new UserEventBuilder("removedFromStopList");
        setCommonStopListAttributes(removedStopListItem, builder);
        HibernateSession.get().save(builder.getEvent());
    }

    public static void  fireRemovedFromStopList(List<DeliveryStopListItem> removedStopListItems) {
        for (DeliveryStopListItem sli : removedStopListItems) {
            // An event is recorded only for items whose terminal does not belong to the current
            // department.
            boolean fireEventNeeded = !sli.getDeliveryTerminal().belongsToCurrentDepartment();
            if (fireEventNeeded) {
                fireRemovedFromStopList(sli);
            }
        }
    }

    /**
     * Fills the event with the terminal name, the product name and the item's current balance.
     */
    private static void setCommonStopListAttributes(DeliveryStopListItem stopListItem, UserEventBuilder builder) {
        builder.setAttribute("deliveryTerminal", stopListItem.getDeliveryTerminal().getName());
        builder.setAttribute("deliveryProduct", stopListItem.getProduct().getName());
        builder.setAttribute("deliveryStopListBalance", stopListItem.getBalance());
    }
}
