/*
 * Line of an outgoing invoice that adds a mandatory prevBRegId to the shared item data. It reports
 * that value as its source B reg id, which the invoice copies into repeal request items.
 */
package resto.external.egais.model.outgoing;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.external.egais.model.EgaisAbstractInvoiceItem;
import resto.external.egais.model.EgaisConstraint;
import resto.external.egais.model.EgaisConstraints;
import resto.external.egais.model.EgaisProductInfo;

@Entity
@Access(AccessType.FIELD)
public class EgaisOutgoingInvoiceItem extends EgaisAbstractInvoiceItem {

    /**
     * Restricted by the NOT_EMPTY_STRING_50 constraint and required at construction.
     */
    @EgaisConstraint(EgaisConstraints.NOT_EMPTY_STRING_50)
    @NotNull
    private String prevBRegId;

    /**
     * Для Hibernate.
     */
    @SuppressWarnings("ConstantConditions")
    protected EgaisOutgoingInvoiceItem() {
        // Null only until Hibernate loads the row.
        this.prevBRegId = null;
    }

    public EgaisOutgoingInvoiceItem(
            int num,
            @NotNull String identityId,
            @NotNull EgaisProductInfo productInfo,
            @NotNull String aRegId,
            @NotNull String prevBRegId,
            @Nullable Product internalProduct) {
        super(num, identityId, productInfo, aRegId, internalProduct);

        this.prevBRegId = prevBRegId;
    }

    @Nullable
    @Override
    public String getSourceBRegId() {
        return prevBRegId;
    }

    @NotNull
    public String getPrevBRegId() {
        return prevBRegId;
    }
}
