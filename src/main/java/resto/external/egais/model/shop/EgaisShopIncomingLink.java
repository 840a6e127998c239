package resto.external.egais.model.shop;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import resto.external.egais.model.numbers.EgaisDocumentLink;

/**
 * Связанный документ ЕГАИС внутреннего прихода.
 */
@Entity
@Access(AccessType.FIELD)
public class EgaisShopIncomingLink extends EgaisDocumentLink {
}
