/*
 * Resolves a stub class by delegating to ExternalDocumentTypes.getByMappedStubDocumentClass and
 * returns the enum constant itself, so an unmapped or ambiguous class throws the same
 * RestoException.
 */
package resto.external;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.stub.StubDocument;

public class ExternalDocumentTypesResolverImpl implements ExternalDocumentTypesResolver {

    @NotNull
    @Override
    public ExternalDocumentTypeInfo<?, ?> resolve(@NotNull Class<? extends StubDocument> mappedStubDocumentClass) {
        return ExternalDocumentTypes.getByMappedStubDocumentClass(mappedStubDocumentClass);
    }
}
