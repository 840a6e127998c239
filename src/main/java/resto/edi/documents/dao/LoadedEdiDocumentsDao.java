/*
 * Serves EDI order and incoming-invoice lookups from an in-memory entity manager. The constructor
 * builds three indexed views and registers them with the manager, and the single-item and
 * per-order lookups read those views. The two order-list methods instead scan every loaded
 * EdiOrderDocument and filter by system, optional seller and status. The invoice key calls
 * getKonturEdiSystem, so that system entity must be loadable whenever invoices are indexed.
 */
package resto.edi.documents.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.javatuples.Pair;
import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderStatus;
import resto.edi.systems.EdiSystem;
import resto.front.User;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.KeyedSortedSet;

public class LoadedEdiDocumentsDao implements EdiDocumentsDao {

    private final EntityManager entityManager;

    /**
     * Keyed by (system, ediId); only orders with a non-null ediId are indexed, and reads go
     * through getUniqueElement, so one order per key is expected.
     */
    private final DefaultIndexedView<EdiOrderDocument, Pair<EdiSystem, EdiDocumentIdentifier>, String, Guid> orderIndexByEdiSystemEdiId;
    /**
     * For the Kontur system the supplier slot of the key is always null, so Kontur invoices are
     * told apart by ediId alone; other systems keep the supplier in the key.
     */
    private final DefaultIndexedView<EdiIncomingInvoice, Triplet<EdiSystem, User, EdiDocumentIdentifier>, String, Guid> invoiceIndexByEdiSystemSellerEdiId;
    /**
     * Keyed by the linked order's id; invoices without an order are left out, and several invoices
     * may share one order.
     */
    private final DefaultIndexedView<EdiIncomingInvoice, Guid, String, Guid> invoiceIndexByEdiOrderId;


    public LoadedEdiDocumentsDao(@NotNull AbstractMemoryEntityManager entityManager) {
        this.entityManager = entityManager;

        orderIndexByEdiSystemEdiId = new DefaultIndexedView<>(
                "EdiOrderDocument_konturId",
                e -> Pair.with(e.getEdiSystem(), e.getEdiId()),
                IndexHashingStrategy.EQUALITY, e -> e.getEdiId() != null, Entity.FUNCTION_ID, Ordering.natural(), e -> "", Ordering.<String>natural(), true);

        // Each key computation calls getKonturEdiSystem, which does a lookup in the entity manager
        // for every invoice indexed.
        invoiceIndexByEdiSystemSellerEdiId = new DefaultIndexedView<>(
                "EdiIncomingInvoice_konturId",
                e -> Objects.equals(e.getEdiSystem(), getKonturEdiSystem())
                                        ? Triplet.with(e.getEdiSystem(), null, e.getEdiId())
                                        : Triplet.with(e.getEdiSystem(), e.getSupplier(), e.getEdiId()),
                IndexHashingStrategy.EQUALITY, e -> e.getEdiId() != null, Entity.FUNCTION_ID, Ordering.natural(), e -> "", Ordering.<String>natural(), true);

        invoiceIndexByEdiOrderId = new DefaultIndexedView<>(
                "EdiIncomingInvoice_ediOrderId",
                e -> e.getEdiOrder() == null ? null : e.getEdiOrder().getId(),
                IndexHashingStrategy.EQUALITY, e -> e.getEdiOrder() != null, Entity.FUNCTION_ID, Ordering.natural(), e -> "", Ordering.<String>natural(), false);


        entityManager.addIndexedView(EdiOrderDocument.class, orderIndexByEdiSystemEdiId);
        entityManager.addIndexedView(EdiIncomingInvoice.class, invoiceIndexByEdiSystemSellerEdiId);
        entityManager.addIndexedView(EdiIncomingInvoice.class, invoiceIndexByEdiOrderId);
    }

    @NotNull
    @Override
    public EdiSystem getKonturEdiSystem() {
        return entityManager.getStrict(EdiSystem.class, PredefinedGuids.EDI_SYSTEM_KONTUR_GUID.getId());
    }

    @Nullable
    @Override
    public EdiOrderDocument getEdiOrder(@NotNull EdiSystem ediSystem, @NotNull EdiDocumentIdentifier ediId) {
        return orderIndexByEdiSystemEdiId.getUniqueElement(Pair.with(ediSystem, ediId));
    }

    @Nullable
    @Override
    public EdiIncomingInvoice getEdiInvoice(@NotNull EdiSystem ediSystem, @Nullable User supplier, @NotNull EdiDocumentIdentifier ediId) {
        // Callers must pass a null supplier when ediSystem is the Kontur system, matching how keys
        // are built: only (kontur, null, id7) is ever indexed, so (kontur, supplierA, id7) finds
        // nothing.
        return invoiceIndexByEdiSystemSellerEdiId.getUniqueElement(Triplet.with(ediSystem, supplier, ediId));
    }

    @NotNull
    public Set<EdiIncomingInvoice> getEdiInvoicesByOrderId(@NotNull Guid orderId) {
        KeyedSortedSet<EdiIncomingInvoice, String> keyedSortedSet = invoiceIndexByEdiOrderId.getElements(orderId);
        // The view gives null when no invoice references orderId; that is turned into an immutable
        // empty set.
        return keyedSortedSet == null ? Collections.<EdiIncomingInvoice>emptySet() : keyedSortedSet.getElements();
    }

    @NotNull
    public List<EdiOrderDocument> getOrdersToSend(@NotNull EdiSystem ediSystem, @Nullable User seller) {
        List<EdiOrderDocument> ordersToSend = Lists.newArrayList();

        // Full scan of every loaded order; results keep the order in which getAll yields them.
        for (EdiOrderDocument order : entityManager.getAll(EdiOrderDocument.class)) {
            // A null seller turns the seller filter off; the system must always match.
            if (Objects.equals(ediSystem, order.getEdiSystem())
                    && (seller == null || Objects.equals(seller, order.getSeller()))) {

                if (order.getEdiStatus() == EdiOrderStatus.TO_SEND) {
                    ordersToSend.add(order);
                }
                // Canceled orders are returned only once they carry a sent date. The two status
                // checks exclude each other, so an order is added at most once.
                if (order.getEdiStatus() == EdiOrderStatus.CANCELED && order.getSentDate() != null) {
                    ordersToSend.add(order);
                }
            }
        }
        return ordersToSend;
    }

    @NotNull
    @Override
    public List<EdiOrderDocument> getOrdersNotComplete(@NotNull EdiSystem ediSystem, @Nullable User seller) {
        List<EdiOrderDocument> ordersToSend = Lists.newArrayList();

        for (EdiOrderDocument order : entityManager.getAll(EdiOrderDocument.class)) {
            if (Objects.equals(ediSystem, order.getEdiSystem())
                    && (seller == null || Objects.equals(seller, order.getSeller()))) {

                // Keeps orders with a non-terminal status, plus canceled orders that have a sent
                // date whatever isTerminal reports for CANCELED. Every order needs a non-null
                // status here, or this throws NullPointerException.
                if (!order.getEdiStatus().isTerminal()
                        || (order.getEdiStatus() == EdiOrderStatus.CANCELED
                            && order.getSentDate() != null) ) {
                    ordersToSend.add(order);
                }
            }
        }
        return ordersToSend;
    }
}
