/*
 * Supplies a fixed text element that is the same for every document type and document.
 */
package resto.back.documents.numbering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;

/** Значение задается константой */

class ConstantValueProvider implements NumberElementValueProvider {

    @NotNull
    private final String value;

    public ConstantValueProvider(@NotNull String value) {
        this.value = value;
    }

    @NotNull
    @Override
    public String getValue(@NotNull DocumentType documentType, @Nullable AbstractDocument<?> abstractDocument) {
        return this.value;
    }

    @Override
    public boolean isValueChanged(@Nullable AbstractDocument<?> prevDoc, @NotNull AbstractDocument<?> currentDoc) {
        // A constant can never differ between versions of a document.
        return false;
    }
}
