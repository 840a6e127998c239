/*
 * Mark fixation document whose two reprocess methods update the inventory calculator and the mark
 * table, both under the same test of an accountable status and a non-deleted document.
 * reprocessMarks always withdraws this document's mark entries first. When the test holds, it
 * registers each item's marks under its bRegId with the flag true. Unlike the balance query, it
 * records no boundary rows; the unfix document follows the same path with false.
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
 * Документ фиксации акцизных марок.
 *
 * @see EgaisAbstractMarkDocument
 * @see EgaisMarkFixItem
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes(@TableIndex(clustered = true, columnNames = {"dateIncoming"}))
public class EgaisMarkFix
    extends EgaisAbstractMarkDocument<EgaisMarkFixItem>
{

    @Override
    public void reprocessLocal()
    {
        // The test result is passed as an argument instead of guarding the call, so the calculator
        // is reached even for deleted documents.
        RestoServiceLocator.get(EgaisInventoryCalculator.class)
            .reprocessDocument(getStatus().isAccountable() && !isDeleted(), this);
    }

    @Override
    public void reprocessMarks()
    {
        final EgaisMarkTableProcessing markTableProcessing = RestoServiceLocator.get(EgaisMarkTableProcessing.class);
        if (getStatus().isAccountable() && !isDeleted()) {
            // Clearing first means entries from an earlier run are gone before the current items
            // are registered; the else branch only clears.
            markTableProcessing.unprocessMarks(this);
            for (EgaisMarkFixItem item : getItems()) {
                markTableProcessing.processMarks(true, item.getbRegId(), item.getMarks(), this, item);
            }
        } else {
            markTableProcessing.unprocessMarks(this);
        }
    }

    @NotNull
    @Override
    public EgaisDocumentTypes getType()
    {
        return EgaisDocumentTypes.EGAIS_MARK_FIX;
    }
}
