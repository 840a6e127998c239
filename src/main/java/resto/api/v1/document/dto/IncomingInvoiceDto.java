/*
 * Carries an incoming invoice across the v1 API as an XML document root element. The constructor
 * flattens an IncomingInvoice into ids, codes and preformatted date strings. It adds the id of an
 * optional linked outgoing invoice and takes line items the caller has already converted. Unlike
 * the inventory DTOs, it has a public no-argument constructor and almost no setters, so only the
 * items and the distribution algorithm can be replaced after construction.
 */
package resto.api.v1.document.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentStatus;
import resto.back.store.IncomingInvoice;
import resto.back.store.OutgoingInvoice;
import resto.db.Guid;
import resto.utils.DateUtils;

@XmlRootElement(name = "document")
@XmlAccessorType(XmlAccessType.NONE)
public class IncomingInvoiceDto {

    @XmlElement
    private UUID id;
    @XmlElement
    private String transportInvoiceNumber;
    @XmlElement
    private UUID employeePassToAccount;
    @XmlElement
    private String incomingDocumentNumber;
    /**
     * Dates are kept as strings: incomingDate as produced by DateUtils.printXsDate, and
     * dateIncoming and dueDate in the ISO date-time format without milliseconds.
     */
    @XmlElement
    private String incomingDate;
    /**
     * The constructor does not set this and there is no setter, so it stays false unless a binder
     * fills it.
     */
    @XmlElement
    private boolean useDefaultDocumentTime;
    @XmlElement
    private String dueDate;
    @XmlElement
    private UUID supplier;
    @XmlElement
    private UUID defaultStore;
    @XmlElement
    private String invoice;
    @XmlElement
    private String dateIncoming;
    @XmlElement
    private String documentNumber = "";
    @XmlElement
    private String comment;
    @XmlElement
    private UUID conception;
    @XmlElement
    private String conceptionCode;
    @XmlElement
    private DocumentStatus status;
    @XmlElement
    private UUID linkedOutgoingInvoiceId;
    @XmlElement
    private DistributionAlgorithmTypeDto distributionAlgorithm;

    /**
     * Unlike the inventory document's wrapper, this one is not marked required.
     */
    @XmlElementWrapper(name = "items")
    @XmlElement(name = "item")
    private List<IncomingInvoiceItemDto> items = new ArrayList<>();

    public IncomingInvoiceDto() {
    }

    public IncomingInvoiceDto(@NotNull IncomingInvoice invoice, @Nullable OutgoingInvoice linkedInvoice,
                              @NotNull List<IncomingInvoiceItemDto> items) {
        this.id = Guid.toUuidNullable(invoice);
        this.transportInvoiceNumber = invoice.getTransportInvoiceNumber();
        this.employeePassToAccount = Guid.toUuidNullable(invoice.getEmployeePassToAccount());
        this.incomingDocumentNumber = invoice.getIncomingDocumentNumber();
        this.incomingDate = DateUtils.printXsDate(invoice.getIncomingDate());
        this.dateIncoming = DateUtils.format(DateUtils.DATETIME_ISO_WITHOUT_MILLISECONDS_FORMAT, invoice.getDateIncoming());
        this.dueDate = DateUtils.format(DateUtils.DATETIME_ISO_WITHOUT_MILLISECONDS_FORMAT, invoice.getDueDate());
        this.supplier = Guid.toUuidNullable(invoice.getSupplier());
        this.defaultStore = Guid.toUuidNullable(invoice.getDefaultStore());
        this.invoice = invoice.getInvoice();
        this.documentNumber = invoice.getDocumentNumber();
        this.comment = invoice.getComment();
        this.conception = Guid.toUuidNullable(invoice.getConception());
        // A missing conception gives a null code here, not the empty string IncomingInventoryDto
        // uses, so JAXB leaves the element out.
        this.conceptionCode = invoice.getConception() == null ? null : invoice.getConception().getCode();
        this.status = invoice.getStatus();
        // Only the id of the optional linked outgoing invoice is kept; none of its other data
        // enters the DTO.
        this.linkedOutgoingInvoiceId = Guid.toUuidNullable(linkedInvoice);
        // Any invoice not flagged for distribution by sum falls to DISTRIBUTION_BY_AMOUNT, so this
        // field is never null after this constructor.
        this.distributionAlgorithm = invoice.isAdditionalExpensesBySum() ? DistributionAlgorithmTypeDto.DISTRIBUTION_BY_SUM
                : DistributionAlgorithmTypeDto.DISTRIBUTION_BY_AMOUNT;
        // The caller's list is stored as the same reference, so later changes to that list show
        // through getInvoiceItems.
        this.items = items;
    }

    public String getTransportInvoiceNumber() {
        return this.transportInvoiceNumber;
    }

    public UUID getEmployeePassToAccount() {
        return this.employeePassToAccount;
    }

    public String getIncomingDocumentNumber() {
        return this.incomingDocumentNumber;
    }

    public String getIncomingDate() {
        return this.incomingDate;
    }

    public boolean isUseDefaultDocumentTime() {
        return this.useDefaultDocumentTime;
    }

    public String getDueDate() {
        return this.dueDate;
    }

    public UUID getSupplier() {
        return this.supplier;
    }

    public UUID getDefaultStore() {
        return this.defaultStore;
    }

    public String getInvoice() {
        return this.invoice;
    }

    public String getDateIncoming() {
        return this.dateIncoming;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public String getComment() {
        return comment;
    }

    public UUID getConception() {
        return conception;
    }

    public String getConceptionCode() {
        return conceptionCode;
    }

    public DocumentStatus getStatus() {
        return status;
    }

    public List<IncomingInvoiceItemDto> getInvoiceItems() {
        return items;
    }

    public void setInvoiceItems(List<IncomingInvoiceItemDto> items) {
        this.items = items;
    }

    public DistributionAlgorithmTypeDto getDistributionAlgorithm() {
        return distributionAlgorithm;
    }

    public void setDistributionAlgorithm(DistributionAlgorithmTypeDto distributionAlgorithm) {
        this.distributionAlgorithm = distributionAlgorithm;
    }
}
