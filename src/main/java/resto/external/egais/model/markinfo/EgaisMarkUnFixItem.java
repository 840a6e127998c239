/*
 * Declares a persistent, field-accessed entity that adds nothing to EgaisAbstractMarkDocumentItem
 * beyond a public no-argument constructor marked with ConstructorWithoutArgs.
 */
package resto.external.egais.model.markinfo;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import resto.db.ConstructorWithoutArgs;

@Entity
@Access(AccessType.FIELD)
public class EgaisMarkUnFixItem extends EgaisAbstractMarkDocumentItem {

    @ConstructorWithoutArgs(publicInSharp = true)
    public EgaisMarkUnFixItem() {
        super();
    }
}
