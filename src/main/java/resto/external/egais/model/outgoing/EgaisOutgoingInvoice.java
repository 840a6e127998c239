/*
 * Persistent record of an outgoing invoice that keeps its type, the sender and destination ids,
 * two independent status enums and a set of XML-stored ticket payloads on top of the shared
 * invoice data in EgaisAbstractInvoice. Every setter wraps its assignment in updating() and
 * update(). setStatus also re-runs local reprocessing, so stock effects follow whether the new
 * status is accountable. The class also derives the date used for FIFO ordering. It builds an
 * incoming repeal request by converting each EgaisOutgoingInvoiceItem into an
 * EgaisRequestRepealItem.
 */
package resto.external.egais.model.outgoing;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.model.EgaisAbstractInvoice;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisOrganizationInfo;
import resto.external.egais.model.repeal.EgaisRequestRepeal;
import resto.external.egais.model.repeal.EgaisRequestRepealItem;
import resto.external.egais.model.repeal.EgaisRequestRepealStatus;
import resto.external.egais.model.repeal.WithRequestRepealIncoming;
import resto.external.egais.model.ticketinfo.EgaisConfirmData;
import resto.external.egais.model.ticketinfo.EgaisConfirmTicketData;
import resto.external.egais.model.ticketinfo.EgaisResultData;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes({
        @TableIndex(columnNames = {"wbDate", "wbNumber"}, clustered = true) // сначала по дате накладной, потом по номеру
})
public class EgaisOutgoingInvoice extends EgaisAbstractInvoice<EgaisOutgoingInvoiceItem> implements WithRequestRepealIncoming {

    // Property handle for the inherited wbNumber value, which the constructor hands to the base
    // class; the string must match the persistent property name, as the table index above also
    // does.
    public static final ComparableProperty<String> WB_NUMBER = new ComparableProperty<String>("wbNumber");

    @NotNull
    @Column(length = 20)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisOutgoingInvoiceType outgoingInvoiceType;

    // New invoices start as NO_ACK; this status alone decides the accountable flag passed to
    // reprocessLocal and reprocessMarks.
    @NotNull
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisOutgoingInvoiceStatus status = EgaisOutgoingInvoiceStatus.NO_ACK;

    // Tracked separately from status and starts as NOT_CONFIRMED; changing it never triggers
    // reprocessing.
    @NotNull
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisOutgoingInvoiceConfirmStatus confirmStatus = EgaisOutgoingInvoiceConfirmStatus.NOT_CONFIRMED;

    // кто посылает накладную
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String senderRarId;

    // кому отправлена накладная
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String destinationRarId;

    @DefaultNull
    @Nullable
    private String replyIdAct;

