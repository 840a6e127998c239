/*
 * Holds the settings for sending one kind of EGAIS request document and builds its envelope.
 * assemble wraps a single input in a Documents object. The owner is sender info made from the RAR
 * id, requestDocumentAssembler turns the input into a typed document, and
 * requestDocumentsAssembler then fills a new DocBody from that document. The query, the name, the
 * input getter, the optional post-marshaller and the save callback are not used by this class
 * itself; it only exposes them through getters.
 */
package resto.external.egais.transfer;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.external.egais.dto.generated.DocBody;
import resto.external.egais.dto.generated.Documents;
import resto.external.egais.dto.generated.SenderInfo;
import resto.external.egais.transfer.handlers.EgaisInvoicesV1AssemblerHandlers;

/**
 * TAssembleInputData is the source record for one document, and TAssembleDocument is the typed
 * request built from it.
 */
public class EgaisDocumentAssembler<TAssembleInputData, TAssembleDocument> {

    @NotNull
    private String postQuery;
    @NotNull
    private String documentName;
    /**
     * Maps a string key to the list of inputs to assemble.
     */
    @NotNull
    private Function<String, List<TAssembleInputData>> documentsToAssembleGetter;
    @NotNull
    private Function<TAssembleInputData, TAssembleDocument> requestDocumentAssembler;
    @NotNull
    private BiConsumer<TAssembleDocument, DocBody> requestDocumentsAssembler;
    /**
     * An optional string-to-string transformation; it is null when none is configured.
     */
    @Nullable
    private Function<String, String> postMarshaller;
    /**
     * Receives the original input together with its send result, so the outcome can be recorded
     * per input.
     */
    @NotNull
    private BiConsumer<TAssembleInputData, EgaisSendResult> onSaveConsumer;

    public EgaisDocumentAssembler(
            @NotNull String postQuery,
            @NotNull String documentName,
            @NotNull Function<String, List<TAssembleInputData>> documentsToAssembleGetter,
            @NotNull Function<TAssembleInputData, TAssembleDocument> requestDocumentAssembler,
            @NotNull BiConsumer<TAssembleDocument, DocBody> requestDocumentsAssembler,
            @Nullable Function<String, String> postMarshaller,
            @NotNull BiConsumer<TAssembleInputData, EgaisSendResult> onSaveConsumer
    ) {
        this.postQuery = postQuery;
        this.documentName = documentName;
        this.documentsToAssembleGetter = documentsToAssembleGetter;
        this.requestDocumentAssembler = requestDocumentAssembler;
        this.requestDocumentsAssembler = requestDocumentsAssembler;
        this.postMarshaller = postMarshaller;
        this.onSaveConsumer = onSaveConsumer;
    }

    @NotNull
    public Documents assemble(@NotNull String fsRarId, @NotNull TAssembleInputData input) {
        Documents documents = new Documents();

        // The owner comes only from the RAR id, so the same input yields different envelopes for
        // different ids.
        SenderInfo senderInfo = EgaisInvoicesV1AssemblerHandlers.createSenderInfo(fsRarId);

        documents.setOwner(senderInfo);

        TAssembleDocument tDocument = requestDocumentAssembler.apply(input);

        // A fresh DocBody is made on each call and filled in place by the BiConsumer, which is why
        // that callback returns nothing.
        DocBody document = new DocBody();
        requestDocumentsAssembler.accept(tDocument, document);
        documents.setDocument(document);

        return documents;
    }

    @NotNull
    public String getPostQuery() {
        return postQuery;
    }

    @NotNull
    public String getDocumentName() {
        return documentName;
    }

    @NotNull
    public Function<String, List<TAssembleInputData>> getDocumentsToAssembleGetter() {
        return documentsToAssembleGetter;
    }

    @NotNull
    public Function<TAssembleInputData, TAssembleDocument> getRequestDocumentAssembler() {
        return requestDocumentAssembler;
    }

    @NotNull
    public BiConsumer<TAssembleDocument, DocBody> getRequestDocumentsAssembler() {
        return requestDocumentsAssembler;
    }

    @Nullable
    public Function<String, String> getPostMarshaller() {
        return postMarshaller;
    }

    @NotNull
    public BiConsumer<TAssembleInputData, EgaisSendResult> getOnSaveConsumer() {
        return onSaveConsumer;
    }

    @Override
    public String toString() {
        return "EgaisDocumentAssembler{" +
                "postQuery='" + postQuery + '\'' +
                ", documentName='" + documentName + '\'' +
                '}';
    }
}
