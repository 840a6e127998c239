/*
 * Persisted item of a balance document that adds optional A and B reg ids to the base item. The
 * constructor passes null as the base's fourth argument and then sets quantity and primary-unit
 * quantity through the inherited setters.
 */
package resto.external.egais.model.balance;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.external.egais.model.EgaisABRegIdItem;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisProductInfo;

/**
 * Позиция документа остатков ЕГАИС со справками A и B.
 */
@Entity
@Access(AccessType.FIELD)
public class EgaisBalanceDocumentItem extends EgaisAbstractDocumentItem implements EgaisABRegIdItem {

    /**
     * Either reg id may be null, because the constructor accepts null for both.
     */
    @Nullable
    private String aRegId;

    @Nullable
    private String bRegId;

    protected EgaisBalanceDocumentItem() {

    }

    public EgaisBalanceDocumentItem(Guid id, int itemNumber, @NotNull EgaisProductInfo productInfo, @Nullable BigDecimal quantity, @Nullable BigDecimal quantityInPrimaryUnit, @Nullable String aRegId, @Nullable String bRegId) {
        super(id, itemNumber, productInfo, null);
        super.setAmount(quantity);
        super.setAmountInPrimaryUnit(quantityInPrimaryUnit);
        this.aRegId = aRegId;
        this.bRegId = bRegId;
    }

    // *** Геттеры и сеттеры ***

    @Nullable
    @Override
    public String getARegId() {
        return aRegId;
    }

    /**
     * Unlike the document's setters, these item setters assign the field directly without calling
     * updating() or update().
     */
    public void setARegId(@Nullable String aRegId) {
        this.aRegId = aRegId;
    }

    @Nullable
    @Override
    public String getBRegId() {
        return bRegId;
    }

    public void setBRegId(@Nullable String bRegId) {
        this.bRegId = bRegId;
    }
}
