/*
 * Item of a mark fixation document with no fields of its own; bRegId and marks come from the
 * shared mark item base, and EgaisMarkFix.reprocessMarks reads them.
 */
package resto.external.egais.model.markinfo;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import resto.db.ConstructorWithoutArgs;

/**
 * Позиция документа фиксации акцизных марок.
 *
 * @see EgaisMarkFix
 */
@Entity
@Access(AccessType.FIELD)
public class EgaisMarkFixItem
    extends EgaisAbstractMarkDocumentItem
{
    @ConstructorWithoutArgs(publicInSharp = true)
    public EgaisMarkFixItem()
    {
    }
}
