/*
 * One line of an alcohol sale, holding the sale sum, optional bottle volume, the embedded mark and
 * an optional BRegId. The constructor derives the inherited amount from the volume, and
 * EgaisSalesDocument later reads getBRegId and getMark to book marks. The interface methods expose
 * the BRegId and volume to shared code.
 */
package resto.external.egais.model.sales;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisProductInfo;
import resto.external.egais.model.EgaisSourceBRegIdItem;
import resto.external.egais.model.EgaisVolumeItem;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.utils.DecimalUtils;

@Entity
@Access(AccessType.FIELD)
public class EgaisSalesDocumentItem extends EgaisAbstractDocumentItem implements EgaisSourceBRegIdItem, EgaisVolumeItem {
    /**
     * Сумма продажи
     */
    @NotNull
    private BigDecimal saleSum;
    /**
     * Объем бутылки
     */
    @Nullable
    private Integer volume;
    /**
     * Марка
     */
    @Embedded
    @NotNull
    private EgaisMark mark;
    /**
     * Идентификатор BRegId. Допускается нулевое значение.
     */
    @Nullable
    private String bRegId;
    
    /**
     * Конструктор для использования Hibernate
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected EgaisSalesDocumentItem() {
    }

    /**
     * The super call must come first because the amount setters below act on inherited state.
     */
    public EgaisSalesDocumentItem(Guid id,
                                  int num,
                                  @NotNull EgaisProductInfo productInfo,
                                  @NotNull BigDecimal saleSum,
                                  @Nullable String bRegId,
                                  @NotNull EgaisMark mark,
                                  @Nullable Integer volume,
                                  @Nullable Product internalProduct) {
        super(id, num, productInfo, internalProduct);
        this.volume = volume;
        // With no volume the amount is one unit. Otherwise the amount in primary unit is volume
        // divided by 1000 under MATH_AMOUNT_STRATEGY, e.g. volume 750 gives 0.75 and 500 gives
        // 0.5.
        if (volume == null)
            super.setAmount(BigDecimal.ONE);
        else
            super.setAmountInPrimaryUnit(DecimalUtils.MATH_AMOUNT_STRATEGY.divide(BigDecimal.valueOf(volume), BigDecimal.valueOf(1000)));
        this.saleSum = saleSum;
        this.bRegId = bRegId;
        this.mark = mark;
    }

    /**
     * The value is stored and returned as given, so null set through setSaleSum comes back here.
     */
    @Nullable
    public BigDecimal getSaleSum() {
        return saleSum;
    }

    public void setSaleSum(@Nullable BigDecimal sumSale) {
        this.saleSum = sumSale;
    }

    @Override
    @Nullable
    public Integer getVolume() {
        return volume;
    }

    /**
     * Only the field changes, so the amount derived from the volume in the constructor is not
     * recomputed.
     */
    public void setVolume(@Nullable Integer volume) {
        this.volume = volume;
    }

    @Nullable
    @Override
    public String getSourceBRegId(){
        return getBRegId();
    }

    @Nullable
    public String getBRegId() {
        return bRegId;
    }

    public void setBRegId(@Nullable String bRegId) {
        this.bRegId = bRegId;
    }

    @NotNull
    public EgaisMark getMark() {
        return mark;
    }

    /**
     * Replaces the embedded mark. Booked marks change only on the next reprocessMarks of the
     * owning document.
     */
    public void setMark(@NotNull EgaisMark mark) {
        this.mark = mark;
    }
}
