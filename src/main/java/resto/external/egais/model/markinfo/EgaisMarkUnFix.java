/*
 * Document that cancels the fixation of excise marks, built like the fix document but registering
 * its items' marks with the flag false. Both reprocess methods test for an accountable status and
 * a non-deleted document. reprocessLocal passes that result to the inventory calculator.
 * reprocessMarks always withdraws this document's entries from the mark table first, and then
 * re-registers each item's marks only when the test holds.
 */
package resto.external.egais.model.markinfo;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.dao.EgaisInventoryCalculator;
import resto.external.egais.marktable.EgaisMarkTableProcessing;

/**
 * Документ отмены фиксации акцизных марок.
 *
 * @see EgaisAbstractMarkDocument
 * @see EgaisMarkUnFixItem
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes(@TableIndex(clustered = true, columnNames = {"dateIncoming"}))
public class EgaisMarkUnFix
    extends EgaisAbstractMarkDocument<EgaisMarkUnFixItem>
{
    @Override
    public void reprocessLocal()
    {
        // The flag is false for a deleted or non-accountable document, yet the calculator is still
        // called with it.
        RestoServiceLocator.get(EgaisInventoryCalculator.class)
            .reprocessDocument(getStatus().isAccountable() && !isDeleted(), this);
    }

    @Override
    public void reprocessMarks()
    {
        final EgaisMarkTableProcessing markTableProcessing = RestoServiceLocator.get(EgaisMarkTableProcessing.class);
        if (getStatus().isAccountable() && !isDeleted()) {
            // Withdrawal comes before re-registering, so a repeated call does not keep entries
            // from earlier items.
            markTableProcessing.unprocessMarks(this);
            for (EgaisMarkUnFixItem item : getItems()) {
                // False here is the only difference from EgaisMarkFix.reprocessMarks, which passes
                // true for the same bRegId and marks arguments.
                markTableProcessing.processMarks(false, item.getbRegId(), item.getMarks(), this, item);
            }
        } else {
            markTableProcessing.unprocessMarks(this);
        }
    }

    @NotNull
    @Override
    public EgaisDocumentTypes getType()
    {
        return EgaisDocumentTypes.EGAIS_MARK_UNFIX;
    }
}
