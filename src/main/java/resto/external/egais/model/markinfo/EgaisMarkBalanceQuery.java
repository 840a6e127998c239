/*
 * Holds a received balance of excise marks per bRegId, together with the query parameters that
 * produced it, and feeds that balance into the inventory calculator and the mark table. Both
 * reprocess methods use the same test: the status is accountable and the document is not deleted.
 * reprocessMarks always withdraws this document from the mark table first. Then, when the test
 * holds, it registers each item's marks and records a boundary row keyed by the document id and
 * the item id.
 */
package resto.external.egais.model.markinfo;

import java.util.TreeMap;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.dao.EgaisInventoryCalculator;
import resto.external.egais.marktable.EgaisMarkTableItem;
import resto.external.egais.marktable.EgaisMarkTableProcessing;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.utils.log4j.RestoLogger;

/**
 * Документ с остатками акцизных марок по справкам Б; параметры запроса хранятся в {@link #parameters}.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes(@TableIndex(clustered = true, columnNames = {"dateIncoming"}))
public class EgaisMarkBalanceQuery
    extends EgaisAbstractMarkDocument<EgaisMarkBalanceQueryItem>
{

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Stored through an XML-serializing column type configured with this class and field name. As
    // a TreeMap, its iteration follows key order whatever the insertion order.
    @NotNull
    @Type(
        type = "resto.db.hibernate.type.XMLSerializableType",
        parameters = {
            @Parameter(name = "className", value = "EgaisMarkBalanceQuery"),
            @Parameter(name = "fieldName", value = "parameters"),
        }
    )
    @org.jetbrains.annotations.NotNull
    private TreeMap<String, String> parameters;

    // No-argument constructor for the persistence layer, which fills the fields afterwards.
    protected EgaisMarkBalanceQuery() {
        parameters = null;
    }

    public EgaisMarkBalanceQuery(
        @org.jetbrains.annotations.NotNull Guid id,
        @org.jetbrains.annotations.NotNull EgaisInternalDocumentStatus status,
        boolean isAutomatic,
        @org.jetbrains.annotations.NotNull String sourceRarId,
        @Nullable DepartmentEntity department,
        @org.jetbrains.annotations.NotNull TreeMap<String, String> parameters
    ) {
        // The base constructor takes the status after the department and before sourceRarId, which
        // is a different order from this constructor's own parameters.
        super(id, isAutomatic, department, status, sourceRarId);
        this.parameters = parameters;
    }

    @Override
    public void reprocessLocal() {
        // The flag is true only for an accountable, non-deleted document, so a deleted or
        // non-accountable one is still passed to the calculator, but with false.
        RestoServiceLocator.get(EgaisInventoryCalculator.class)
            .reprocessDocument(getStatus().isAccountable() && !isDeleted(), this);
    }

    @Override
    public void reprocessMarks() {
        final EgaisMarkTableProcessing markTableProcessing = RestoServiceLocator.get(EgaisMarkTableProcessing.class);
        if (getStatus().isAccountable() && !isDeleted()) {
            // Earlier entries of this document are withdrawn before the current items are added,
            // so a repeated call rebuilds them instead of stacking onto them; the else branch does
            // only this withdrawal.
            markTableProcessing.unprocessMarks(this);
            for (EgaisMarkBalanceQueryItem item : getItems()) {
                // Passes true, as the fix document does, where the unfix document passes false.
                // The boundary call that follows runs the document number through trimToEmpty, so
                // a null number becomes an empty string and " A12 " becomes "A12".
                markTableProcessing.processMarks(true, item.getbRegId(), item.getMarks(), this, item);
                // Фиксируем в таблице марок границу остатков по справке Б этой позиции
                EgaisMarkTableItem insertedItem = markTableProcessing.reprocessMarksBoundary(
                    item.getbRegId(), getSourceRarId(), getDateEffectiveForFifo(), getType(), getId(), item.getId(),
                    StringUtils.trimToEmpty(getDocumentNumber()), item.getNum(), getDocumentRegId()
                );
                // The guard skips String.format and the marks count when tracing is off;
                // insertedItem is used only in this message.
                if (LOG.isTraceEnabled()) {
                    LOG.trace(
                        String.format(
                            "Mark balance received for bRegId %s (%d present): %s",
                            item.getbRegId(), item.getMarks().size(), insertedItem
                        )
                    );
                }
            }
        } else {
            markTableProcessing.unprocessMarks(this);
        }
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public EgaisDocumentTypes getType() {
        return EgaisDocumentTypes.EGAIS_MARK_BALANCE_QUERY;
    }

    @org.jetbrains.annotations.NotNull
    public TreeMap<String, String> getParameters() {
        return parameters;
    }

    // The assignment sits between updating() and update(), as in every setter of these entities,
    // so keep that order when changing it.
    public void setParameters(@org.jetbrains.annotations.NotNull TreeMap<String, String> parameters) {
        updating();
        this.parameters = parameters;
        update();
    }
}
