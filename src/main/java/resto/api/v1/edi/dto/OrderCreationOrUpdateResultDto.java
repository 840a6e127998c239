/*
 * Answer to creating or updating an EDI order: the order as saved and the warnings raised.
 */
package resto.api.v1.edi.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "orderCreationOrUpdateResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class OrderCreationOrUpdateResultDto {

    @XmlElement
    private OrderDto order;

    @XmlElement
    private WarningsDto warnings;

    public OrderDto getOrder() {
        return order;
    }

    public void setOrder(OrderDto order) {
        this.order = order;
    }

    public WarningsDto getWarnings() {
        return warnings;
    }

    public void setWarnings(WarningsDto warnings) {
        this.warnings = warnings;
    }
}
