/*
 * Persisted item row of a form-A query, with every field and behaviour taken from
 * EgaisAbstractDocumentItem.
 */
package resto.external.egais.model.entities;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import resto.external.egais.model.EgaisAbstractDocumentItem;

@Entity
@Access(AccessType.FIELD)
public class EgaisQueryFormAItem extends EgaisAbstractDocumentItem {
}
