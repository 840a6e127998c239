/*
 * Persistent item type for resend-invoice requests; it adds nothing to EgaisAbstractDocumentItem
 * and serves as the base class's item type parameter.
 */
package resto.external.egais.model.entities;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import resto.external.egais.model.EgaisAbstractDocumentItem;

@Entity
@Access(AccessType.FIELD)
public class EgaisQueryResendInvoiceItem extends EgaisAbstractDocumentItem {
}
