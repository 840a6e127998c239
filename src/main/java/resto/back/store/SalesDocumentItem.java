/*
 * Persisted line of a sales document. Quantity, price, sum and discount come from the
 * outgoing-item base class; this class adds a split-VAT flag and up to five optional local excise
 * records, exposed through WithSplitVat and WithLocalTaxInfo. All of it is plain fields behind
 * accessors with no cross-checks between them, so any rule linking them must be kept by callers.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.localTax.LocalTaxInfo;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;

/**
 * Field access makes JPA read and write the private fields directly, bypassing the accessors
 * below, and each embedded LocalTaxInfo slot is stored as columns of the item's own row.
 */
@Entity
@Access(AccessType.FIELD)
/**
 * Товар в продаже.
 */
public class SalesDocumentItem extends AbstractAssemblyWriteoffOutgoingItem<SalesDocument> implements WithSplitVat, WithLocalTaxInfo {

    /**
     * A Java boolean cannot be null, so a newly constructed item reports false until setSplitVat
     * is called.
     */
    @DefaultBool(false)
    private boolean splitVat;

    /**
     * Первая локальная подакцизная информация
     */
    @Embedded
    @Nullable
    @DefaultNull
    private LocalTaxInfo localTaxInfo1;

    /**
     * Вторая локальная подакцизная информация
     */
    @Embedded
    @Nullable
    @DefaultNull
    private LocalTaxInfo localTaxInfo2;

    /**
     * Третья локальная подакцизная информация
     */
    @Embedded
    @Nullable
    @DefaultNull
    private LocalTaxInfo localTaxInfo3;

    /**
     * Четвертая локальная подакцизная информация
     */
    @Embedded
    @Nullable
    @DefaultNull
    private LocalTaxInfo localTaxInfo4;

    /**
     * Пятая локальная подакцизная информация
     */
    @Embedded
    @Nullable
    @DefaultNull
    private LocalTaxInfo localTaxInfo5;

    /**
     * Конструктор позиции документа Продажа.
     * 
     * @param doc накладная
     * @param num позиция в накладной
     * @param product номенклатурная единица
     * @param size размер товара
     * @param amountFactor коэффициент количества
     * @param store склад
     * @param price цена за единицу измерения
     * @param amount количество
     * @param sum сумма позиции
     * @param discountSum сумма скидки
     * @param priceUnit единица измерения цены
     * @param amountUnit единица измерения продажи
     * @param containerType идентификатор тары
     */
    public SalesDocumentItem(SalesDocument doc, int num, Product product, @Nullable ProductSize size,
            @NotNull BigDecimal amountFactor, Store store, @NotNull BigDecimal price, @NotNull BigDecimal amount,
            BigDecimal sum, BigDecimal discountSum, MeasureUnit priceUnit, MeasureUnit amountUnit,
            @Nullable Guid containerType) {
        // The base constructor takes the same values in a different order, with the document last;
        // several neighbouring arguments share a type (BigDecimal, MeasureUnit), so reordering
        // them would compile but swap values.
        super(num, product, size, amountFactor, store, price, amount, sum, priceUnit, amountUnit, containerType, doc);
        // The discount is not a base-constructor parameter, so it is applied afterwards through
        // the inherited setter.
        setDiscountSum(discountSum);
    }

    /**
     * No-argument constructor for JPA to create the entity before filling its fields from the row;
     * until then the tax slots are null and splitVat is false.
     */
    protected SalesDocumentItem() {
    }

    @Override
    public boolean isSplitVat() {
        return splitVat;
    }

    public void setSplitVat(boolean splitVat) {
        this.splitVat = splitVat;
    }

    /**
     * The five slots are independent and each may be null; nothing packs them, so slot 3 may be
     * set while slots 1 and 2 stay empty.
     */
    @Override
    @Nullable
    public LocalTaxInfo getLocalTaxInfo1() {
        return localTaxInfo1;
    }

    @Override
    public void setLocalTaxInfo1(@Nullable LocalTaxInfo localTaxInfo1) {
        this.localTaxInfo1 = localTaxInfo1;
    }

    @Override
    @Nullable
    public LocalTaxInfo getLocalTaxInfo2() {
        return localTaxInfo2;
    }

    @Override
    public void setLocalTaxInfo2(@Nullable LocalTaxInfo localTaxInfo2) {
        this.localTaxInfo2 = localTaxInfo2;
    }

    @Override
    @Nullable
    public LocalTaxInfo getLocalTaxInfo3() {
        return localTaxInfo3;
    }

    @Override
    public void setLocalTaxInfo3(@Nullable LocalTaxInfo localTaxInfo3) {
        this.localTaxInfo3 = localTaxInfo3;
    }

    @Override
    @Nullable
    public LocalTaxInfo getLocalTaxInfo4() {
        return localTaxInfo4;
    }

    @Override
    public void setLocalTaxInfo4(@Nullable LocalTaxInfo localTaxInfo4) {
        this.localTaxInfo4 = localTaxInfo4;
    }

    @Override
    @Nullable
    public LocalTaxInfo getLocalTaxInfo5() {
        return localTaxInfo5;
    }

    @Override
    public void setLocalTaxInfo5(@Nullable LocalTaxInfo localTaxInfo5) {
        this.localTaxInfo5 = localTaxInfo5;
    }
}
