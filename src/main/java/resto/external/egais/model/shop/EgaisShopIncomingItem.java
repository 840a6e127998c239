/*
 * Item row of an internal incoming document. All its data comes from EgaisAbstractDocumentItem,
 * and it has no source B registration id.
 */
package resto.external.egais.model.shop;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisSourceBRegIdItem;

@Entity
@Access(AccessType.FIELD)
public class EgaisShopIncomingItem extends EgaisAbstractDocumentItem implements EgaisSourceBRegIdItem {
    @Override
    @Nullable
    public String getSourceBRegId() {
        // Always null, so repeal items that convertItem builds from these items never carry a
        // source B registration id.
        return null;
    }

    /**
     * Constructor for the persistence layer; the fields are filled from the stored row.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected EgaisShopIncomingItem() {
    }
}
