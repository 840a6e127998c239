/*
 * One row of the store operations report of the v1 API: the operation (date, document, type,
 * incoming or outgoing), the store, product and counter-account or counteragent (as ids and
 * names) and the row's sums, amounts and cost.
 */
package resto.api.v1.report.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.reports.store_operations.StoreOperationsReportItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.utils.Named;

@XmlRootElement(name = "storeReportItem")
@XmlAccessorType(XmlAccessType.NONE)
public class StoreReportItemDto {
    @XmlElement
    @Nullable
    private Date date;
    /**
     * incoming is a primitive, so unlike the nullable fields it is always written: false after the
     * no-argument constructor.
     */
    @XmlElement
    private boolean incoming;
    @XmlElement
    @Nullable
    private TransactionType type;
    @XmlElement
    @Nullable
    private DocumentType documentType;
    @XmlElement
    @Nullable
    private UUID documentId;
    @XmlElement
    @Nullable
    private String documentNum;
    @XmlElement
    @Nullable
    private String documentComment;
    /**
     * Each referenced entity becomes two fields, its UUID and its display name, both filled from
     * the same getter in the constructor.
     */
    @XmlElement
    @Nullable
    private UUID primaryStore;
    @XmlElement
    @Nullable
    private String primaryStoreName;
    @XmlElement
    @Nullable
    private UUID secondaryAccount;
    @XmlElement
    @Nullable
    private String secondaryAccountName;
    @XmlElement
    @Nullable
    private UUID secondaryCounteragent;
    @XmlElement
    @Nullable
    private String secondaryCounteragentName;
    @XmlElement
    @Nullable
    private UUID product;
    @XmlElement
    @Nullable
    private String productName;
    /**
     * productGroup, productCategory and secondaryProduct carry only an id, with no matching name
     * field.
     */
    @XmlElement
    @Nullable
    private UUID productGroup;
    @XmlElement
    @Nullable
    private UUID productCategory;
    @XmlElement
    @Nullable
    private UUID secondaryProduct;
    @XmlElement
    @Nullable
    private BigDecimal ndsPercent;
    @XmlElement
    private BigDecimal sum;
    @XmlElement
    private BigDecimal sumNds;
    @XmlElement
    private BigDecimal sumWithoutNds;
    @XmlElement
    private BigDecimal amount;
    @XmlElement
    private BigDecimal secondaryAmount;
    @XmlElement
    private BigDecimal documentSum;
    @XmlElement
    private BigDecimal cost;

    /**
     * No-argument constructor for the serialization framework; it leaves every object field null
     * and incoming false.
     */
    @ConstructorWithoutArgs
    protected StoreReportItemDto() {
    }

    /**
     * Copies the report item field by field; ids come from Guid.toUuidNullable and names from
     * nameOf, so a row without a store, account, counteragent or product has a null name for it.
     */
    public StoreReportItemDto(@NotNull StoreOperationsReportItem item) {
        this.date = item.getDate();
        this.incoming = item.isIncoming();
        this.type = item.getType();
        this.documentType = item.getDocumentType();
        // The document id has its own toUUID, so it is null-checked here instead of going through
        // Guid.
        this.documentId = item.getDocumentId() == null ? null : item.getDocumentId().toUUID();
        this.documentNum = item.getDocumentNum();
        this.documentComment = item.getDocumentComment();
        this.primaryStore = Guid.toUuidNullable(item.getPrimaryStore());
        this.primaryStoreName = nameOf(item.getPrimaryStore());
        this.secondaryAccount = Guid.toUuidNullable(item.getSecondaryAccount());
        this.secondaryAccountName = nameOf(item.getSecondaryAccount());
        this.secondaryCounteragent = Guid.toUuidNullable(item.getSecondaryCounteragent());
        this.secondaryCounteragentName = nameOf(item.getSecondaryCounteragent());
        this.product = Guid.toUuidNullable(item.getProduct());
        this.productName = nameOf(item.getProduct());
        this.productGroup = Guid.toUuidNullable(item.getProductGroup());
        this.productCategory = Guid.toUuidNullable(item.getProductCategory());
        this.secondaryProduct = Guid.toUuidNullable(item.getSecondaryProduct());
        // The VAT percent, sums, amounts and cost are passed on unchanged, with no rounding or
        // replacement of nulls.
        this.ndsPercent = item.getNdsPercent();
        this.sum = item.getSum();
        this.sumNds = item.getSumNds();
        this.sumWithoutNds = item.getSumWithoutNds();
        this.amount = item.getAmount();
        this.secondaryAmount = item.getSecondaryAmount();
        this.documentSum = item.getDocumentSum();
        this.cost = item.getCost();
    }

    /**
     * Returns the entity's getName(), or null when the entity is null, so each name field can be
     * filled without a null check at the call site.
     */
    @Nullable
    private static String nameOf(@Nullable Named named) {
        return named == null ? null : named.getName();
    }
}
