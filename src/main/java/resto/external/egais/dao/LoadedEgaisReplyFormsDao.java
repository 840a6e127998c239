/*
 * Keeps in-memory lookups over EGAIS documents so a bottle's Form2 registration id (bRegId) can be
 * resolved to its product alcCode and its Form1 id (aRegId), and Form A reply entities can be
 * found by aRegId. The constructor registers an indexed view of EgaisReplyFormA with the entity
 * manager, along with listeners on balance documents and incoming invoices. Those listeners feed
 * the two nested maps and the set of source RAR ids from document items, both while entities load
 * and when documents are created, updated or deleted. The getters only read these structures, so
 * their answers reflect whatever the listeners have processed so far.
 */
package resto.external.egais.dao;

import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.ObjectEventListener;
import resto.external.egais.model.EgaisABRegIdItem;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisProductInfo;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.balance.EgaisBalanceDocumentItem;
import resto.external.egais.model.entities.EgaisReplyFormA;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceItem;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.utils.log4j.RestoLogger;

public class LoadedEgaisReplyFormsDao {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Index of reply forms keyed by aRegId; its filter accepts every entity, so each saved
     * EgaisReplyFormA is indexed.
     */
    private final DefaultIndexedView<EgaisReplyFormA, String, Guid, Guid> indexReplyFormA;

    /**
     * bRegId -> alcCode -> ids of the documents whose items carry that pair; TreeMap keys make
     * lookups return values in natural order. For example, an item with bRegId "B1", alcCode "A"
     * in document g gives {B1: {A: {g}}}.
     */
    private final Map<String, Map<String, Set<Guid>>> alcCodeBybRegId;
    /**
     * Same shape as alcCodeBybRegId, but with aRegId as the inner key, built from the same items
     * in the same pass.
     */
    private final Map<String, Map<String, Set<Guid>>> aRegIdBybRegId;
    /**
     * Source RAR ids of every processed document; the code in this class only adds to it.
     */
    private final Set<String> allFsRarIds;

    private final AbstractMemoryEntityManager em;

    public LoadedEgaisReplyFormsDao(@NotNull AbstractMemoryEntityManager em) {
        this.indexReplyFormA = new DefaultIndexedView<>(
                "EgaisReplyFormA_aRegId",
                EgaisReplyFormA::getaRegId,
                IndexHashingStrategy.EQUALITY,
                entity -> true,
                Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
                Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
                true
        );
        this.alcCodeBybRegId = new TreeMap<>();
        this.aRegIdBybRegId = new TreeMap<>();
        this.allFsRarIds = new HashSet<>();

        em.addIndexedView(EgaisReplyFormA.class, indexReplyFormA);
        // Two separate instances per document type are registered: one receives entity events with
        // rollbacks, the other is given as an entity load listener, so both paths fill the same
        // shared maps.
        em.addListenerWithRollbacks(EgaisBalanceDocument.class, new EgaisBalanceDocumentRegIdListener());
        em.addListenerWithRollbacks(EgaisIncomingInvoice.class, new EgaisIncomingInvoiceRegIdListener());
        em.addEntityLoadListener(new EgaisBalanceDocumentRegIdListener());
        em.addEntityLoadListener(new EgaisIncomingInvoiceRegIdListener());

        this.em = em;
    }

    @NotNull
    public Collection<EgaisReplyFormA> getAllFormAs() {
        return em.getAll(EgaisReplyFormA.class);
    }

    @Nullable
    public EgaisReplyFormA getByARegId(@NotNull String aRegId) {
        return indexReplyFormA.getUniqueElement(aRegId);
    }

    @NotNull
    public EgaisReplyFormA getOrCreateByARegId(@NotNull String aRegId, @NotNull EgaisProductInfo egaisProductInfo) {
        EgaisReplyFormA result = getByARegId(aRegId);
        if (result == null) {
            result = new EgaisReplyFormA(Guid.next(), aRegId, egaisProductInfo);
            result.save();
        }
        return result;
    }

    @Nullable
    public String getAlcCodeByBRegId(@NotNull String bRegId) {
        // Resolves through the map filled by the listeners, so it returns null until a document
        // item with this bRegId and non-empty codes has been processed.
        final Map<String, Set<Guid>> alcCodes = alcCodeBybRegId.get(bRegId);
        if (alcCodes == null || alcCodes.isEmpty()) {
            LOG.warn.format("There are no alcCode for give bRegId (Form2) %s (%d total). iikoFront will not be able to show product info when unsealing bottle.",
                    bRegId, aRegIdBybRegId.size());
            return null;
        }
        if (alcCodes.size() != 1) {
            LOG.warn.format("There are more than one alcCode) for given bRegId (Form2) %s: %s",
                    bRegId, alcCodes.keySet());
        }
        // With several alcCodes the first in TreeMap order wins; for keys "X" and "Y" it returns
        // "X", after logging the ambiguity.
        return alcCodes.keySet().iterator().next();
    }

