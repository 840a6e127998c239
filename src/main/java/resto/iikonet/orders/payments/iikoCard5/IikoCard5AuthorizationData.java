/*
 * How a loyalty card (version 5) payment identifies the guest: the external id and its type.
 */
package resto.iikonet.orders.payments.iikoCard5;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import resto.frontDelivery.dto.paymentitem.noncash.iikoNet.IikoNetExternalIdTypeDto;

@XmlAccessorType(XmlAccessType.FIELD)
public class IikoCard5AuthorizationData {
    private String externalId;
    private IikoNetExternalIdTypeDto externalIdType;

    protected IikoCard5AuthorizationData() {
    }

    public IikoCard5AuthorizationData(String externalId, IikoNetExternalIdTypeDto externalIdType) {
        this.externalId = externalId;
        this.externalIdType = externalIdType;
    }
}
