/*
 * Persists one line of an EDI order: the product and amount from the inherited item fields, the
 * quantity unit used with the EDI system, the requested prices and sums, and a parallel set of
 * confirmed values with the item status. Each item points to its owning EdiOrderDocument, which
 * the constructors take and setEdiOrder can replace. The EDI unit is set directly, derived by
 * updateEdiAmountUnitByContainer, or, while unset, read from the inherited amount unit.
 * clearConfirmed wipes the confirmed values and returns the status to NOT_CONFIRMED.
 */
package resto.edi.documents;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AbstractProductWithUnitDocumentItem;
import resto.back.store.MeasureUnit;
import resto.back.store.MeasureUnitHelper;
import resto.back.store.Product;
import resto.back.store.SystemMeasureUnit;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;

@Entity
@Access(value = AccessType.FIELD)
public class EdiOrderItem extends AbstractProductWithUnitDocumentItem {

    /**
     * Units that may go to the EDI system as they are; getEdiAmountUnitByContainer falls back to
     * pieces for a product whose main unit maps to anything else. The set is unmodifiable, so
     * adding to it at runtime throws UnsupportedOperationException.
     */
    public static final Set<SystemMeasureUnit> ALLOWED_EDI_SYSTEM_MEASURE_UNITS =
            Collections.unmodifiableSet(Sets.newHashSet(SystemMeasureUnit.KG, SystemMeasureUnit.LT, SystemMeasureUnit.PIECES));

    /**
     * Owning order, required both by bean validation and by the nullness annotations; the
     * no-argument constructor still leaves it null until setEdiOrder runs.
     */
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private EdiOrderDocument ediOrder;

    /**
     * New items start as NOT_CONFIRMED, the same state clearConfirmed returns them to.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private EdiOrderItemStatus status = EdiOrderItemStatus.NOT_CONFIRMED;

    /**
     * Единица измерения количества, используемая для связи с заказом в системе EDI.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private MeasureUnit ediAmountUnit;

    @Nullable
    private BigDecimal onePlaceAmount;

    /**
     * Служебное поле, хранит значение количества в базовых единицах измерения номенклатуры
     */
    @Nullable
    private BigDecimal amountInPrimaryUnits;

    /**
     * The requested price and sum fields are stored as given; nothing in this class computes one
     * from another, so keeping sum in line with price and amount is up to the caller.
     */
    @Nullable
    private BigDecimal price;

    @Nullable
    private BigDecimal priceWithVAT;

    @Nullable
    private BigDecimal sum;

    @Nullable
    private BigDecimal sumWithVAT;

    @Nullable
    private String comment;

    /**
     * Продукт, с которым связана позиция заказа
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Product supplierProduct;

    /**
     * Сохранённый код товара в закупающем ресторане.
     */
    @DefaultNull
    @Nullable
    private String savedInternalProductCode;

    /**
     * Сохранённый код товара продавца в системе EDI.
     */
    @DefaultNull
    @Nullable
    private String savedExternalProductCode;

    // расшифровка параметров для согласованной позиции

    // Согласованная единица/упаковка
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private MeasureUnit confirmedEdiAmountUnit;

    // Согласованное количество согласованной единицы/упаковки
    @Nullable
    private BigDecimal confirmedAmount;

    // Согласованное количество в базовых единицах
    @Nullable
    private BigDecimal confirmedAmountInPrimaryUnits;

    @Nullable
    private BigDecimal confirmedOnePlaceAmount;

    // Согласованные цена единицы без НДС
    @Nullable
    private BigDecimal confirmedPrice;

    // Согласованные цена единицы с НДС
    @Nullable
    private BigDecimal confirmedPriceVAT;

    // Согласованная сумма без НДС
    @Nullable
    private BigDecimal confirmedSum;

    // Согласованная сумма с НДС
    @Nullable
    private BigDecimal confirmedSumVAT;

    // Комментарий, пояснения к согласованной позиции
    @Nullable
    private String confirmedComment;

    /**
     * Leaves ediOrder null; status keeps its NOT_CONFIRMED initializer.
     */
    @ConstructorWithoutArgs
    protected EdiOrderItem() {
        this.ediOrder = null;
    }

