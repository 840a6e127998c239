/*
 * Alcohol sale document that drives two kinds of reprocessing once its state changes: inventory
 * recalculation through EgaisInventoryCalculator and mark booking through
 * EgaisMarkTableProcessing. Both services are fetched from RestoServiceLocator on every call and
 * are given this document. Both use the same test: the document counts only when its status is
 * accountable and it is not deleted. The items of the document feed the mark step, and the
 * incoming date is set by the public constructor and indexed for storage.
 */
package resto.external.egais.model.sales;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.dao.EgaisInventoryCalculator;
import resto.external.egais.marktable.EgaisMarkTableProcessing;
import resto.external.egais.model.EgaisAbstractInternalDocument;
import resto.external.egais.model.EgaisInternalDocumentStatus;

/**
 * Продажа алкоголя
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes({
        // Clustered index on the incoming date, so stored rows are ordered by the date the
        // constructor sets.
        @TableIndex(
                columnNames = "dateIncoming",
                clustered = true
        )
})
public class EgaisSalesDocument extends EgaisAbstractInternalDocument<EgaisSalesDocumentItem> {

    /**
     * Конструктор для использования Hibernate
     */
    @ConstructorWithoutArgs
    protected EgaisSalesDocument() {
    }

    // The parameter order differs from the super call below, which takes id, isAutomatic,
    // department, status, sourceRarId, so keep the two in sync when adding arguments.
    public EgaisSalesDocument(@NotNull Guid id,
                              @NotNull EgaisInternalDocumentStatus status,
                              boolean isAutomatic,
                              @NotNull String sourceRarId,
                              @Nullable DepartmentEntity department,
                              @NotNull Date dateIncoming) {

    	super(id, isAutomatic, department, status, sourceRarId);
    	 this.dateIncoming = dateIncoming;
    }

    // Passes true only for an accountable, non-deleted document, so a deleted or non-accountable
    // document is handed to the calculator with false instead of being skipped.
    @Override
    public void reprocessLocal() {
        RestoServiceLocator.get(EgaisInventoryCalculator.class).reprocessDocument(getStatus().isAccountable() && !isDeleted(), this);
    }

    // Always releases the marks held by this document first, so the marks of a changed item list
    // are rebooked from scratch rather than added twice.
    @Override
    public void reprocessMarks() {
        EgaisMarkTableProcessing markTableProcessing = RestoServiceLocator.get(EgaisMarkTableProcessing.class);
        if (getStatus().isAccountable() && !isDeleted()) {
            markTableProcessing.unprocessMarks(this);
            // Items without a BRegId are skipped here, so their marks stay released after the call
            // above.
            for (EgaisSalesDocumentItem item : getItems()) {
                if (item.getBRegId() != null) {
                    // Each item books exactly one mark, wrapped in a single-element list, and is
                    // passed together with this document.
                    markTableProcessing.processMarks(false, item.getBRegId(), Collections.singletonList(item.getMark()), this, item);
                }
            }
        } else {
            // Документ неучетного статуса или удалён - пометки освободить
            markTableProcessing.unprocessMarks(this);
        }
    }

    @Override
    @NotNull
    public EgaisDocumentTypes getType() {
        return EgaisDocumentTypes.EGAIS_SALES_DOCUMENT;
    }

    @Override
    @NotNull
    public List<Enum<?>> getStatusesUntyped() {
        // A sales document has a single status, so the untyped list always holds exactly one
        // element.
        return Collections.singletonList(getStatus());
    }
}
