/*
 * Models an incoming alcohol waybill stored as a cached entity, carrying two independent states:
 * the processing status, which decides whether the document counts in local stock, and the confirm
 * status. Status setters wrap each change in updating() and update(). setStatus also reprocesses
 * local data, passing the new status's accountable flag down to the inherited processing. Items
 * can be turned into a repeal request through newRequestRepealOutgoing. getDateEffectiveForFifo
 * picks the moment this receipt enters FIFO ordering from EGAIS processing time, creation time or
 * waybill date.
 */
package resto.external.egais.model.incoming;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.EnumProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.model.EgaisAbstractInvoice;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisOrganizationInfo;
import resto.external.egais.model.repeal.EgaisRequestRepeal;
import resto.external.egais.model.repeal.EgaisRequestRepealItem;
import resto.external.egais.model.repeal.EgaisRequestRepealStatus;
import resto.external.egais.model.repeal.WithRequestRepealOutgoing;
import resto.external.egais.model.ticketinfo.EgaisConfirmTicketData;
import resto.external.egais.model.ticketinfo.EgaisResultData;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes(@TableIndex(columnNames = {"wbDate", "wbNumber"}, clustered = true))
public class EgaisIncomingInvoice extends EgaisAbstractInvoice<EgaisIncomingInvoiceItem> implements WithRequestRepealOutgoing {

    // Names the persisted "status" field as an enum property, so other code can refer to it
    // without a string literal.
    public static final EnumProperty<EgaisIncomingInvoiceStatus> INVOICE_STATUS = new EnumProperty<>("status");

    @NotNull
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisIncomingInvoiceStatus status = EgaisIncomingInvoiceStatus.NO_ACK;
    
    @NotNull
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisIncomingInvoiceConfirmStatus confirmStatus = EgaisIncomingInvoiceConfirmStatus.RECEIVED;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String sourceRarId;
    @org.jetbrains.annotations.NotNull
    private String senderRarId;
    
    @NotNull
    private boolean useMarkConfirm = true;

