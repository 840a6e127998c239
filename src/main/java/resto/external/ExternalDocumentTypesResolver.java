/*
 * Finds the kind of external document that a back-office stub document class stands for;
 * ExternalDocumentTypesResolverImpl does it through ExternalDocumentTypes.
 */
package resto.external;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.stub.StubDocument;

public interface ExternalDocumentTypesResolver {

    @NotNull
    ExternalDocumentTypeInfo<?, ?> resolve(@NotNull Class<? extends StubDocument> mappedStubDocumentClass);
}
