/*
 * Data access for delivery stop-list items, each tying a product to a delivery terminal, built on
 * typed criteria queries and the current Hibernate session. Read methods filter by terminal,
 * product, the deleted flag or revision; the flag is a soft delete, while the removeItems
 * overloads delete rows outright. The terminal-based overloads first query the matching rows, then
 * pass them to the collection overload, which deletes them one at a time, and return the same list
 * so callers know what went.
 */
package resto.delivery.stopList.dao;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.delivery.stopList.DeliveryStopListItem;
import resto.delivery.terminal.DeliveryTerminal;
import resto.rpc.UsesDB;

/**
 * Позволяет работать со стоп-лист-елментами.
 */
public class DeliveryStopListItemDao {
    /**
     * Удаление блюд из стоп-листа доставки.
     */
    @UsesDB(write = true, requiresSync = false)
    public List<DeliveryStopListItem> removeItems(@NotNull final DeliveryTerminal terminal, @NotNull final Set<Product> products) {
        // The lambda queries the rows of this terminal whose product is in the part of the set it
        // is given, and the list split1 returns is what gets deleted.
        final List<DeliveryStopListItem> toRemove = PropertyUtil.split1(products, productsPart -> {
            return TypedCriteria.forClass(DeliveryStopListItem.class)
                    .add(DeliveryStopListItem.DELIVERY_TERMINAL_ID.isEqualTo(terminal.getId()))
                    .add(DeliveryStopListItem.PRODUCT.isIn(productsPart))
                    .list();
        });
        // Deletion starts only after the full list is gathered; the returned list holds the very
        // objects just deleted.
        removeItems(toRemove);
        return toRemove;
    }

    /**
     * Удаление блюд из стоп-листа доставки.
     */
    @UsesDB(write = true, requiresSync = false)
    public void removeItems(@NotNull final Collection<DeliveryStopListItem> removed) {
        // Rows are deleted one by one through the current session; an empty collection does
        // nothing.
        for (final DeliveryStopListItem item : removed) {
            HibernateSession.get().delete(item);
        }
    }

    /**
     * Удаление блюд из стоп-листа доставки для терминала
     */
    @UsesDB(write = true, requiresSync = false)
    public List<DeliveryStopListItem> removeItems(@NotNull final DeliveryTerminal terminal) {
        // No deleted-flag filter here, so soft-deleted rows of the terminal are deleted as well.
        List<DeliveryStopListItem> removed = TypedCriteria.forClass(DeliveryStopListItem.class)
                .add(DeliveryStopListItem.DELIVERY_TERMINAL_ID.isEqualTo(terminal.getId())).list();
        removeItems(removed);
        return removed;
    }

    /**
     * Сохраняет или обновляет стоп-лист-элемент
     */
    @UsesDB(write = true, requiresSync = false)
    public void saveOrUpdate(@NotNull final DeliveryStopListItem stopListItem) {
        // Evicting the terminal detaches it from the session, so pending changes to that terminal
        // object are not flushed along with the item.
        HibernateSession.get().evict(stopListItem.getDeliveryTerminal());
        HibernateSession.get().saveOrUpdate(stopListItem);
    }

    /**
     * Возвращает стоп-лист-элемент по терминалу и продукту
     */
    @UsesDB(write = false, requiresSync = false)
    @NotNull
    public List<DeliveryStopListItem> getDeliveryStopListItems(@NotNull DeliveryTerminal terminal, @NotNull Product product) {
        // Returns a list because several rows may exist for one terminal and product; the service
        // collapses such duplicates.
        return TypedCriteria.forClass(DeliveryStopListItem.class)
                .add(DeliveryStopListItem.PRODUCT.isEqualTo(product))
                .add(DeliveryStopListItem.DELIVERY_TERMINAL_ID.isEqualTo(terminal.getId())).list();
    }

    /**
     * Возвращает все стоп-лист-элементы для терминала (включая удаленные). Использовать с осторожностью!
     */
    @UsesDB(write = false, requiresSync = false)
    @NotNull
    public List<DeliveryStopListItem> getAllDeliveryStopListsItems(@NotNull final DeliveryTerminal terminal) {
        // Adds no deleted-flag filter, so soft-deleted rows are included.
        return TypedCriteria.forClass(DeliveryStopListItem.class)
                .add(DeliveryStopListItem.DELIVERY_TERMINAL_ID.isEqualTo(terminal.getId())).list();
    }

    /**
     * Возвращает все не удаленные стоп-лист-элементы для терминала.
     */
    @UsesDB(write = false, requiresSync = false)
    @NotNull
    public List<DeliveryStopListItem> getDeliveryStopListsItems(@NotNull final DeliveryTerminal terminal) {
        // Same terminal filter as above, but only rows whose deleted flag is false.
        return TypedCriteria.forClass(DeliveryStopListItem.class)
                .add(DeliveryStopListItem.DELIVERY_TERMINAL_ID.isEqualTo(terminal.getId()))
                .add(DeliveryStopListItem.DELETED.isEqualTo(false)).list();
    }

    /**
     * Возвращает все не удаленные стоп-лист-элементы.
     */
    @UsesDB(write = false, requiresSync = false)
    @NotNull
    public List<DeliveryStopListItem> getDeliveryStopListsItems() {
        // Spans every terminal, keeping only rows not flagged as deleted.
        return TypedCriteria.forClass(DeliveryStopListItem.class)
                .add(DeliveryStopListItem.DELETED.isEqualTo(false)).list();
    }

    /**
     * Revision filtering is left entirely to HibernateUtil.getAllByRevision; no deleted-flag
     * filter is added here.
     */
    @UsesDB(write = false, requiresSync = false)
    @NotNull
    public Collection<DeliveryStopListItem> getAllDeliveryStopListItems(int revision) {
        return HibernateUtil.getAllByRevision(DeliveryStopListItem.class, revision);
    }

    /**
     * Keeps rows with revision strictly above the argument and not deleted; for revision 5, rows
     * at 6 and up come back, rows at 5 do not.
     */
    @UsesDB(write = false, requiresSync = false)
    @NotNull
    public Collection<DeliveryStopListItem> getAllNotDeletedDeliveryStopListItems(int revision) {
        return TypedCriteria.forClass(DeliveryStopListItem.class)
                .add(DeliveryStopListItem.REVISION_PROPERTY.greaterThan(revision))
                .add(DeliveryStopListItem.DELETED.isEqualTo(false)).list();
    }
}
