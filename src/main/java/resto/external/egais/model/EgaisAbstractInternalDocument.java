/*
 * Abstract persistent base for EGAIS documents kept inside the system. It adds the RAR id written
 * in the waybill, an internal status stored as the enum name, two ticket results kept as XML, and
 * the registration id. It fills the parent's identity getter from the primary key, and its source
 * RAR id and registration id getters from fields. Setters use the parent's updating()/update()
 * bracket, and a status change also reruns reprocessLocal.
 */
package resto.external.egais.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.external.egais.model.ticketinfo.EgaisResultData;

@MappedSuperclass
@Access(value = AccessType.FIELD)
public abstract class EgaisAbstractInternalDocument<TItem extends EgaisAbstractDocumentItem>
    extends EgaisAbstractDocument<TItem>
{

    /**
     * адрес, указанный в накладной
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String sourceRarId;

    /**
     * внутренний статус
     */
    @NotNull
    @Column(length = 40)
    @Enumerated(value = EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisInternalDocumentStatus status;

    /**
     * The receive and process ticket results are each serialized through XMLSerializableType,
     * tagged by className and fieldName, and either may be null.
     */
    @Type(
        type = "resto.db.hibernate.type.XMLSerializableType",
        parameters = {
            @Parameter(name = "className", value = "EgaisAbstractInternalDocument"),
            @Parameter(name = "fieldName", value = "ticketReceiveData")
        }
    )
    @DefaultNull
    @Nullable
    private EgaisResultData ticketReceiveData;

    @Type(
        type = "resto.db.hibernate.type.XMLSerializableType",
        parameters = {
            @Parameter(name = "className", value = "EgaisAbstractInternalDocument"),
            @Parameter(name = "fieldName", value = "ticketProcessData")
        }
    )
    @DefaultNull
    @Nullable
    private EgaisResultData ticketProcessData;

    @DefaultNull
    @Nullable
    private String documentRegId;

    /**
     * No-argument constructor for Hibernate; status and sourceRarId stay unset until the mapped
     * values are loaded.
     */
    protected EgaisAbstractInternalDocument()
    {
    }

    /**
     * sourceRarId: для исходящих документов -- идентификатор адреса получателя,
     * для входящих -- идентификатор адреса поставщика.
     */
    protected EgaisAbstractInternalDocument(@org.jetbrains.annotations.NotNull Guid id, boolean isAutomatic, @Nullable DepartmentEntity department, @org.jetbrains.annotations.NotNull EgaisInternalDocumentStatus status, @org.jetbrains.annotations.NotNull String sourceRarId)
    {
        // A null department gives a null departmentId in the parent, which matches its nullable
        // field.
        super(id, isAutomatic, (department != null ? department.getId() : null));
        this.sourceRarId = sourceRarId;
        this.status = status;
    }

    /**
     * Внутренний ИД документа -- PK
     */
    @Override
    @Nullable
    public String getIdentityId()
    {
        // The identity comes from the primary key's string form rather than a stored field, so it
        // has no setter.
        return getId().toString();
    }

    /**
     * Для исходящих документов -- идентификатор адреса получателя,
     * для входящих -- идентификатор адреса поставщика.
     *
     * Идентификатор адреса, как он указан в накладной.
     */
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
    public EgaisInternalDocumentStatus getStatus()
    {
        return status;
    }

    public void setStatus(@org.jetbrains.annotations.NotNull EgaisInternalDocumentStatus status)
    {
        updating();
        this.status = status;
        update();

        // Runs after update(), so reprocessLocal sees the status already assigned. Every call
        // triggers it, even when the new status equals the old one.
        this.reprocessLocal();
    }

    @Nullable
    public EgaisResultData getTicketReceiveData()
    {
        return ticketReceiveData;
    }

    public void setTicketReceiveData(@Nullable EgaisResultData ticketReceiveData)
    {
        updating();
        this.ticketReceiveData = ticketReceiveData;
        update();
    }

    @Nullable
    public EgaisResultData getTicketProcessData()
    {
        return ticketProcessData;
    }

    public void setTicketProcessData(@Nullable EgaisResultData ticketProcessData)
    {
        updating();
        this.ticketProcessData = ticketProcessData;
        update();
    }

    @Override
    @Nullable
    public String getDocumentRegId()
    {
        return documentRegId;
    }

    /**
     * The value set here is what getDocumentRegId returns and what the parent's toStringOverride
     * prints after "regId".
     */
    public void setDocumentRegId(@Nullable String documentRegId)
    {
        updating();
        this.documentRegId = documentRegId;
        update();
    }
}