    /**
     * Sets only the order; Java implicitly runs the superclass no-argument constructor, and status
     * keeps NOT_CONFIRMED.
     */
    public EdiOrderItem(@org.jetbrains.annotations.NotNull EdiOrderDocument ediOrder) {
        this.ediOrder = ediOrder;
    }

    public EdiOrderItem(@org.jetbrains.annotations.NotNull EdiOrderDocument ediOrder,
                        @org.jetbrains.annotations.NotNull EdiOrderItemStatus ediOrderItemStatus,
                        int num,
                        @org.jetbrains.annotations.NotNull Product product,
                        @org.jetbrains.annotations.NotNull BigDecimal amount) {
        // Passes num, product and amount to the inherited constructor with its last two arguments
        // null, then sets the order and replaces the default status with the given one.
        super(num, product, amount, null, null);
        this.ediOrder = ediOrder;
        this.status = ediOrderItemStatus;
    }

    public void clearConfirmed() {
        // Resets the confirmed unit, amounts, prices, sums and comment to null, and the last step
        // moves the status back to NOT_CONFIRMED.
        setConfirmedEdiAmountUnit(null);
        setConfirmedAmount(null);
        setConfirmedAmountInPrimaryUnits(null);
        setConfirmedOnePlaceAmount(null);
        setConfirmedPrice(null);
        setConfirmedPriceVAT(null);
        setConfirmedSum(null);
        setConfirmedSumVAT(null);
        setConfirmedComment(null);
        setStatus(EdiOrderItemStatus.NOT_CONFIRMED);

    }

    public void updateEdiAmountUnitByContainer() {
        // Writes the derived unit into ediAmountUnit, so getEdiAmountUnit stops falling back to
        // the inherited unit from then on; the stored value is not recomputed, so call this again
        // after the container or product changes.
        setEdiAmountUnit(getEdiAmountUnitByContainer());
    }

    @org.jetbrains.annotations.NotNull
    private MeasureUnit getEdiAmountUnitByContainer() {
        // A container id that is neither null nor Guid.EMPTY means the item is ordered by
        // container, and the unit is then pieces whatever the product's own unit is.
        if (getContainerId() != null && !getContainerId().equals(Guid.EMPTY)) {
            return MeasureUnitHelper.getSystemMeasureUnitStrict(SystemMeasureUnit.PIECES);
        } else {
            MeasureUnit productMainUnit = getProduct().getMainUnit();
            // Example: a main unit mapped to KG is returned itself, while one mapped to any other
            // system unit, or to null, gives pieces, because contains(null) on this set is false
            // rather than an exception.
            return ALLOWED_EDI_SYSTEM_MEASURE_UNITS.contains(productMainUnit.getSystemMeasureUnit()) ?
                   productMainUnit :
                   MeasureUnitHelper.getSystemMeasureUnitStrict(SystemMeasureUnit.PIECES);
        }
    }

    @org.jetbrains.annotations.NotNull
    public EdiOrderDocument getEdiOrder() {
        return ediOrder;
    }

    public void setEdiOrder(@org.jetbrains.annotations.NotNull EdiOrderDocument ediOrder) {
        this.ediOrder = ediOrder;
    }

    @org.jetbrains.annotations.NotNull
    public EdiOrderItemStatus getStatus() {
        return status;
    }

    public void setStatus(@org.jetbrains.annotations.NotNull EdiOrderItemStatus status) {
        this.status = status;
    }

    @Nullable
    public MeasureUnit getEdiAmountUnit() {
        // Falls back to the inherited getAmountUnit while no EDI unit is stored, so
        // setEdiAmountUnit(null) restores that fallback; the result is null only when the
        // inherited unit is null too.
        return ediAmountUnit == null ? getAmountUnit() : ediAmountUnit;
    }

    public void setEdiAmountUnit(@Nullable MeasureUnit ediAmountUnit) {
        this.ediAmountUnit = ediAmountUnit;
    }

    @Nullable
    public BigDecimal getOnePlaceAmount() {
        return onePlaceAmount;
    }

    public void setOnePlaceAmount(@Nullable BigDecimal onePlaceAmount) {
        this.onePlaceAmount = onePlaceAmount;
    }

    @Nullable
    public BigDecimal getAmountInPrimaryUnits() {
        return amountInPrimaryUnits;
    }

