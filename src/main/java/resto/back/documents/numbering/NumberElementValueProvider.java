/*
 * Gives the text of one placeholder of a numbering template for a document, and tells whether
 * that text would differ between two versions of the document.
 */
package resto.back.documents.numbering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;

public interface NumberElementValueProvider {

    @NotNull
    String getValue(@NotNull DocumentType documentType, @Nullable AbstractDocument<?> document);

    boolean isValueChanged(@Nullable AbstractDocument<?> prevDoc, @NotNull AbstractDocument<?> currentDoc);
}
