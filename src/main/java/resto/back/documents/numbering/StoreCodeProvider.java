/*
 * Supplies a document number element holding the code of the single store a document refers to, or
 * an empty string otherwise; the value and the change check both use the same store-code lookup.
 */
package resto.back.documents.numbering;

import com.google.common.collect.Iterables;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.Store;

/**
 * Реализация {@link NumberElementValueProvider}, которая возвращает код ресторана
 */
public class StoreCodeProvider implements NumberElementValueProvider {

    @NotNull
    @Override
    public String getValue(@NotNull DocumentType documentType, @Nullable AbstractDocument<?> document) {
        return getStoreCode(document);
    }

    @Override
    public boolean isValueChanged(@Nullable AbstractDocument<?> prevDoc, @NotNull AbstractDocument<?> currentDoc) {
        // A null previous document yields an empty code, so a change is reported whenever the
        // current document has exactly one store.
        return !getStoreCode(prevDoc).equals(getStoreCode(currentDoc));
    }

    @NotNull
    private static String getStoreCode(AbstractDocument<?> document) {
        String result = "";
        // instanceof is false for null, so a null document falls through to the empty code.
        if (document instanceof AbstractStoreDocument) {
            final Set<Store> stores = ((AbstractStoreDocument) document).getAllStores();
            // Documents with zero or several stores also give an empty code.
            if (stores.size() == 1) {
                result = Iterables.getOnlyElement(stores).getCode();
            }
        }
        return result;
    }
}
