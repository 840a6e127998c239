/*
 * Records a confirmation of excise marks tied to one invoice by its id. It keeps its own mark
 * status, sourceRarId and an optional terminal lock. Unlike the mark documents, it reports
 * markStatus as its only untyped status and returns no identity id or registration id. Both
 * reprocess methods do nothing, so reprocessing leaves internal balances and the mark table
 * unchanged. Every setter places the assignment between updating() and update().
 */
package resto.external.egais.model.markinfo;

import java.util.Collections;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.devices.Terminal;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.model.EgaisAbstractDocument;

/**
 * Подтверждение акцизных марок, относящееся к накладной {@link #egaisInvoiceId}.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes(@TableIndex(clustered = true, columnNames = {"dateIncoming"}))
public class EgaisMarkConfirm
    extends EgaisAbstractDocument<EgaisMarkConfirmItem>
    implements EgaisTerminalLockable
{
    /**
     * Статус этого документа.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisMarkConfirmStatus markStatus;

    // Required source identifier, held on this class and returned by the getSourceRarId override.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String sourceRarId;

    /**
     * Идентификатор накладной, к которой относится документ.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid egaisInvoiceId;

    /**
     * Если не null, документ в данный момент обрабатывается на каком-то терминале. Иначе - сервере приложений.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Terminal lockedByTerminal;


    // For the persistence layer; lockedByTerminal keeps its default null, meaning no terminal
    // holds the document.
    protected EgaisMarkConfirm() {
        markStatus = null;
        sourceRarId = null;
        egaisInvoiceId = null;
    }

    public EgaisMarkConfirm(
        @org.jetbrains.annotations.NotNull Guid id,
        boolean isAutomatic,
        @org.jetbrains.annotations.NotNull EgaisMarkConfirmStatus markStatus,
        @org.jetbrains.annotations.NotNull String sourceRarId,
        @Nullable DepartmentEntity department,
        @org.jetbrains.annotations.NotNull Guid egaisInvoiceId
    ) {
        // The base receives only the department id; a null department passes a null id instead of
        // failing on getId().
        super(id, isAutomatic, (department == null) ? null : department.getId());
        this.markStatus = markStatus;
        this.sourceRarId = sourceRarId;
        this.egaisInvoiceId = egaisInvoiceId;
    }

    @Override
    public void reprocessLocal()
    {
        //
        // no-op
        // На данный момент уведомления о подтверждении не моделируют каких-либо состояний во внутренних остатках EGAIS
        //
    }

    @Override
    public void reprocessMarks()
    {
        //
        // no-op
        // На данный момент уведомления о подтверждении не моделируют каких-либо состояний в таблице марок EGAIS
        //
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public EgaisDocumentTypes getType()
    {
        return EgaisDocumentTypes.EGAIS_MARK_CONFIRM;
    }

    @Override
    public @org.jetbrains.annotations.NotNull List<Enum<?>> getStatusesUntyped()
    {
        // Immutable one-element list, so code that reads statuses generically sees markStatus and
        // nothing else.
        return Collections.singletonList(getMarkStatus());
    }

    @Override
    public @Nullable String getIdentityId()
    {
        // Always null; this document type has no identity id.
        return null;
    }

    @Override
    public @Nullable String getDocumentRegId()
    {
        // Always null as well, so there is no registration id to report for a confirmation.
        return null;
    }

    @org.jetbrains.annotations.NotNull
    public EgaisMarkConfirmStatus getMarkStatus()
    {
        return markStatus;
    }

    // Despite the parameter name internalStatus, this replaces markStatus, inside the usual
    // updating()/update() bracket.
    public void setMarkStatus(@org.jetbrains.annotations.NotNull EgaisMarkConfirmStatus internalStatus)
    {
        updating();
        this.markStatus = internalStatus;
        update();
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public String getSourceRarId()
    {
        return sourceRarId;
    }

    public void setSourceRarId(@org.jetbrains.annotations.NotNull String sourceRarId)
    {
        updating();
        this.sourceRarId = sourceRarId;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Guid getEgaisInvoiceId()
    {
        return egaisInvoiceId;
    }

    public void setEgaisInvoiceId(@org.jetbrains.annotations.NotNull Guid egaisInvoiceId)
    {
        updating();
        this.egaisInvoiceId = egaisInvoiceId;
        update();
    }

    public @Nullable Terminal getLockedByTerminal()
    {
        return lockedByTerminal;
    }

    // Setting null releases the terminal lock; a non-null terminal marks the document as held
    // there, and either change goes through updating() and update().
    public void setLockedByTerminal(@Nullable Terminal lockedByTerminal)
    {
        updating();
        this.lockedByTerminal = lockedByTerminal;
        update();
    }
}
