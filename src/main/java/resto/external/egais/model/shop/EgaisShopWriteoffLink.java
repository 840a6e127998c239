/*
 * Shop write-off link entity; adds nothing to EgaisDocumentLink beyond its own mapped type.
 */
package resto.external.egais.model.shop;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import resto.external.egais.model.numbers.EgaisDocumentLink;

@Entity
@Access(AccessType.FIELD)
public class EgaisShopWriteoffLink extends EgaisDocumentLink {

}
