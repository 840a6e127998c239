/*
 * Maps one row of a product query, which holds only its sequence index and EGAIS product info and
 * passes null as the base item's fourth value.
 */
package resto.external.egais.model.entities;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import resto.db.Guid;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisProductInfo;

@Entity
@Access(AccessType.FIELD)
public class EgaisQueryProductItem extends EgaisAbstractDocumentItem {

    /**
     * JPA needs a no-arg constructor to create the entity when loading it.
     */
    protected EgaisQueryProductItem() {
    }

    public EgaisQueryProductItem(Guid id,
                                                int seqIndex,
                                                EgaisProductInfo egaisProductInfo) {
        super(id, seqIndex, egaisProductInfo, null);
    }

}
