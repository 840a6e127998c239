/*
 * Keeps one incoming and one outgoing invoice instance per id for the current transaction, in maps
 * held by TransactionLocal slots created from the given entity manager. Callers register an
 * instance with a set method, and later lookups in the same transaction return that very instance,
 * or null when none was registered.
 */
package resto.back.store;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.db.TransactionLocal;

/**
 * Хранилище экземпляров накладных в рамках транзакции.
 * <p/>
 * Предназначено для того, чтобы если несколько прокси обращаются за одним и тем же объектом,
 * всем им было выдано одно и то же состояние сущности.
 */
public class CurrentlyUpdatedInvoiceAccessor {

    /**
     * Each slot holds a map from invoice id to instance, kept separately for each transaction.
     */
    private TransactionLocal<Map<Guid, IncomingInvoice>> txLocalIncomingInvoice;
    private TransactionLocal<Map<Guid, OutgoingInvoice>> txLocalOutgoingInvoice;

    private final AbstractMemoryEntityManager em;

    public CurrentlyUpdatedInvoiceAccessor(@NotNull AbstractMemoryEntityManager em) {
        this.em = em;
        this.txLocalIncomingInvoice = em.newTransactionLocal("CurrentlyUpdatedInvoiceAccessor.txLocalIncomingInvoice");
        this.txLocalOutgoingInvoice = em.newTransactionLocal("CurrentlyUpdatedInvoiceAccessor.txLocalOutgoingInvoice");
    }

    @Nullable
    public IncomingInvoice tryGetIncomingInvoice(Guid id) {
        Map<Guid, IncomingInvoice> idMap = getOrCreateMap(txLocalIncomingInvoice);
        return idMap.get(id);
    }

    @Nullable
    public OutgoingInvoice tryGetOutgoingInvoice(Guid id) {
        Map<Guid, OutgoingInvoice> idMap = getOrCreateMap(txLocalOutgoingInvoice);
        return idMap.get(id);
    }

    public void setOutgoingInvoice(OutgoingInvoice inv) {
        Map<Guid, OutgoingInvoice> idMap = getOrCreateMap(txLocalOutgoingInvoice);
        // A second invoice with the same id replaces the first one.
        idMap.put(inv.getId(), inv);
    }

    public void setIncomingInvoice(IncomingInvoice inv) {
        Map<Guid, IncomingInvoice> idMap = getOrCreateMap(txLocalIncomingInvoice);
        idMap.put(inv.getId(), inv);
    }

    /**
     * Creates the map on first use and stores it back into the slot on every call, so all later
     * calls in the same transaction share one map; lookups create it too.
     */
    private static <K, V> Map<K, V> getOrCreateMap(TransactionLocal<Map<K, V>> txLocal) {
        Map<K, V> map = txLocal.get();
        if (map == null)
            map = new HashMap<>();
        txLocal.set(map);
        return map;
    }

}
