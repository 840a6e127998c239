/*
 * Base for persisted lines of an EGAIS invoice: it keeps each line's identity, A and B
 * registration numbers, batch and packaging ids, excise details and excise marks. The box-grouped
 * marks and the unconfirmed marks are stored as XML, and getMarksConfirmed derives the accepted
 * marks by subtracting one from the other. The owning invoice uses that result, together with the
 * abstract getSourceBRegId, when it rebuilds marks. Unlike the invoice's setters, these setters
 * assign fields directly, with no updating() or update() calls.
 */
package resto.external.egais.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.external.egais.EgaisHelper;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.external.egais.model.markinfo.EgaisMarkBox;
import resto.utils.DateUtils;

/**
 * Позиция накладной ЕГАИС.
 */
@DataClass
@MappedSuperclass
public abstract class EgaisAbstractInvoiceItem extends EgaisAbstractDocumentItem
        implements EgaisABRegIdItem, EgaisSourceBRegIdItem {

    /**
     * Уникальный идентификатор позиции документа.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String identityId;

    /**
     * Тара.
     */
    @Nullable
    private String packId;

    /**
     * Номер партии товара.
     */
    @Nullable
    private String party;

    /**
     * Besides being not null, the value is checked by the NOT_EMPTY_STRING_50 EGAIS constraint.
     */
    @EgaisConstraint(EgaisConstraints.NOT_EMPTY_STRING_50)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String aRegId;

    /**
     * Регистрационный номер позиции; может быть еще неизвестен.
     */
    @Nullable
    private String bRegId;

    /**
     * Акцизные марки, разложенные по коробкам.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisAbstractInvoiceItem"),
            @Parameter(name = "fieldName", value = "marksByBox")
    })
    @Nullable
    private List<EgaisMarkBox> marksByBox;

    /**
     * Акцизные марки, не подтвержденные при приеме.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisAbstractInvoiceItem"),
            @Parameter(name = "fieldName", value = "marksNotConfirmed")
    })
    @Nullable
    private List<EgaisMark> marksNotConfirmed;

    /**
     * Номер сопроводительной накладной на партию
     */
    @EgaisConstraint(EgaisConstraints.NOT_EMPTY_STRING_64)
    @Nullable
    private String exciseNumber;

    /**
     * Дата сопроводительной накладной на партию
     */
    @Nullable
    private Date exciseDate;

    /**
     * Сумма акциза без НДС
     */
    @Nullable
    private BigDecimal exciseSum;

    /**
     * Ставка акциза
     */
    @Nullable
    private BigDecimal exciseBs;

    /**
     * Сведения о первоначальном получателе (или его отсутствии)
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "EgaisAbstractInvoiceItem"),
            @Parameter(name = "fieldName", value = "originalClient")
    })
    @Nullable
    private EgaisOrganizationInfo originalClient;

    /**
     * No-argument constructor for persistence loading; identityId and aRegId remain null until
     * loaded.
     */
    @ConstructorWithoutArgs
    protected EgaisAbstractInvoiceItem() {
        identityId = null;
        aRegId = null;
    }

    /**
     * Creates a line with a fresh Guid; bRegId, marks, excise data and originalClient start as
     * null.
     */
    protected EgaisAbstractInvoiceItem(int num,
                                       @org.jetbrains.annotations.NotNull String identityId,
                                       @org.jetbrains.annotations.NotNull final EgaisProductInfo productInfo,
                                       @org.jetbrains.annotations.NotNull final String aRegId,
                                       @Nullable final Product internalProduct) {
        super(Guid.next(), num, productInfo, internalProduct);
        this.identityId = identityId;
        this.aRegId = aRegId;
    }

    /**
     * Subclasses choose which registration id feeds mark processing; the invoice skips the item
     * with a warning while this is blank.
     */
    @Nullable
    @Override
    public abstract String getSourceBRegId();

    /**
     * Количество в основных единицах измерения, соответствующее одной единице позиции накладной.
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getCapacityInPrimaryUnits(boolean isInvoicePacked) {
        // Converts exactly one item unit through EgaisHelper, so the result depends on the
        // invoice-level packed flag passed in rather than on any stored value.
        BigDecimal result = EgaisHelper.calcAmountInPrimaryUnit(BigDecimal.ONE, getProductInfo(), isInvoicePacked);
        return result;
    }

    /**
     * Подтвержденные к приему марки: марки из {@code marksByBox} за вычетом {@code marksNotConfirmed}.
     */
    @org.jetbrains.annotations.NotNull
    public List<EgaisMark> getMarksConfirmed() {
        // A LinkedHashSet keeps the first-seen order and drops repeated marks; for example, boxes
        // [A,B] and [B,C] with not-confirmed [C] give [A,B].
        Set<EgaisMark> marks = new LinkedHashSet<>();
        List<EgaisMarkBox> byBox = getMarksByBox();
        // When there are no boxes, the result is an empty list even if unconfirmed marks are set.
        if (byBox != null && !byBox.isEmpty()) {
            byBox.stream()
                    .flatMap(b -> b.getMarks().stream())
                    .forEach(marks::add);
            // A null list of unconfirmed marks means every boxed mark counts as confirmed.
            if (getMarksNotConfirmed() != null) {
                marks.removeAll(getMarksNotConfirmed());
            }
        }
        // Returns a new list on each call, so changing it does not affect the stored marks.
        return new ArrayList<>(marks);
    }

    /**
     * Уникальный идентификатор позиции документа.
     */
    @org.jetbrains.annotations.NotNull
    public String getIdentityId() {
        return this.identityId;
    }

    /**
     * Уникальный идентификатор позиции документа.
     */
    public void setIdentityId(@org.jetbrains.annotations.NotNull String identityId) {
        // Assigns directly, with no updating() or update() wrapper, unlike the invoice-level
        // setters.
        this.identityId = identityId;
    }

    /**
     * Тара.
     */
    @Nullable
    public String getPackId() {
        return this.packId;
    }

    /**
     * Тара.
     */
    public void setPackId(@Nullable String packId) {
        this.packId = packId;
    }

    /**
     * Номер партии товара.
     */
    @Nullable
    public String getParty() {
        return this.party;
    }

    /**
     * Номер партии товара.
     */
    public void setParty(@Nullable String party) {
        this.party = party;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public String getARegId() {
        return this.aRegId;
    }

    public void setARegId(@org.jetbrains.annotations.NotNull String aRegId) {
        this.aRegId = aRegId;
    }

    @Override
    @Nullable
    public String getBRegId() {
        return this.bRegId;
    }

    public void setBRegId(@Nullable String bRegId) {
        this.bRegId = bRegId;
    }

    /**
     * Акцизные марки, разложенные по коробкам.
     */
    @Nullable
    public List<EgaisMarkBox> getMarksByBox() {
        return marksByBox;
    }

    /**
     * Акцизные марки, разложенные по коробкам.
     */
    public void setMarksByBox(@Nullable final List<EgaisMarkBox> marksByBox) {
        // Keeps the given list itself rather than a copy; getMarksConfirmed reads whatever it
        // contains at call time.
        this.marksByBox = marksByBox;
    }

    /**
     * Акцизные марки, не подтвержденные при приеме.
     */
    @Nullable
    public List<EgaisMark> getMarksNotConfirmed() {
        return marksNotConfirmed;
    }

    /**
     * Акцизные марки, не подтвержденные при приеме.
     */
    public void setMarksNotConfirmed(@Nullable final List<EgaisMark> marksNotConfirmed) {
        this.marksNotConfirmed = marksNotConfirmed;
    }

    @Nullable
    public String getExciseNumber() {
        return exciseNumber;
    }

    public void setExciseNumber(@Nullable String exciseNumber) {
        this.exciseNumber = exciseNumber;
    }

    @Nullable
    public Date getExciseDate() {
        return exciseDate;
    }

    public void setExciseDate(@Nullable Date exciseDate) {
        // Stores a copy of the date instead of the caller's object.
        this.exciseDate = DateUtils.copyDate(exciseDate);
    }

    @Nullable
    public BigDecimal getExciseSum() {
        return exciseSum;
    }

    public void setExciseSum(@Nullable BigDecimal exciseSum) {
        this.exciseSum = exciseSum;
    }

    @Nullable
    public BigDecimal getExciseBs() {
        return exciseBs;
    }

    public void setExciseBs(@Nullable BigDecimal exciseBs) {
        this.exciseBs = exciseBs;
    }

    @Nullable
    public EgaisOrganizationInfo getOriginalClient() {
        return originalClient;
    }

    public void setOriginalClient(@Nullable final EgaisOrganizationInfo originalClient) {
        this.originalClient = originalClient;
    }

    @Override
    protected String toStringOverride() {
        // Builds on the parent's text and prints null for a missing product, supplier product or
        // unit; the invoice's warning about skipped marks uses this text.
        return String.format("%s, %d, product %s, supplierProduct %s, unit %s, amount %s, actual %s, price %s, identity %s, areg %s, breg %s",
                super.toStringOverride(),
                getNum(),
                getProduct() == null ? null : getProduct().getName(),
                getSupplierProduct() == null ? null : getSupplierProduct().getName(),
                getAmountUnit() == null ? null : getAmountUnit().getName(),
                getAmount(),
                getActualAmount(),
                getPrice(),
                identityId,
                aRegId,
                bRegId);
    }
}
