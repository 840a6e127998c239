/*
 * Runs one document processor over a batch of events. Events are grouped by the header the
 * processor gives them and, within a header, by product key into item stubs. Each header is then
 * matched to an existing automatic document with the same header that is not editable yet, or a
 * new document is created for it, and the stubs are merged into its items. generateDocuments
 * only builds the documents; processEvents also saves them as processed.
 */
package resto.front.processing;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductKey;
import resto.back.store.WithLocalTaxInfo;
import resto.db.Guid;
import resto.event.StoreBase;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

public class DocumentProcessingHelper<TKey extends DocumentHeader,
        TSourceEvent extends StoreBase,
        TItem extends ProductDocumentItem,
        TDoc extends AbstractDocument<TItem> & PartiallyProcessableDocument<TItem, TKey>,
        TProc extends DocumentProcessor<TKey, TSourceEvent, TItem, TDoc>> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Existing documents of the processor's type the events may be added to. */
    @NotNull
    private final Collection<TDoc> documents;
    /** Events to process. */
    @NotNull
    private final Collection<TSourceEvent> events;
    /** All events of the batch by id, used to find the main item an item was sold with. */
    @NotNull
    private final Map<Guid, TSourceEvent> allEvents;
    @NotNull
    private final TProc processor;

    public DocumentProcessingHelper(@NotNull Collection<TDoc> documents, @NotNull Collection<TSourceEvent> events,
                                    @NotNull Map<Guid, TSourceEvent> allEvents, @NotNull TProc processor) {
        this.documents = documents;
        this.events = events;
        this.allEvents = allEvents;
        this.processor = processor;
    }

    /**
     * Builds or updates the documents without saving them.
     */
    public Collection<TDoc> generateDocuments() {
        return doGenerateDocuments().values();
    }

    /**
     * Builds or updates the documents and saves each of them as processed. A new document's number
     * is drawn again just before it is saved, after the documents saved before it took theirs.
     */
    public Collection<TDoc> processEvents() {
        Collection<TDoc> result = doGenerateDocuments().values();
        for (TDoc document : result) {
            if (!documents.contains(document)) {
                AbstractDocumentProcessor.setNewNumber(document);
            }
            document.saveWithStatus(DocumentStatus.PROCESSED);
        }
        return result;
    }

    protected Map<TKey, TDoc> doGenerateDocuments() {
        Map<TKey, Map<ProductKey, ItemStub>> stubsByHeader = new LinkedHashMap<>();
        for (TSourceEvent event : events) {
            TKey header = processor.getHeader(event);
            ProductKey productKey = ProductKey.of(event, getSoldWithItem(event), processor.isNdsSupported(), processor.isLocalTaxSupported());
            Map<ProductKey, ItemStub> stubs = stubsByHeader.computeIfAbsent(header, h -> new LinkedHashMap<>());
            ItemStub stub = stubs.computeIfAbsent(productKey, key -> createStub(key, event));
            processor.updateItemStub(productKey, stub, event);
        }

        Map<TKey, TDoc> result = new LinkedHashMap<>();
        for (Map.Entry<TKey, Map<ProductKey, ItemStub>> entry : stubsByHeader.entrySet()) {
            TKey header = entry.getKey();
            TDoc document = findDocument(header);
            if (document == null) {
                document = processor.createNewDocument(header);
            } else {
                document.updating();
            }
            for (Map.Entry<ProductKey, ItemStub> stubEntry : entry.getValue().entrySet()) {
                TItem item = findItem(document, stubEntry.getKey());
                if (item == null) {
                    processor.createNewItem(document, stubEntry.getValue());
                } else {
                    processor.updateItem(item, stubEntry.getValue());
                }
            }
            if (!processor.isZeroItemsAllowed()) {
                removeZeroItems(document);
            }
            result.put(header, document);
        }
        return result;
    }

    @Nullable
    private TSourceEvent getSoldWithItem(@NotNull TSourceEvent event) {
        Guid parentId = event.getParentId();
        return parentId == null ? null : allEvents.get(parentId);
    }

    @NotNull
    private ItemStub createStub(@NotNull ProductKey productKey, @NotNull TSourceEvent event) {
        ItemStub stub = new ItemStub();
        stub.setSplitVat(productKey.isSplitVat());
        if (processor.isLocalTaxSupported() && event instanceof WithLocalTaxInfo) {
            WithLocalTaxInfo taxInfo = (WithLocalTaxInfo) event;
            stub.setLocalTaxInfo1(taxInfo.getLocalTaxInfo1());
            stub.setLocalTaxInfo2(taxInfo.getLocalTaxInfo2());
            stub.setLocalTaxInfo3(taxInfo.getLocalTaxInfo3());
            stub.setLocalTaxInfo4(taxInfo.getLocalTaxInfo4());
            stub.setLocalTaxInfo5(taxInfo.getLocalTaxInfo5());
        }
        return stub;
    }

    /**
     * An automatic document of the same header that is not editable yet: a document made editable
     * (manual, or of a closed session) takes no more events.
     */
    @Nullable
    private TDoc findDocument(@NotNull TKey header) {
        for (TDoc document : documents) {
            if (document.getStatus() != DocumentStatus.DELETED && document.isAutomatic() && !document.isEditable()
                    && header.equals(document.getHeader())) {
                return document;
            }
        }
        return null;
    }

    @Nullable
    private TItem findItem(@NotNull TDoc document, @NotNull ProductKey productKey) {
        for (TItem item : document.getItems()) {
            if (productKey.equals(ProductKey.of(item))) {
                return item;
            }
        }
        return null;
    }

    private void removeZeroItems(@NotNull TDoc document) {
        List<TItem> zeroItems = document.getItems().stream()
                .filter(item -> DecimalUtils.isZero(DecimalUtils.guardNulls(item.getAmount())))
                .collect(Collectors.toList());
        for (TItem item : zeroItems) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Item with zero amount removed from document " + document.getDocumentNumber() + ": " + item);
            }
            document.removeItem(item);
        }
    }
}