    public void setAmountInPrimaryUnits(@Nullable BigDecimal amountInPrimaryUnits) {
        this.amountInPrimaryUnits = amountInPrimaryUnits;
    }

    @Nullable
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(@Nullable BigDecimal price) {
        this.price = price;
    }

    @Nullable
    public BigDecimal getPriceWithVAT() {
        return priceWithVAT;
    }

    public void setPriceWithVAT(@Nullable BigDecimal priceWithVAT) {
        this.priceWithVAT = priceWithVAT;
    }

    @Nullable
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@Nullable BigDecimal sum) {
        this.sum = sum;
    }

    @Nullable
    public BigDecimal getSumWithVAT() {
        return sumWithVAT;
    }

    public void setSumWithVAT(@Nullable BigDecimal sumWithVAT) {
        this.sumWithVAT = sumWithVAT;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    @Nullable
    public MeasureUnit getConfirmedEdiAmountUnit() {
        return confirmedEdiAmountUnit;
    }

    public void setConfirmedEdiAmountUnit(@Nullable MeasureUnit confirmedEdiAmountUnit) {
        this.confirmedEdiAmountUnit = confirmedEdiAmountUnit;
    }

    @Nullable
    public BigDecimal getConfirmedAmount() {
        return confirmedAmount;
    }

    public void setConfirmedAmount(@Nullable BigDecimal confirmedAmount) {
        this.confirmedAmount = confirmedAmount;
    }

    @Nullable
    public BigDecimal getConfirmedAmountInPrimaryUnits() {
        return confirmedAmountInPrimaryUnits;
    }

    public void setConfirmedAmountInPrimaryUnits(@Nullable BigDecimal confirmedAmountInPrimaryUnits) {
        this.confirmedAmountInPrimaryUnits = confirmedAmountInPrimaryUnits;
    }

    @Nullable
    public BigDecimal getConfirmedPrice() {
        return confirmedPrice;
    }

    public void setConfirmedPrice(@Nullable BigDecimal confirmedPrice) {
        this.confirmedPrice = confirmedPrice;
    }

    @Nullable
    public BigDecimal getConfirmedPriceVAT() {
        return confirmedPriceVAT;
    }

    public void setConfirmedPriceVAT(@Nullable BigDecimal confirmedPriceVAT) {
        this.confirmedPriceVAT = confirmedPriceVAT;
    }

    @Nullable
    public BigDecimal getConfirmedSum() {
        return confirmedSum;
    }

    public void setConfirmedSum(@Nullable BigDecimal confirmedSum) {
        this.confirmedSum = confirmedSum;
    }

    @Nullable
    public BigDecimal getConfirmedSumVAT() {
        return confirmedSumVAT;
    }

    public void setConfirmedSumVAT(@Nullable BigDecimal confirmedSumVAT) {
        this.confirmedSumVAT = confirmedSumVAT;
    }

    @Nullable
    public String getConfirmedComment() {
        return confirmedComment;
    }

    public void setConfirmedComment(@Nullable String confirmedComment) {
        this.confirmedComment = confirmedComment;
    }

    @Nullable
    public BigDecimal getConfirmedOnePlaceAmount() {
        return confirmedOnePlaceAmount;
    }

    public void setConfirmedOnePlaceAmount(@Nullable BigDecimal confirmedOnePlaceAmount) {
        this.confirmedOnePlaceAmount = confirmedOnePlaceAmount;
    }

    @Nullable
    public Product getSupplierProduct() {
        return supplierProduct;
    }

    public void setSupplierProduct(@Nullable Product supplierProduct) {
        this.supplierProduct = supplierProduct;
    }

    @Nullable
    public String getSavedInternalProductCode() {
        return savedInternalProductCode;
    }

    /**
     * Both saved codes are stored as given and never refreshed from product or supplierProduct by
     * this class.
     */
    public void setSavedInternalProductCode(@Nullable String savedInternalProductCode) {
        this.savedInternalProductCode = savedInternalProductCode;
    }

    @Nullable
    public String getSavedExternalProductCode() {
        return savedExternalProductCode;
    }

    public void setSavedExternalProductCode(@Nullable String savedExternalProductCode) {
        this.savedExternalProductCode = savedExternalProductCode;
    }
}
