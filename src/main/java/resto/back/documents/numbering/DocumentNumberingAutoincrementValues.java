/*
 * Holds a snapshot of auto-increment counters per document type for one corporated entity, either
 * a department or the corporation. DocumentNumberManager builds it in getAutoIncrementValues and
 * applies it back in setAutoIncrementValues.
 */
package resto.back.documents.numbering;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.chain.corporation.CorporatedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class DocumentNumberingAutoincrementValues {
    @NotNull
    private CorporatedEntity corporatedEntity;
    @NotNull
    private Map<DocumentType, Integer> autoincrementValuesByType;

    /**
     * Used by the data-class framework, which fills the fields after construction.
     */
    @ConstructorWithoutArgs
    protected DocumentNumberingAutoincrementValues() {

    }

    public DocumentNumberingAutoincrementValues(@NotNull CorporatedEntity corporatedEntity, @NotNull Map<DocumentType, Integer> autoincrementValuesByType) {
        this.corporatedEntity = corporatedEntity;
        this.autoincrementValuesByType = autoincrementValuesByType;
    }

    @NotNull
    public CorporatedEntity getCorporatedEntity() {
        return corporatedEntity;
    }

    @NotNull
    public Map<DocumentType, Integer> getAutoincrementValuesByType() {
        // A read-only view, not a copy: the constructor keeps the caller's map, so later changes
        // to that map still show through here.
        return Collections.unmodifiableMap(autoincrementValuesByType);
    }
}
