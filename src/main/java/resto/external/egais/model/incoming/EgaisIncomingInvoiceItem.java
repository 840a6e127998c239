/*
 * Line of an incoming invoice, adding little to the shared item base. It reports its own B-reg id
 * as the source B-reg id, which the invoice then copies into repeal request items.
 */
package resto.external.egais.model.incoming;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.external.egais.model.EgaisAbstractInvoiceItem;
import resto.external.egais.model.EgaisProductInfo;

@Entity
@Access(AccessType.FIELD)
public class EgaisIncomingInvoiceItem extends EgaisAbstractInvoiceItem {

    /**
     * Kept only for the persistence framework, which needs a no-arg constructor.
     */
    @SuppressWarnings("unused")
    protected EgaisIncomingInvoiceItem() {
        // DON'T USE CONSTRUCTOR
    }

    public EgaisIncomingInvoiceItem(int num, @NotNull String identityId, @NotNull EgaisProductInfo productInfo,
                                    @NotNull String aRegId) {
        // The base class receives null as its fifth argument for every incoming item.
        super(num, identityId, productInfo, aRegId, null);
    }

    @Nullable
    @Override
    public String getSourceBRegId() {
        // An incoming item's source and own B-reg ids are the same value, which may be null until
        // it is received.
        return getBRegId();
    }

}
