/*
 * Abstract persistent base for EGAIS documents that adds to AbstractExternalDocument an
 * automatic-creation flag, a department Guid, a reply id, the sent file name and error text, and
 * the date EGAIS processed the document. Hibernate reads all of these directly from the fields.
 * Subclasses supply the type, identity, source RAR id, registration id and the two reprocess
 * hooks. getDateEffectiveForFifo derives the date that PROCESSING_ORDER sorts on first, before
 * document number and then id.
 */
package resto.external.egais.model;

import java.util.Comparator;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.external.AbstractExternalDocument;
import resto.external.AbstractExternalDocumentItem;
import resto.external.egais.EgaisDocumentTypes;
import resto.utils.DateUtils;

@MappedSuperclass
@Access(value = AccessType.FIELD)
public abstract class EgaisAbstractDocument<TItem extends AbstractExternalDocumentItem>
    extends AbstractExternalDocument<TItem>
{
    public static final Property<Guid> DEPARTMENT_ID = new Property<>("departmentId");
    public static final Property<String> SOURCE_RAR_ID = new Property<>("sourceRarId");
    public static final Property<String> SENDER_RAR_ID = new Property<>("senderRarId");

    /**
     * Признак того, что документ был создан в автоматическом режиме
     */
    @DefaultBool(false)
    private boolean isAutomatic;
    /**
     * идентификатор подразделения-отправителя/получателя
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid departmentId;
    @DefaultNull
    @Nullable
    private String replyId;
    @Type(type = "text")
    @DefaultNull
    @Nullable
    private String sentFileName;
    @Type(type = "text")
    @DefaultNull
    @Nullable
    private String sentErrorMessage;
    @DefaultNull
    @Nullable
    private Date dateProcessedByEgais;

    /**
     * Needed by Hibernate to create subclasses on load; with field access, stored values go
     * straight into the fields without passing through the setters.
     */
    protected EgaisAbstractDocument()
    {
    }

    protected EgaisAbstractDocument(@NotNull Guid id, boolean isAutomatic, @Nullable Guid departmentId)
    {
        super(id);
        this.isAutomatic = isAutomatic;
        this.departmentId = departmentId;
    }

    @Override
    @NotNull
    public abstract EgaisDocumentTypes getType();

    /**
     * Сквозной идентификатор ЕГАИС
     */
    @Nullable
    public abstract String getIdentityId();

    /**
     * Входящая накладная -- поставщик, исходящая -- получатель
     */
    @NotNull
    public abstract String getSourceRarId();

    /**
     * @return РегИД документа
     */
    @Nullable
    public abstract String getDocumentRegId();

    /**
     * Пересчитать статусы документа и всех его позиций
     */
    public abstract void reprocessLocal();

    /**
     * Пересчитать статусы складских марок по всем позициям
     */
    public abstract void reprocessMarks();

    /**
     * The processed date takes priority and is rounded by HibernateUtil.roundDateStrict. Without
     * it the incoming date is used, and with neither the result is null, which PROCESSING_ORDER
     * compares through DateUtils.DATE_NULL_LAST_ORDERING.
     */
    @Nullable
    public Date getDateEffectiveForFifo()
    {
        final Date processed = getDateProcessedByEgais();
        final Date incoming = getDateIncoming();
        if (processed != null)
            return HibernateUtil.roundDateStrict(processed);
        else if (incoming != null)
        {
            // An incoming date lying exactly at the start of its day moves to the start of the
            // next day: D 00:00:00.000 becomes D+1 00:00, while D 14:30 is only rounded.
            final Date incomingDay = DateUtils.toStartOfTheDay(incoming);
            return DateUtils.areEqual(incomingDay, incoming)
                    ? DateUtils.toStartOfTheNextDay(incoming)
                    : HibernateUtil.roundDateStrict(incoming);
        }
        else
            return null;
    }

    public boolean isAutomatic()
    {
        return isAutomatic;
    }

    public void setAutomatic(boolean automatic)
    {
        // Every setter here assigns its field between updating() and update(); keep that order
        // when adding a persistent field.
        updating();
        isAutomatic = automatic;
        update();
    }

    /**
     * идентификатор подразделения-отправителя/получателя
     */
    @Nullable
    public Guid getDepartmentId()
    {
        return departmentId;
    }

    public void setDepartmentId(@Nullable Guid departmentId)
    {
        updating();
        this.departmentId = departmentId;
        update();
    }

    @Nullable
    public String getReplyId()
    {
        return replyId;
    }

    public void setReplyId(@Nullable String replyId)
    {
        updating();
        this.replyId = replyId;
        update();
    }

    @Nullable
    public String getSentErrorMessage()
    {
        return sentErrorMessage;
    }

    public void setSentErrorMessage(@Nullable String sentErrorMessage)
    {
        updating();
        this.sentErrorMessage = sentErrorMessage;
        update();
    }

    @Nullable
    public String getSentFileName()
    {
        return sentFileName;
    }

    public void setSentFileName(@Nullable String sentFileName)
    {
        updating();
        this.sentFileName = sentFileName;
        update();
    }

    @Nullable
    public Date getDateProcessedByEgais()
    {
        return dateProcessedByEgais;
    }

    public void setDateProcessedByEgais(@Nullable Date dateProcessedByEgais)
    {
        updating();
        // Stores the value returned by DateUtils.copyDate rather than the caller's reference. This
        // date decides getDateEffectiveForFifo and so the document's place in PROCESSING_ORDER.
        this.dateProcessedByEgais = DateUtils.copyDate(dateProcessedByEgais);
        update();
    }

    @Override
    public String toStringOverride()
    {
        // Each %tF %<tT pair prints one argument as date and then time, so nine arguments fill
        // twelve placeholders. The creation date is read only when getCreatedInfo() is not null.
        return String.format("%s (%s %s %s, source %s, regId %s, incoming %tF %<tT, created %tF %<tT, processed %tF %<tT)",
            defaultToString(this), getType(), getDocumentNumber(), getStatusesUntyped(),
            getSourceRarId(), getDocumentRegId(), getDateIncoming(),
            getCreatedInfo() == null ? null : getCreatedInfo().getDate(),
            getDateProcessedByEgais());
    }

    /**
     * Порядок обработки документов: по эффективной дате для FIFO, затем по номеру документа, затем по идентификатору
     */
    public static final Comparator<EgaisAbstractDocument<?>> PROCESSING_ORDER = (o1, o2) ->
    {
        int r;
        if ((r = DateUtils.DATE_NULL_LAST_ORDERING.compare(o1.getDateEffectiveForFifo(), o2.getDateEffectiveForFifo())) != 0)
            return r;
        // Numbers are trimmed and null becomes empty, so null, empty and blank numbers tie and "
        // 12" equals "12". The comparison is by characters, so "10" sorts before "9".
        if ((r = StringUtils.trimToEmpty(o1.getDocumentNumber()).compareTo(StringUtils.trimToEmpty(o2.getDocumentNumber()))) != 0)
            return r;
        // The id is the last tie-break, so two documents compare equal only when their ids do, and
        // the following return always yields 0.
        if ((r = o1.getId().compareTo(o2.getId())) != 0)
            return r;
        return r;
    };
}
