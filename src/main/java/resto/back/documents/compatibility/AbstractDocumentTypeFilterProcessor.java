/*
 * Common base for replication processors that filter one entity class by document type. It holds a
 * fixed change id and the document types that subclasses treat as excluded.
 */
package resto.back.documents.compatibility;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.replication.processor.AbstractDataProcessor;

abstract class AbstractDocumentTypeFilterProcessor<T> extends AbstractDataProcessor<T> {

    private final String changeId;

    protected final Set<DocumentType> documentTypes;

    protected AbstractDocumentTypeFilterProcessor(@NotNull final Class<? extends T> processingClass, @NotNull final String changeId,
                                                  @NotNull final DocumentType... documentTypes) {
        super(processingClass);
        this.changeId = changeId;
        // Guava copyOf drops duplicates, rejects null entries and gives a set that can't change
        // later.
        this.documentTypes = ImmutableSet.copyOf(documentTypes);
    }

    @Override
    public final String getChangeId() {
        return changeId;
    }

    @NotNull
    protected final Set<DocumentType> getExcludedTypes() {
        return documentTypes;
    }
}