    @Nullable
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisIncomingInvoice"),
            @Parameter(name = "fieldName", value = "egaisConfirmData")})
    @Deprecated
    private EgaisConfirmTicketData egaisConfirmData;

    /**
     * Акт приемки.
     * */
    @Nullable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisIncomingInvoice"),
            @Parameter(name = "fieldName", value = "ticketActReceiveData")
    })
    private EgaisResultData ticketActReceiveData;

    /**
     * Данные о том, что поставщиком подтверждено расхождение приходного документа
     */
    @Nullable
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisIncomingInvoice"),
            @Parameter(name = "fieldName", value = "supplierConfirmData")})
    private EgaisConfirmTicketData supplierConfirmData;


    /**
     * Данные акта обработки.
     */
    @Nullable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisIncomingInvoice"),
            @Parameter(name = "fieldName", value = "ticketActProcessData")})
    private EgaisResultData ticketActProcessData;

    // No-arg constructor for the persistence framework; the RAR ids stay null until the loaded
    // values are set, so only the public constructor gives them their required values.
    protected EgaisIncomingInvoice() {
        this.sourceRarId = null;
        this.senderRarId = null;
    }

    public EgaisIncomingInvoice(@org.jetbrains.annotations.NotNull EgaisApiVersion versionInvoice,
                                boolean isAutomatic,
                                @Nullable DepartmentEntity department,
                                @Nullable String identityId,
                                @org.jetbrains.annotations.NotNull String sourceRarId,
                                @org.jetbrains.annotations.NotNull String senderRarId,
                                @org.jetbrains.annotations.NotNull String wbNumber,
                                @org.jetbrains.annotations.NotNull Date wbDate,
                                @org.jetbrains.annotations.NotNull EgaisOrganizationInfo shipperInfo,
                                @org.jetbrains.annotations.NotNull EgaisOrganizationInfo recipientInfo) {
        // Waybill number, date, department and the two organization records are kept by the base
        // class; only the RAR ids are held here.
        super(versionInvoice, isAutomatic, department, identityId, wbNumber, wbDate, shipperInfo, recipientInfo);
        this.sourceRarId = sourceRarId;
        this.senderRarId = senderRarId;
    }

    @Override
    public void reprocessLocal() {
        // Accountable means the status group is ACCOUNTABLE or REPEALED, so REPEALED_LATER still
        // counts locally while CANCELLED and EDITABLE statuses do not.
        reprocessLocalImpl(status.isAccountable());
    }

    @Override
    public void reprocessMarks() {
        // Uses the same accountable test as reprocessLocal, with the second flag always true for
        // incoming invoices.
        reprocessMarksImpl(status.isAccountable(), true);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public EgaisDocumentTypes getType() {
        return EgaisDocumentTypes.EGAIS_INCOMING_INVOICE;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public List<Enum<?>> getStatusesUntyped() {
        // Order is fixed: processing status first, then confirm status; toStringOverride prints
        // this list as is.
        return Arrays.asList(getStatus(), getConfirmStatus());
    }

    @Nullable
    @Override
    public Date getDateEffectiveForFifo() {
        // An EGAIS processing time wins whenever it is present, rounded by roundDateStrict.
        if (getDateProcessedByEgais() != null) {
            return HibernateUtil.roundDateStrict(getDateProcessedByEgais());

        } else if (getCreatedInfo() != null && getCreatedInfo().getDate() != null &&
                Objects.equals(
                        DateUtils.toStartOfTheDay(getWbDate()),
                        DateUtils.toStartOfTheDay(getCreatedInfo().getDate()))) {

            return HibernateUtil.roundDateStrict(getCreatedInfo().getDate());

        } else {
            // Otherwise the receipt is placed at midnight after the waybill day: a waybill of day
            // D created on day D+2 gets the start of day D+1, so it sorts after everything else
            // stamped on day D.
            return DateUtils.toStartOfTheNextDay(getWbDate());
        }
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public EgaisRequestRepeal newRequestRepealOutgoing() {
        // The request starts as REQUESTED and gets one repeal item per invoice item, built by
        // convertItem.
        return EgaisRequestRepeal.forDocument(this, EgaisRequestRepealStatus.REQUESTED, this::convertItem);
    }

    @org.jetbrains.annotations.NotNull
    private EgaisRequestRepealItem convertItem(@org.jetbrains.annotations.NotNull EgaisIncomingInvoiceItem item) {
        // Each repeal item gets a fresh Guid, and its amount is the actual amount or, failing
        // that, the declared amount. It also carries the confirmed marks and the item's source
        // B-reg id, which for incoming items is its own bRegId.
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
                item.getSourceBRegId());
    }

    public boolean isBRegReceived() {
        // True once any item has a non-blank bRegId; an invoice with no items returns false.
        return getItems().stream().anyMatch(i -> StringUtils.isNotBlank(i.getBRegId()));
    }

    public boolean isInvoiceHasPositiveActualAmount() {
        // Null or zero actual amounts do not count; an empty item list gives false.
        return getItems().stream().anyMatch(i -> DecimalUtils.isNotNullAndPositive(i.getActualAmount()));
    }

    public boolean isActualAmountsChanged() {
        // Compares each item's declared amount with its actual amount through
        // DecimalUtils.areEqual; one mismatch is enough, and an empty list gives false.
        return getItems().stream().anyMatch(i -> !DecimalUtils.areEqual(i.getAmount(), i.getActualAmount()));
    }

    @org.jetbrains.annotations.NotNull
    public EgaisIncomingInvoiceStatus getStatus() {
        return status;
    }

    public void setStatus(@org.jetbrains.annotations.NotNull EgaisIncomingInvoiceStatus status) {
        // Every persisted setter brackets the write between updating() and update() so the change
        // is recorded on the entity.
        updating();
        this.status = status;
        update();
        // Runs after the change is recorded and reads the new status, so moving into or out of an
        // accountable status recomputes local data at once.
        reprocessLocal();
    }

    @org.jetbrains.annotations.NotNull
    public EgaisIncomingInvoiceConfirmStatus getConfirmStatus() {
        return confirmStatus;
    }

    public void setConfirmStatus(@org.jetbrains.annotations.NotNull EgaisIncomingInvoiceConfirmStatus confirmStatus) {
        updating();
        this.confirmStatus = confirmStatus;
        // The confirm status does not feed into local reprocessing, so no reprocess call follows.
        update();
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public String getSourceRarId() {
        return sourceRarId;
    }

    public void setSourceRarId(@org.jetbrains.annotations.NotNull String sourceRarId) {
        updating();
        this.sourceRarId = sourceRarId;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public String getSenderRarId() {
        return senderRarId;
    }

    public void setSenderRarId(@org.jetbrains.annotations.NotNull String senderRarId) {
        updating();
        this.senderRarId = senderRarId;
        update();
    }

    public boolean isUseMarkConfirm() {
        return useMarkConfirm;
    }

    public void setUseMarkConfirm(boolean useMarkConfirm) {
        updating();
        this.useMarkConfirm = useMarkConfirm;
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
    public EgaisResultData getTicketActReceiveData() {
        return ticketActReceiveData;
    }

    public void setTicketActReceiveData(@Nullable EgaisResultData ticketActReceiveData) {
        updating();
        this.ticketActReceiveData = ticketActReceiveData;
        update();
    }

    @Nullable
    public EgaisConfirmTicketData getSupplierConfirmData() {
        return supplierConfirmData;
    }

    public void setSupplierConfirmData(@Nullable EgaisConfirmTicketData supplierConfirmData) {
        updating();
        this.supplierConfirmData = supplierConfirmData;
        update();
    }

    @Nullable
    public EgaisResultData getTicketActProcessData() {
        return ticketActProcessData;
    }

    public void setTicketActProcessData(@Nullable EgaisResultData ticketActProcessData) {
        updating();
        this.ticketActProcessData = ticketActProcessData;
        update();
    }

    @Override
    public String toStringOverride() {
        // %tF prints the waybill date in year-month-day form; the list of statuses comes from
        // getStatusesUntyped.
        return String.format(
                "%s (%s %s %s, source %s, sender %s, identity %s, wbRegId %s, wbNumber %s, wbDate %tF)",
                defaultToString(this), getType(), getDocumentNumber(), getStatusesUntyped(),
                getSourceRarId(), getSenderRarId(),
                getIdentityId(),
                getWbRegId(), getWbNumber(), getWbDate());
    }

}
