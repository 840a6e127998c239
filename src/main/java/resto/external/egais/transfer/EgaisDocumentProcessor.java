/*
 * Turns a received EGAIS reply into a typed document and hands it to a handler. process takes the
 * body of the query's Documents, converts it with mapFunction, and passes the result, together
 * with the original query, to responseDocumentProcessor.
 */
package resto.external.egais.transfer;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import resto.external.egais.dto.generated.DocBody;
import resto.external.egais.dto.generated.Documents;

public class EgaisDocumentProcessor<TParseDocument> {
    @NotNull
    private final String documentName;
    @NotNull
    private final Function<DocBody, TParseDocument> mapFunction;
    @NotNull
    private final BiConsumer<EgaisReceivedData, TParseDocument> responseDocumentProcessor;

    public EgaisDocumentProcessor(
            @NotNull String documentName,
            @NotNull Function<DocBody, TParseDocument> mapFunction,
            @NotNull BiConsumer<EgaisReceivedData, TParseDocument> responseDocumentProcessor
    ) {
        this.documentName = documentName;
        this.mapFunction = mapFunction;
        this.responseDocumentProcessor = responseDocumentProcessor;
    }

    public void process(@NotNull EgaisReceivedData query) {
        // A query without a document fails here with a NullPointerException naming the query,
        // before either callback runs.
        Documents documents = Objects.requireNonNull(query.getDocument(), String.format("Null document in query %s", query));
        responseDocumentProcessor.accept(query, mapFunction.apply(documents.getDocument()));
    }

    @NotNull
    public String getDocumentName() {
        return documentName;
    }

    @NotNull
    public Function<DocBody, TParseDocument> getMapFunction() {
        return mapFunction;
    }
}