    // Still mapped and readable through its getter and setter, so stored rows keep loading.
    @Deprecated
    @Type(type  = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisOutgoingInvoice"),
            @Parameter(name = "fieldName", value = "egaisConfirmData")
    })
    @Nullable
    private EgaisConfirmTicketData egaisConfirmData;

    // Each XML-stored payload passes its own class and field name to XMLSerializableType; a new
    // payload field follows the same pattern with its own fieldName value.
    @DefaultNull
    @Type(type  = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisOutgoingInvoice"),
            @Parameter(name = "fieldName", value = "ticketSentReceiveData")
    })
    @Nullable
    private EgaisResultData ticketSentReceiveData;

    @DefaultNull
    @Type(type  = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisOutgoingInvoice"),
            @Parameter(name = "fieldName", value = "ticketSentProcessData")
    })
    @Nullable
    private EgaisResultData ticketSentProcessData;

    @Type(type  = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisOutgoingInvoice"),
            @Parameter(name = "fieldName", value = "recipientConfirmData")
    })
    @Nullable
    private EgaisConfirmData recipientConfirmData;

    @DefaultNull
    @Type(type  = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisOutgoingInvoice"),
            @Parameter(name = "fieldName", value = "ticketChangedReceiveData")
    })
    @Nullable
    private EgaisResultData ticketChangedReceiveData;

    @DefaultNull
    @Type(type  = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisOutgoingInvoice"),
            @Parameter(name = "fieldName", value = "ticketChangedProcessData")
    })
    @Nullable
    private EgaisResultData ticketChangedProcessData;


    /**
     * Для Hibernate.
     */
    @SuppressWarnings("ConstantConditions")
    @ConstructorWithoutArgs
    protected EgaisOutgoingInvoice() {
        // The non-null fields stay null only until Hibernate fills them from the row, while status
        // and confirmStatus keep their initializer defaults until overwritten.
        this.outgoingInvoiceType = null;
        this.senderRarId = null;
        this.destinationRarId = null;
    }

    public EgaisOutgoingInvoice(
            @org.jetbrains.annotations.NotNull EgaisOutgoingInvoiceType outgoingInvoiceType,
            @org.jetbrains.annotations.NotNull EgaisApiVersion versionInvoice,
            boolean isAutomatic,
            @Nullable DepartmentEntity department,
            @Nullable String identityId,
            @org.jetbrains.annotations.NotNull String senderRarId,
            @org.jetbrains.annotations.NotNull String destinationRarId,
            @org.jetbrains.annotations.NotNull String wbNumber,
            @org.jetbrains.annotations.NotNull Date wbDate,
            @org.jetbrains.annotations.NotNull EgaisOrganizationInfo shipperInfo,
            @org.jetbrains.annotations.NotNull EgaisOrganizationInfo recipientInfo
    ) {
        // The base class gets the version, department, identity, number, date and both parties;
        // status and confirmStatus keep their field defaults, so a new invoice is NO_ACK and
        // NOT_CONFIRMED.
        super(versionInvoice, isAutomatic, department, identityId, wbNumber, wbDate, shipperInfo, recipientInfo);

        this.outgoingInvoiceType = outgoingInvoiceType;
        this.senderRarId = senderRarId;
        this.destinationRarId = destinationRarId;
    }

    @Override
    public void reprocessLocal() {
        // Reprocessing depends only on whether the current status is accountable, so setStatus
        // calls this after the new value is stored.
        reprocessLocalImpl(status.isAccountable());
    }

    @Override
    public void reprocessMarks() {
        // The second argument is always false here.
        reprocessMarksImpl(status.isAccountable(), false);
    }

    @org.jetbrains.annotations.NotNull
    public static String newIdentityId(@org.jetbrains.annotations.NotNull EgaisOutgoingInvoice invoice) {
        // Fills the localized template with the invoice number and the terminal session's current
        // operation date in DATETIME_FORMAT, so the same invoice saved at different operation
        // dates gets different identity text.
        return LocalizationUtil.getMessage(RestoServerResources.DocumentEgaisInvoice_n_saved_date, invoice.getWbNumber(), DateUtils.DATETIME_FORMAT.format(TerminalSessionImpl.getOpDate()));
    }

    @Override
    public @org.jetbrains.annotations.NotNull EgaisDocumentTypes getType() {
        return EgaisDocumentTypes.EGAIS_OUTGOING_INVOICE;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public List<Enum<?>> getStatusesUntyped() {
        // The order is fixed: delivery status first, then confirm status; toStringOverride prints
        // the list in that order.
        return Arrays.<Enum<?>>asList(getStatus(), getConfirmStatus());
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public String getSourceRarId() {
        // For outgoing invoices the source party is always the sender.
        return getSenderRarId();
    }

    @Override
    public @Nullable Date getDateEffectiveForFifo() {
        // Priority: the EGAIS processing date if present, else the modification time if it falls
        // on the same calendar day as wbDate, else the start of the day after wbDate. Example:
        // with wbDate on the 10th and a modification on the 10th at 15:30, the result is 15:30 on
        // the 10th, rounded by roundDateStrict. If the modification is on the 12th, the result is
        // the start of the 11th.
        if(getDateProcessedByEgais() != null) {
            return HibernateUtil.roundDateStrict(getDateProcessedByEgais());
        }

        // Both the modified info and its date may be null; either null falls through to the
        // next-day default.
        if(getModifiedInfo() != null && getModifiedInfo().getDate() != null) {
            if(Objects.equals(DateUtils.toStartOfTheDay(getWbDate()), DateUtils.toStartOfTheDay(getModifiedInfo().getDate()))) {
                return HibernateUtil.roundDateStrict(getModifiedInfo().getDate());
            }
        }

        return DateUtils.toStartOfTheNextDay(getWbDate());
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public EgaisRequestRepeal newRequestRepealIncoming() {
        // The request is created already in RECEIVED status, and each invoice item is mapped
        // through convertItem.
        return EgaisRequestRepeal.forDocument(this, EgaisRequestRepealStatus.RECEIVED, this::convertItem);
    }

    @org.jetbrains.annotations.NotNull
    private EgaisRequestRepealItem convertItem(@org.jetbrains.annotations.NotNull EgaisOutgoingInvoiceItem item) {
        // Each repeal item gets a fresh Guid and takes the actual amount when one is set,
        // otherwise the invoice amount. Its source B reg id is the item's prevBRegId.
        return new EgaisRequestRepealItem(
            Guid.next(),
            item.getNum(),
            item.getProductInfo(),
            item.getProduct(),
            item.getSupplierProduct(),
            item.getAmountUnit(),
            item.getContainerId(),
            item.getPrice(),
            item.getActualAmountOrAmount(),
            item.getMarksConfirmed(),
            null,
            item.getSourceBRegId()
        );
    }

    @org.jetbrains.annotations.NotNull
    public EgaisOutgoingInvoiceType getOutgoingInvoiceType() {
        return outgoingInvoiceType;
    }

    @org.jetbrains.annotations.NotNull
    public EgaisOutgoingInvoiceStatus getStatus() {
        return status;
    }

    public void setStatus(@org.jetbrains.annotations.NotNull EgaisOutgoingInvoiceStatus status) {
        // updating() and update() bracket the change. reprocessLocal runs after update(), so it
        // reads the new status.
        updating();
        this.status = status;
        update();
        reprocessLocal();
    }

    @org.jetbrains.annotations.NotNull
    public EgaisOutgoingInvoiceConfirmStatus getConfirmStatus() {
        return confirmStatus;
    }

    public void setConfirmStatus(@org.jetbrains.annotations.NotNull EgaisOutgoingInvoiceConfirmStatus confirmStatus) {
        // Unlike setStatus, this setter does not call reprocessLocal.
        updating();
        this.confirmStatus = confirmStatus;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public String getSenderRarId() {
        return senderRarId;
    }

    @org.jetbrains.annotations.NotNull
    public String getDestinationRarId() {
        return destinationRarId;
    }

    @Nullable
    public String getReplyIdAct() {
        return replyIdAct;
    }

    public void setReplyIdAct(@Nullable String replyIdAct) {
        updating();
        this.replyIdAct = replyIdAct;
        update();
    }

    @Nullable
    public EgaisConfirmTicketData getEgaisConfirmData() {
        return egaisConfirmData;
    }

    public void setEgaisConfirmData(@Nullable EgaisConfirmTicketData egaisConfirmData) {
        updating();
        this.egaisConfirmData = egaisConfirmData;
        update();
    }

    @Nullable
    public EgaisResultData getTicketSentReceiveData() {
        return ticketSentReceiveData;
    }

    public void setTicketSentReceiveData(@Nullable EgaisResultData ticketSentReceiveData) {
        updating();
        this.ticketSentReceiveData = ticketSentReceiveData;
        update();
    }

    @Nullable
    public EgaisResultData getTicketSentProcessData() {
        return ticketSentProcessData;
    }

    public void setTicketSentProcessData(@Nullable EgaisResultData ticketSentProcessData) {
        updating();
        this.ticketSentProcessData = ticketSentProcessData;
        update();
    }

    @Nullable
    public EgaisConfirmData getRecipientConfirmData() {
        return recipientConfirmData;
    }

    public void setRecipientConfirmData(@Nullable EgaisConfirmData recipientConfirmData) {
        updating();
        this.recipientConfirmData = recipientConfirmData;
        update();
    }

    @Nullable
    public EgaisResultData getTicketChangedReceiveData() {
        return ticketChangedReceiveData;
    }

    public void setTicketChangedReceiveData(@Nullable EgaisResultData ticketChangedReceiveData) {
        updating();
        this.ticketChangedReceiveData = ticketChangedReceiveData;
        update();
    }

    @Nullable
    public EgaisResultData getTicketChangedProcessData() {
        return ticketChangedProcessData;
    }

    public void setTicketChangedProcessData(@Nullable EgaisResultData ticketChangedProcessData) {
        updating();
        this.ticketChangedProcessData = ticketChangedProcessData;
        update();
    }

    @Override
    public String toStringOverride() {
        // Prints the statuses list built by getStatusesUntyped. %tF formats wbDate as an ISO
        // year-month-day date without time.
        return String.format("%s (%s %s %s, source %s, destination %s, identity %s, wbRegId %s, wbNumber %s, wbDate %tF)", defaultToString(this), getType(), getDocumentNumber(), getStatusesUntyped(), getSourceRarId(), getDestinationRarId(), getIdentityId(), getWbRegId(), getWbNumber(), getWbDate());
    }
}
