package resto.external.egais.model.markinfo;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

/**
 * Позиция подтверждения акцизных марок.
 * @see EgaisMarkConfirm
 */
@Entity
@Access(AccessType.FIELD)
public class EgaisMarkConfirmItem
    extends EgaisAbstractMarkDocumentItem
{
}
