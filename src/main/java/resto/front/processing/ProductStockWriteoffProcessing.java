/*
 * Processes the collected stock write-off events in one pass. It finds the date range the events
 * cover, loads the non-deleted write-off documents in that range and hands both to processEvents,
 * inherited from AbstractDocumentProcessing. For each document processor,
 * doProcessEventSpecificDocuments builds a DocumentProcessingHelper over the documents and events
 * and returns what the helper's processEvents yields.
 */
package resto.front.processing;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.LoadedDocuments;
import resto.back.stock.ProductStockWriteoffEvent;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ProductStockWriteoffDocument;
import resto.core.RestoServiceLocator;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class ProductStockWriteoffProcessing extends AbstractDocumentProcessing<ProductStockWriteoffEvent> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final ProductStockWriteoffProcessing INSTANCE = new ProductStockWriteoffProcessing();

    @Override
    public Collection<PartiallyProcessableDocument<?, ?>> process() {
        // No events means no document lookup and an empty result.
        if (events.isEmpty()) {
            return Collections.emptyList();
        }

        // The first event seeds the range: the lower bound is the start of its day and the upper
        // bound is the start of its next day.
        final ProductStockWriteoffEvent firstEvent = events.values().iterator().next();

        Date minEventDate = DateUtils.toStartOfTheDay(firstEvent.getDate());
        Date maxEventDate = DateUtils.toStartOfTheNextDay(minEventDate);

        // Bounds only widen and snap to whole days. For example, a first event on day D at 10:30
        // gives D 00:00 to D+1 00:00. An event on D-1 at 09:00 moves the lower bound to D-1 00:00,
        // and one on D+2 at 14:00 moves the upper bound to D+3 00:00.
        for (ProductStockWriteoffEvent event : events.values()) {
            final Date date = event.getDate();

            if (date.before(minEventDate)) {
                minEventDate = DateUtils.toStartOfTheDay(date);
            }

            if (date.after(maxEventDate)) {
                maxEventDate = DateUtils.toStartOfTheNextDay(date);
            }
        }

        // The interval is inclusive, so documents dated exactly on either bound are loaded too.
        final Collection<ProductStockWriteoffDocument> documentCollection =
                RestoServiceLocator.get(LoadedDocuments.class).getDocumentsReadOnly(
                        ProductStockWriteoffDocument.class,
                        IntervalCriteria.betweenInclusive(minEventDate, maxEventDate));

        // Deleted documents are dropped, so events are never matched to them.
        final Collection<PartiallyProcessableDocument<?, ?>> result = processEvents(events.values(), documentCollection.stream()
                        .filter(doc -> doc.getStatus() != DocumentStatus.DELETED).collect(Collectors.toList()));

        return result;
    }

    /**
     * Builds a helper for this processor from the given documents, these events and the full
     * events map, and returns the documents its processEvents yields. The debug lines around the
     * run are written only when debug logging is on.
     */
    @Override
    protected Collection doProcessEventSpecificDocuments(DocumentProcessor<?, ProductStockWriteoffEvent, ?, ?> documentProcessor, Collection documentCollection, Collection<ProductStockWriteoffEvent> eventCollection) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Documents processing start: " + documentProcessor.getDocumentType());
        }

        final DocumentProcessingHelper<?, ProductStockWriteoffEvent, ?, ?, ?> helper = new DocumentProcessingHelper<>(
                documentCollection, eventCollection, events, documentProcessor);
        final Collection documents = helper.processEvents();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Documents processing end: " + documentProcessor.getDocumentType());
        }

        return documents;
    }

    /**
     * Builds the same helper as above, but with generic types tied to the processor's header, item
     * and document types.
     */
    private <TKey extends DocumentHeader,
            TDoc extends AbstractDocument<TItem> & PartiallyProcessableDocument<TItem, TKey>,
            TItem extends ProductDocumentItem,
            TProc extends DocumentProcessor<TKey, ProductStockWriteoffEvent, TItem, TDoc>
            > DocumentProcessingHelper<TKey, ProductStockWriteoffEvent, TItem, TDoc, TProc>
    createDocumentProcessor(Collection documents, Collection<ProductStockWriteoffEvent> eventCollection, TProc documentProcessor) {
        return new DocumentProcessingHelper<>(
                documents, eventCollection, events, documentProcessor
        );
    }
}