    @Nullable
    public String getARegIdByBRegId(@NotNull String bRegId, @NotNull EgaisProductInfo egaisProductInfo) {
        final Map<String, Set<Guid>> aRegIds = aRegIdBybRegId.get(bRegId);
        if (aRegIds == null || aRegIds.isEmpty()) {
            LOG.warn.format("There are no aRegId (Form1) for given product %s '%s' and bRegId (Form2) %s (%d total). Inventory report may be inaccurate",
                    egaisProductInfo.getAlcCode(), egaisProductInfo.getFullName(), bRegId, aRegIdBybRegId.size());
            return null;
        }
        if (aRegIds.size() != 1) {
            LOG.warn.format("There are more than one aRegId (Form1) for given bRegId (Form2) %s: %s",
                    bRegId, aRegIds.keySet());
        }
        // As with alcCodes, an ambiguous bRegId yields the smallest aRegId in natural order.
        return aRegIds.keySet().iterator().next();
    }

    @NotNull
    public Set<String> getAllFsRarIds() {
        // Returns the live set that the listeners keep adding to, not a snapshot.
        return allFsRarIds;
    }

    private class EgaisBalanceDocumentRegIdListener extends AbstractRegIdListener<EgaisBalanceDocument, EgaisBalanceDocumentItem> {
        @Override
        protected Collection<EgaisBalanceDocument> getAllDocuments() {
            return em.getAllCached(EgaisBalanceDocument.class);
        }
    }

    private class EgaisIncomingInvoiceRegIdListener extends AbstractRegIdListener<EgaisIncomingInvoice, EgaisIncomingInvoiceItem> {
        @Override
        protected Collection<EgaisIncomingInvoice> getAllDocuments() {
            return em.getAllCached(EgaisIncomingInvoice.class);
        }
    }

    /**
     * Shared listener logic; the item type must expose aRegId and bRegId, and subclasses only
     * supply the cached documents to scan.
     */
    private abstract class AbstractRegIdListener<TDoc extends EgaisAbstractDocument<TItem>, TItem extends EgaisAbstractDocumentItem & EgaisABRegIdItem>
            implements ObjectEventListener<TDoc>, Runnable {

        protected abstract Collection<TDoc> getAllDocuments();

        @Override
        public void run() {
            for (TDoc document : getAllDocuments()) {
                processDocument(document);
                processItems(document, Set::add);
            }
        }

        @Override
        public void onCreated(TDoc entity) {
            processDocument(entity);
            processItems(entity, Set::add);
        }

        @Override
        public void onUpdating(TDoc entity) {
            // Before an update the document's current items are removed from the id sets, and
            // onUpdated adds the new items back, so edited items do not leave their old pairs
            // recorded under this document.
            processDocument(entity);
            processItems(entity, Set::remove);
        }

        @Override
        public void onUpdated(TDoc entity) {
            processDocument(entity);
            processItems(entity, Set::add);
        }

        @Override
        public void onDeleted(TDoc entity) {
            processDocument(entity);
            processItems(entity, Set::remove);
        }

        @Override
        public void onUnloading(TDoc entity) {
        }

        @Override
        public void onUnloaded(TDoc entity) {
        }

        private void processDocument(TDoc document) {
            // Runs on every event, including updates and deletes, so the RAR id is added
            // regardless of the event type.
            allFsRarIds.add(document.getSourceRarId());
        }

        /**
         * The operation is Set::add or Set::remove, applied to the set of document ids for each of
         * the item's pairs.
         */
        private void processItems(TDoc document, BiConsumer<Set<Guid>, Guid> operation) {
            // Deleted documents contribute no item changes in any event.
            if (document.isDeleted()) {
                return;
            }
            for (TItem documentItem : document.getItems()) {
                final String alcCode = documentItem.getProductInfo().getAlcCode();
                final String aRegId = documentItem.getARegId();
                final String bRegId = documentItem.getBRegId();

                // Items lacking any one of the three codes are skipped entirely, so neither map
                // records a partial entry.
                if (StringUtils.isNotEmpty(alcCode) && StringUtils.isNotEmpty(aRegId) && StringUtils.isNotEmpty(bRegId)) {
                    final Set<Guid> ids = alcCodeBybRegId
                            .computeIfAbsent(bRegId, bRegId1 -> new TreeMap<>())
                            .computeIfAbsent(alcCode, aalcCode -> new TreeSet<>());
                    operation.accept(ids, document.getId());
                    if (ids.isEmpty()) {
                        alcCodeBybRegId.get(bRegId).remove(alcCode);
                    }

                    final Set<Guid> ids2 = aRegIdBybRegId
                            .computeIfAbsent(bRegId, bRegId1 -> new TreeMap<>())
                            .computeIfAbsent(aRegId, aaRegId -> new TreeSet<>());
                    operation.accept(ids2, document.getId());
                    if (ids2.isEmpty()) {
                        aRegIdBybRegId.get(bRegId).remove(aRegId);
                    }
                }
            }
        }
    }
}
