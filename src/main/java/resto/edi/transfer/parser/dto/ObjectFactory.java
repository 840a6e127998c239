/*
 * JAXB registry of the Kontur EDI message classes, with a factory method for each of them.
 */
package resto.edi.transfer.parser.dto;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Marked XmlRegistry so that JAXB, when a context is built from this package or class, finds the
 * message types through these create methods. Each method only calls the no-argument constructor,
 * so every field of the result starts null, and a line list appears only on the first getLineItem
 * call.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Holds no state, so one instance can serve any number of calls.
     */
    public ObjectFactory() {
    }

    public DespatchAdviceDTO createDespatchAdviceDTO() {
        return new DespatchAdviceDTO();
    }

    public DespatchAdviceDTO.DeliveryInfo createDespatchAdviceDTODeliveryInfo() {
        return new DespatchAdviceDTO.DeliveryInfo();
    }

    public DespatchAdviceDTO.LineItems createDespatchAdviceDTOLineItems() {
        return new DespatchAdviceDTO.LineItems();
    }

    public DespatchAdviceItemDTO createDespatchAdviceItemDTO() {
        return new DespatchAdviceItemDTO();
    }

    public DocumentIdentifierDTO createDocumentIdentifierDTO() {
        return new DocumentIdentifierDTO();
    }

    /**
     * Creates the root object with its header and document fields null, and until they are set,
     * marshalling writes no child elements for them.
     */
    public EDIMessage createEDIMessage() {
        return new EDIMessage();
    }

    public EDIMessage.InterchangeHeader createEDIMessageInterchangeHeader() {
        return new EDIMessage.InterchangeHeader();
    }

    public OrderDTO createOrderDTO() {
        return new OrderDTO();
    }

    /**
     * Factory names for nested classes join the outer and inner class names, so OrderDTO plus
     * DeliveryInfo gives createOrderDTODeliveryInfo, because these nested types are anonymous in
     * the schema.
     */
    public OrderDTO.DeliveryInfo createOrderDTODeliveryInfo() {
        return new OrderDTO.DeliveryInfo();
    }

    public OrderDTO.LineItems createOrderDTOLineItems() {
        return new OrderDTO.LineItems();
    }

    public OrderItemDTO createOrderItemDTO() {
        return new OrderItemDTO();
    }

    public OrderResponseDTO createOrderResponseDTO() {
        return new OrderResponseDTO();
    }

    public OrderResponseDTO.DeliveryInfo createOrderResponseDTODeliveryInfo() {
        return new OrderResponseDTO.DeliveryInfo();
    }

    public OrderResponseDTO.LineItems createOrderResponseDTOLineItems() {
        return new OrderResponseDTO.LineItems();
    }

    public OrderResponseItemDTO createOrderResponseItemDTO() {
        return new OrderResponseItemDTO();
    }

    public QuantityDTO createQuantityDTO() {
        return new QuantityDTO();
    }

    public ReceivingAdviceDTO createReceivingAdviceDTO() {
        return new ReceivingAdviceDTO();
    }

    public ReceivingAdviceDTO.DeliveryInfo createReceivingAdviceDTODeliveryInfo() {
        return new ReceivingAdviceDTO.DeliveryInfo();
    }

    public ReceivingAdviceDTO.LineItems createReceivingAdviceDTOLineItems() {
        return new ReceivingAdviceDTO.LineItems();
    }

    public ReceivingAdviceItemDTO createReceivingAdviceItemDTO() {
        return new ReceivingAdviceItemDTO();
    }

    public ContractorDTO createContractorDTO() {
        return new ContractorDTO();
    }

    public ContractorDTO.Organization createContractorDTOOrganization() {
        return new ContractorDTO.Organization();
    }

    /**
     * Returns an invoice with no number, date, references or parties set.
     */
    public InvoiceDTO createInvoiceDTO() {
        return new InvoiceDTO();
    }
}
