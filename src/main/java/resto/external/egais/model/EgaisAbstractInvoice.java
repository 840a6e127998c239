/*
 * Base for persisted EGAIS invoices: it holds the header shared by every invoice type, including
 * number, dates, registration number, packing flag and organization details, and leaves the line
 * items to the type parameter. Composite details such as organization and transport info are
 * stored as XML through a custom Hibernate type, while the sending user is stored as an entity
 * reference. Each setter wraps its assignment between the inherited updating() and update() calls.
 * The two reprocess methods pass this invoice to service-located helpers: one for inventory
 * recalculation and one for excise-mark bookkeeping, which reads each item's confirmed marks.
 */
package resto.external.egais.model;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.external.egais.dao.EgaisInventoryCalculator;
import resto.external.egais.marktable.EgaisMarkTableProcessing;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Общее устройство накладных ЕГАИС.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class EgaisAbstractInvoice<TItem extends EgaisAbstractInvoiceItem> extends EgaisAbstractDocument<TItem> {
    /**
     * Used only to warn when an item's marks are skipped because its source registration id is
     * still blank.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Names the wbDate field by string, so renaming that field also requires changing this
     * literal.
     */
    public static final ComparableProperty<Date> WB_DATE_PROPERTY = new ComparableProperty<Date>("wbDate");

    /**
     * Версия формата ТТН.
     */
    @NotNull
    @Column(length = EgaisApiVersion.MAX_LENGTH)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private EgaisApiVersion versionInvoice;

    /**
     * Уникальный идентификатор документа.
     */
    @Nullable
    private String identityId;

    /**
     * Признак В/Г.
     */
    @Nullable
    private Boolean packed;

    /**
     * Регистрационный номер накладной.
     */
    @Nullable
    private String wbRegId;

    /**
     * Номер накладной.
     */
    @org.jetbrains.annotations.NotNull
    private String wbNumber;

    /**
     * Дата составления накладной.
     */
    @org.jetbrains.annotations.NotNull
    private Date wbDate;

    /**
     * Дата отгрузки.
     */
    @Nullable
    private Date shippingDate;

    /**
     * Вид применяемого транспортного средства.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisAbstractInvoice"),
            @Parameter(name = "fieldName", value = "transportInfo")
    })
    @Nullable
    private EgaisTransportInfo transportInfo;

    /**
     * Реквизиты грузоотправителя (ЕГАИС).
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisAbstractInvoice"),
            @Parameter(name = "fieldName", value = "shipperInfo")
    })
    @org.jetbrains.annotations.NotNull
    private EgaisOrganizationInfo shipperInfo;

    /**
     * Реквизиты грузоотправителя (РР).
     */
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User shipper;

    /**
     * Реквизиты грузополучателя.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisAbstractInvoice"),
            @Parameter(name = "fieldName", value = "recipientInfo")
    })
    @org.jetbrains.annotations.NotNull
    private EgaisOrganizationInfo recipientInfo;

    /**
     * Реквизиты поставщика.
     */
    @Nullable
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisAbstractInvoice"),
            @Parameter(name = "fieldName", value = "supplierInfo")
    })
    private EgaisOrganizationInfo supplierInfo;

    /**
     * Основание для составления накладной.
     */
    @Type(type = "text")
    @Nullable
    private String invoiceBase;

    /**
     * No-argument constructor marked with ConstructorWithoutArgs for persistence loading; the
     * not-null fields stay null until the persistence layer fills them, so the not-null getters
     * must not be trusted on such an instance before then.
     */
    @ConstructorWithoutArgs
    protected EgaisAbstractInvoice() {
        versionInvoice = null;
        wbNumber = null;
        wbDate = null;
        shipperInfo = null;
        recipientInfo = null;
    }

    /**
     * Creates a new document with a fresh Guid; packed, wbRegId, shippingDate, transportInfo,
     * shipper, supplierInfo and invoiceBase start as null and are filled later through setters.
     */
    protected EgaisAbstractInvoice(@org.jetbrains.annotations.NotNull final EgaisApiVersion versionInvoice,
                                   final boolean isAutomatic, @Nullable final DepartmentEntity department,
                                   @Nullable final String identityId,
                                   @org.jetbrains.annotations.NotNull final String wbNumber,
                                   @org.jetbrains.annotations.NotNull final Date wbDate,
                                   @org.jetbrains.annotations.NotNull final EgaisOrganizationInfo shipperInfo,
                                   @org.jetbrains.annotations.NotNull final EgaisOrganizationInfo recipientInfo) {
        // The parent receives only the department id, or null when no department is given.
        super(Guid.next(), isAutomatic, department == null ? null : department.getId());
        this.versionInvoice = versionInvoice;
        this.identityId = identityId;
        this.wbNumber = wbNumber;
        // Stores a copy, so later changes to the caller's Date object do not change the invoice
        // date.
        this.wbDate = DateUtils.copyDate(wbDate);
        this.shipperInfo = shipperInfo;
        this.recipientInfo = recipientInfo;
    }

    /**
     * A deleted invoice is always recalculated as unprocessed: processed=true on a deleted invoice
     * passes false to the calculator.
     */
    protected void reprocessLocalImpl(boolean processed) {
        EgaisInventoryCalculator egaisInventoryCalculator =
                RestoServiceLocator.get(EgaisInventoryCalculator.class);
        egaisInventoryCalculator.reprocessDocument(processed && !isDeleted(), this);
    }

    /**
     * Always clears this invoice's marks first; they are rebuilt only when the invoice is
     * processed and not deleted, so unprocessing or deleting leaves it with no marks.
     */
    protected void reprocessMarksImpl(boolean processed, boolean present) {
        final EgaisMarkTableProcessing markTableProcessing = RestoServiceLocator.get(EgaisMarkTableProcessing.class);
        if (!processed || isDeleted()) {
            markTableProcessing.unprocessMarks(this);
        } else {
            // Clearing before re-adding makes every run rebuild the marks from the items' current
            // state.
            markTableProcessing.unprocessMarks(this);
            for (TItem item : getItems()) {
                String sourceBRegId = item.getSourceBRegId();
                // A null, empty or whitespace-only source registration id means the item cannot be
                // tied to marks yet, so it is logged and skipped rather than failing the whole
                // invoice.
                if (StringUtils.isBlank(sourceBRegId)) {
                    LOG.warn.format("Not processing invoice item marks: bRegId not yet known: %s, %s", this, item);
                } else {
                    // Если упаковка не задана, берем маркировку В/Г в обоих случаях
                    boolean isForPackedUnits = item.getProductInfo().getPacked() == null || item.getProductInfo().isReallyPacked();
                    // With present=false only packed items, or items with unknown packing, are
                    // processed; for example present=false with packed=FALSE skips the item, while
                    // present=true processes every item.
                    if (present || isForPackedUnits) {
                        // Passes only the confirmed marks, so marks listed as not confirmed on the
                        // item are left out.
                        markTableProcessing.processMarks(present,
                                sourceBRegId, item.getMarksConfirmed(), this, item);
                    }
                }
            }
        }
    }

    /**
     * Версия формата ТТН.
     */
    @org.jetbrains.annotations.NotNull
    public EgaisApiVersion getVersionInvoice() {
        return this.versionInvoice;
    }

    /**
     * Версия формата ТТН.
     */
    public void setVersionInvoice(@org.jetbrains.annotations.NotNull EgaisApiVersion versionInvoice) {
        // Every setter in this class follows this order: updating(), then the assignment, then
        // update().
        updating();
        this.versionInvoice = versionInvoice;
        update();
    }

    /**
     * Уникальный идентификатор документа.
     */
    @Nullable
    @Override
    public String getIdentityId() {
        return this.identityId;
    }

    /**
     * Уникальный идентификатор документа.
     */
    public void setIdentityId(@Nullable String identityId) {
        updating();
        this.identityId = identityId;
        update();
    }

    /**
     * Признак В/Г.
     */
    @Nullable
    public Boolean isPacked() {
        // Returns a nullable Boolean where null means the flag was never set; unboxing it straight
        // into a boolean throws NullPointerException.
        return packed;
    }

    /**
     * Признак В/Г.
     */
    public void setPacked(@Nullable Boolean packed) {
        updating();
        this.packed = packed;
        update();
    }

    /**
     * Регистрационный номер накладной (по сути тот же wbRegId).
     */
    @Nullable
    @Override
    public String getDocumentRegId() {
        // Returns exactly the wbRegId value, including null when it has not been set.
        return getWbRegId();
    }

    /**
     * Регистрационный номер накладной.
     */
    @Nullable
    public String getWbRegId() {
        return this.wbRegId;
    }

    /**
     * Регистрационный номер накладной.
     */
    public void setWbRegId(@Nullable String wbRegId) {
        updating();
        this.wbRegId = wbRegId;
        update();
    }

    /**
     * Номер накладной.
     */
    @org.jetbrains.annotations.NotNull
    public String getWbNumber() {
        return this.wbNumber;
    }

    /**
     * Номер накладной.
     */
    public void setWbNumber(@org.jetbrains.annotations.NotNull String wbNumber) {
        updating();
        this.wbNumber = wbNumber;
        update();
    }

    /**
     * Дата составления накладной.
     */
    @org.jetbrains.annotations.NotNull
    public Date getWbDate() {
        // Returns the stored Date instance itself; changing it alters the invoice date without
        // going through updating() and update().
        return this.wbDate;
    }

    /**
     * Дата отгрузки.
     */
    @Nullable
    public Date getShippingDate() {
        return this.shippingDate;
    }

    /**
     * Дата отгрузки.
     */
    public void setShippingDate(@Nullable Date shippingDate) {
        updating();
        // Keeps a copy of the given date, as the constructor does for wbDate.
        this.shippingDate = DateUtils.copyDate(shippingDate);
        update();
    }

    /**
     * Вид применяемого транспортного средства.
     */
    @Nullable
    public EgaisTransportInfo getTransportInfo() {
        return this.transportInfo;
    }

    /**
     * Вид применяемого транспортного средства.
     */
    public void setTransportInfo(@Nullable EgaisTransportInfo transportInfo) {
        updating();
        this.transportInfo = transportInfo;
        update();
    }

    /**
     * Реквизиты грузоотправителя (ЕГАИС).
     */
    @org.jetbrains.annotations.NotNull
    public EgaisOrganizationInfo getShipperInfo() {
        // There is no setter: shipper info is fixed by the constructor or by persistence loading.
        return this.shipperInfo;
    }

    /**
     * Реквизиты грузоотправителя (РР).
     */
    @Nullable
    public User getShipper() {
        // An application user reference, kept separately from the EGAIS shipper details in
        // shipperInfo; it may be null even though shipperInfo never is after construction.
        return this.shipper;
    }

    /**
     * Реквизиты грузоотправителя (РР).
     */
    public void setShipper(@Nullable User shipper) {
        updating();
        this.shipper = shipper;
        update();
    }

    /**
     * Реквизиты грузополучателя.
     */
    @org.jetbrains.annotations.NotNull
    public EgaisOrganizationInfo getRecipientInfo() {
        // Like shipperInfo, recipient info has no setter and comes only from the constructor or
        // from loading.
        return this.recipientInfo;
    }

    /**
     * Реквизиты поставщика.
     */
    @Nullable
    public EgaisOrganizationInfo getSupplierInfo() {
        // Optional, unlike shipper and recipient; null when no supplier details were set.
        return this.supplierInfo;
    }

    /**
     * Реквизиты поставщика.
     */
    public void setSupplierInfo(@Nullable EgaisOrganizationInfo supplierInfo) {
        updating();
        this.supplierInfo = supplierInfo;
        update();
    }

    /**
     * Основание для составления накладной.
     */
    @Nullable
    public String getInvoiceBase() {
        return this.invoiceBase;
    }

    /**
     * Основание для составления накладной.
     */
    public void setInvoiceBase(@Nullable String invoiceBase) {
        updating();
        this.invoiceBase = invoiceBase;
        update();
    }

}
