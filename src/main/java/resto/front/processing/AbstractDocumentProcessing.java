/*
 * Groups store events by the document processor each one reports and lets every processor build or
 * update documents of its own document type. Events are registered with add or addEvents before
 * process runs. processEvents keeps one document pool per type, shared by all processors, so
 * documents produced by one processor are visible to later processors of the same type. The
 * concrete subclass decides, through doProcessEventSpecificDocuments, how a processor turns its
 * events and the existing documents into results.
 */
package resto.front.processing;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.Document;
import resto.back.documents.DocumentType;
import resto.back.sales.WithDocumentProcessor;
import resto.db.Entity;
import resto.db.Guid;
import resto.event.StoreBase;

public abstract class AbstractDocumentProcessing<T extends StoreBase & WithDocumentProcessor> {

    /**
     * Keyed by event id, so adding a second event with the same id replaces the first instead of
     * adding a duplicate.
     */
    @NotNull
    protected Map<Guid, T> events = new HashMap<>();

    public void add(T event) {
        events.put(event.getId(), event);
    }

    public void addEvents(Collection<T> eventList) {
        eventList.stream().forEach(event -> events.put(event.getId(), event));
    }

    /**
     * Возвращает коллекцию, содержащую все измененные или добавленные документы
     *
     * @return коллекция измененных и добавленных документов
     */
    public abstract Collection<PartiallyProcessableDocument<?, ?>> process();

    /**
     * Returns only the documents that processors produced in this call, not the untouched input
     * documents. Results go into a set, so a document returned by several processors appears once.
     */
    protected Collection<PartiallyProcessableDocument<?, ?>> processEvents(
            final Collection<T> eventCollection,
            Collection<PartiallyProcessableDocument<?, ?>> documents) {
        final Multimap<DocumentProcessor<?, ?, ?, ?>, T> eventsByProcessors = indexByProcessor(eventCollection);
        // Multimaps.index yields an immutable multimap, so it is copied into a HashMultimap
        // because the loop below adds to it. Every document is cast to Document to read its type,
        // so every input must be one.
        Multimap<DocumentType, PartiallyProcessableDocument<?, ?>> documentsByTypes = HashMultimap.create(
            Multimaps.index(documents, document -> ((Document) document).getType())
        );

        // Документы, созданные одним процессором, становятся доступны следующим процессорам того же типа документа
        Collection<PartiallyProcessableDocument<?, ?>> result = Sets.newHashSet();
        for (final Map.Entry<DocumentProcessor<?, ?, ?, ?>, Collection<T>> entry : eventsByProcessors.asMap().entrySet()) {
            final DocumentProcessor<?, T, ?, ?> processor = (DocumentProcessor<?, T, ?, ?>) entry.getKey();
            final DocumentType documentType = processor.getDocumentType();
            // Guava's get yields an empty collection for a type with no documents yet, never null.
            final Collection<PartiallyProcessableDocument<?, ?>> documentsCollection = documentsByTypes.get(documentType);
            final Collection<T> eventsByProcessor = entry.getValue();
            final Collection processDocuments = doProcessEventSpecificDocuments(processor, documentsCollection, eventsByProcessor);
            result.addAll(processDocuments);
            // Adding the results back to the pool means a later processor of the same type
            // receives them in its documents argument.
            documentsByTypes.putAll(documentType, processDocuments);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    protected abstract Collection doProcessEventSpecificDocuments(
        final DocumentProcessor<?, T, ?, ?> processor,
        final Collection documents, final Collection<T> eventsOfProcessor
    );

    /**
     * Events whose processor is null are dropped here and never processed. HashMultimap keys on
     * equals and hashCode, so processors that compare equal share one group of events.
     */
    protected Multimap<DocumentProcessor<?, ?, ?, ?>, T> indexByProcessor(final Collection<T> eventCollection) {
        Multimap<DocumentProcessor<?, ?, ?, ?>, T> eventsByProcessor = HashMultimap.create();
        eventCollection.stream().forEach(event -> {
            DocumentProcessor<?, ?, ?, ?> processor = event.getDocumentProcessor();
            if (processor != null) {
                eventsByProcessor.put(processor, event);
            }
        });
        return eventsByProcessor;
    }

    /**
     * Joins entity ids with a comma and a space; ids 1 and 2 give "1, 2".
     */
    String getIdsString(Collection<? extends Entity> eventCollection) {
        return eventCollection.stream().map((e) -> e.getId().toString()).collect(Collectors.joining(", "));
    }
}
