/*
 * A store event, or a payment type of such events, that knows the processor turning them into items
 * of a store document (sales, write-off, incoming service and so on), or that they make no document
 * at all.
 */
package resto.back.sales;

import com.google.common.base.Function;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.front.processing.DocumentProcessor;

public interface WithDocumentProcessor {

    /**
     * Type of the document the event goes to, or null when it goes to none.
     */
    Function<WithDocumentProcessor, DocumentType> FUNCTION_PROCESSOR_TYPE = event -> {
        DocumentProcessor<?, ?, ?, ?> processor = event.getDocumentProcessor();
        return processor != null ? processor.getDocumentType() : null;
    };

    /**
     * The processor of the document the event goes to, or null when the event makes no document.
     */
    @Nullable
    DocumentProcessor<?, ?, ?, ?> getDocumentProcessor();
}
