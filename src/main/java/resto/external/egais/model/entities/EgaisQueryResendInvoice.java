/*
 * Persists a request asking EGAIS to resend one invoice identified by its EGAIS document number,
 * wbRegId. Common document state goes to EgaisAbstractInternalDocument, and this class adds only
 * wbRegId and reports a single status. Both reprocess hooks do nothing, and its item type
 * EgaisQueryResendInvoiceItem adds no fields of its own.
 */
package resto.external.egais.model.entities;

import java.util.Collections;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.model.EgaisAbstractInternalDocument;
import resto.external.egais.model.EgaisInternalDocumentStatus;

/** Запрос передачи накладной по явному номеру */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader=CachingHibernateEntityLoader.class)
@TableIndexes({
    @TableIndex(columnNames={"dateIncoming"}, clustered = true)
})
@SuppressWarnings("unused")
public class EgaisQueryResendInvoice extends  EgaisAbstractInternalDocument<EgaisQueryResendInvoiceItem> {

    /** Номер документа в ЕГАИС, который мы просим перепрокинуть */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String wbRegId;


    // Leaves wbRegId null for the persistence layer, which assigns fields directly under field
    // access; it must not be read before loading or setWbRegId.
    @ConstructorWithoutArgs(publicInSharp=true)
    public EgaisQueryResendInvoice() {
        wbRegId = null;
    }

    public EgaisQueryResendInvoice(@org.jetbrains.annotations.NotNull Guid id, boolean isAutomatic, @Nullable DepartmentEntity department, @org.jetbrains.annotations.NotNull EgaisInternalDocumentStatus status, @org.jetbrains.annotations.NotNull String sourceRarId, @org.jetbrains.annotations.NotNull String wbRegId) {
        // Base arguments go in the order id, isAutomatic, department, status, sourceRarId, which
        // differs from this constructor's parameter order.
        super(id, isAutomatic, department, status, sourceRarId);
        this.wbRegId = wbRegId;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public EgaisDocumentTypes getType() {
        return EgaisDocumentTypes.EGAIS_QUERY_RESEND_INVOICE;
    }

    @Override
    public void reprocessLocal() {
        // skip
    }

    @Override
    public void reprocessMarks() {
        // skip
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public List<Enum<?>> getStatusesUntyped() {
        // Always exactly one entry, the document's own status, in an immutable one-element list.
        return Collections.<Enum<?>>singletonList(getStatus());
    }

    @org.jetbrains.annotations.NotNull
    public String getWbRegId() {
        return wbRegId;
    }

    // Passing null here would break the non-null contract of getWbRegId.
    public void setWbRegId(@org.jetbrains.annotations.NotNull String wbRegId) {
        this.wbRegId = wbRegId;
    }
}
