/*
 * Persisted EGAIS balance document whose items carry A and B reg ids, with a type, a status, a
 * source RAR id and optional reject data. Changing the status through its setter records the
 * change and then calls reprocessLocal, which asks the EgaisInventoryCalculator from the service
 * locator to recount the document. The document counts only when its status is no longer editable
 * and it is not deleted. reprocessMarks uses the same rule for STORE documents: it always clears
 * their marks and registers them again only while the document counts. Every setter wraps its
 * field change between updating() and update().
 */
package resto.external.egais.model.balance;

import java.util.Collections;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.dao.EgaisInventoryCalculator;
import resto.external.egais.marktable.EgaisMarkTableProcessing;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.ticketinfo.EgaisResultData;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes({
        // Rows are clustered on the dateIncoming column, so the table is physically ordered by it.
        @TableIndex(columnNames = {"dateIncoming"}, clustered = true)
})
public class EgaisBalanceDocument extends EgaisAbstractDocument<EgaisBalanceDocumentItem> {

    // Stored by enum name, so renaming a constant breaks rows already saved.
    @NotNull
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisBalanceDocumentType balanceType;

    @NotNull
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisBalanceDocumentStatus balanceStatus;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String sourceRarId;

    // Written as XML through a custom Hibernate type keyed by these class and field names; stays
    // null until setTicketRejectData is given a value.
    @DefaultNull
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "EgaisBalanceDocument"),
                    @Parameter(name = "fieldName", value = "ticketRejectData")
            }
    )
    @Nullable
    private EgaisResultData ticketRejectData;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected EgaisBalanceDocument() {
        // Left null for the persistence layer, which fills the fields on load, so the non-null
        // getters are not meaningful on such an instance before that.
        balanceType = null;
        balanceStatus = null;
        sourceRarId = null;
    }

    public EgaisBalanceDocument(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull EgaisBalanceDocumentType balanceType, boolean automatic, @org.jetbrains.annotations.NotNull String sourceRarId, @Nullable DepartmentEntity department) {
        // A missing department becomes a null department id in the base document.
        super(id, automatic, department == null ? null : department.getId());

        this.balanceType = balanceType;
        // Every new document starts as TO_SEND; the caller cannot choose the initial status.
        this.balanceStatus = EgaisBalanceDocumentStatus.TO_SEND;
        this.sourceRarId = sourceRarId;
    }

    // *** Инкрементальная обработка получаемых данных ***

    @Override
    public void reprocessLocal() {
        EgaisInventoryCalculator egaisInventoryCalculator = RestoServiceLocator.get(EgaisInventoryCalculator.class);
        // The first argument is true only when the status is not editable and the document is not
        // deleted, so a deleted document is always passed false.
        egaisInventoryCalculator.reprocessDocument(!getBalanceStatus().isEditable() && !isDeleted(), this);
    }

    @Override
    public void reprocessMarks() {
        // unprocess all marks, then process them again only if this document is active.
        final EgaisMarkTableProcessing egaisMarkTableProcessing = RestoServiceLocator.get(EgaisMarkTableProcessing.class);

        // Marks are touched only for STORE balances; other types return without any change.
        if (balanceType == EgaisBalanceDocumentType.STORE) { // только по складу
            if (getBalanceStatus().isEditable() || isDeleted()) {
                egaisMarkTableProcessing.unprocessMarks(this);
            } else {
                // Clearing first means each call registers the boundaries from a clean state.
                egaisMarkTableProcessing.unprocessMarks(this);
                egaisMarkTableProcessing.processbRegIdsBoundary(this);
            }
        }
    }

    // *** Прочие методы ***

    @org.jetbrains.annotations.NotNull
    @Override
    public EgaisDocumentTypes getType() {
        return EgaisDocumentTypes.EGAIS_BALANCE;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public List<Enum<?>> getStatusesUntyped() {
        // The balance status is the only status this document reports.
        return Collections.singletonList(getBalanceStatus());
    }

    @Nullable
    @Override
    public String getIdentityId() {
        // Balance documents have no identity id, so this always returns null.
        return null;
    }

    @Nullable
    @Override
    public String getDocumentRegId() {
        // Likewise, there is never a document reg id.
        return null;
    }

    // *** Геттеры и сеттеры ***

    @org.jetbrains.annotations.NotNull
    public EgaisBalanceDocumentType getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(@org.jetbrains.annotations.NotNull EgaisBalanceDocumentType balanceType) {
        updating();
        this.balanceType = balanceType;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public EgaisBalanceDocumentStatus getBalanceStatus() {
        return balanceStatus;
    }

    public void setBalanceStatus(@org.jetbrains.annotations.NotNull EgaisBalanceDocumentStatus balanceStatus) {
        updating();
        this.balanceStatus = balanceStatus;
        update();
        // Recounting runs after update() so the calculator sees the new status; no other setter
        // recounts.
        reprocessLocal();
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public String getSourceRarId() {
        return sourceRarId;
    }

    public void setSourceRarId(@org.jetbrains.annotations.NotNull String sourceRarId) {
        updating();
        this.sourceRarId = sourceRarId;
        update();
    }

    @Nullable
    public EgaisResultData getTicketRejectData() {
        return ticketRejectData;
    }

    public void setTicketRejectData(@Nullable EgaisResultData ticketRejectData) {
        updating();
        this.ticketRejectData = ticketRejectData;
        update();
    }

    // *** Сервисные методы ***

    @Override
    public String toStringOverride() {
        // With balanceType STORE this appends (balanceType = STORE) to the base text.
        return String.format("%s (balanceType = %s)",
                super.toStringOverride(),
                balanceType);
    }
}
