/*
 * Persists an EGAIS internal document whose rows are EgaisQueryNotAnsweredInvoicesItem entities
 * and whose one own column is the consignee string. Everything else (id, automatic flag,
 * department, status, source RAR id) goes straight to the abstract base. This class fixes the
 * document type, reports a single status and overrides both reprocessing hooks with empty bodies.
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

/**
 * Документ "Запрос по неподтвержденным исходящим накладным".
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes({
        // A clustered index keeps the rows in dateIncoming order on disk. The dateIncoming column
        // is not declared in this class.
        @TableIndex(columnNames = "dateIncoming", clustered = true)
})
public class EgaisQueryNotAnsweredInvoices extends EgaisAbstractInternalDocument<EgaisQueryNotAnsweredInvoicesItem> {

    /**
     * RegId организации
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    String consignee;

    /**
     * Конструктор для Hibernate.
     *
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public EgaisQueryNotAnsweredInvoices() {
        // Hibernate fills consignee from the row. Until then it stays null, so on an instance
        // built this way getConsignee returns null despite its not-null annotation.
        consignee = null;
    }

    public EgaisQueryNotAnsweredInvoices(@org.jetbrains.annotations.NotNull final Guid id,
                                         final boolean isAutomatic,
                                         @Nullable final DepartmentEntity department,
                                         @org.jetbrains.annotations.NotNull final EgaisInternalDocumentStatus status,
                                         @org.jetbrains.annotations.NotNull final String sourceRarId,
                                         @org.jetbrains.annotations.NotNull final String consignee) {
        // Five of the six arguments reach the base constructor in the order received. Only
        // consignee is stored here.
        super(id, isAutomatic, department, status, sourceRarId);
        this.consignee = consignee;
    }


    @org.jetbrains.annotations.NotNull
    @Override
    public EgaisDocumentTypes getType() {
        return EgaisDocumentTypes.EGAIS_QUERY_NOT_ANSWERED_INVOICES;
    }

    @Override
    public void reprocessLocal() { // do nothing
    }

    @Override
    public void reprocessMarks() { // do nothing
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public List<Enum<?>> getStatusesUntyped() {
        // Wraps the one status in an immutable single-element list. A caller that tries to add or
        // remove statuses gets UnsupportedOperationException.
        return Collections.singletonList(getStatus());
    }

    @org.jetbrains.annotations.NotNull
    public String getConsignee() {
        return consignee;
    }

    public void setConsignee(@org.jetbrains.annotations.NotNull final String consignee) {
        this.consignee = consignee;
    }
}
