/*
 * Factory of the EDI API DTOs for JAXB (registry of the package) and for the assemblers that build
 * messages.
 */
package resto.api.v1.edi.dto;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public EdiMessageDto createEdiMessageDto() {
        return new EdiMessageDto();
    }

    public EdiMessageDto.Header createEdiMessageDtoHeader() {
        return new EdiMessageDto.Header();
    }

    public OrderDto.DeliveryInfo createOrderDtoDeliveryInfo() {
        return new OrderDto.DeliveryInfo();
    }
}
