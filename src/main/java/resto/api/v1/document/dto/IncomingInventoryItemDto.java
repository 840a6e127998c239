/*
 * Represents one line of an incoming inventory in the v1 API, exchanged as a nested item element
 * or a JSON object. The domain constructor reads an AbstractIncomingInventoryItem. Its status is
 * translated through IncomingInventoryItemStatusDto, the product and producer become ids, and the
 * container is resolved on the product itself. As in the parent document, both XML and JSON
 * binding go through fields only, so the setters serve callers that build items by hand.
 */
package resto.api.v1.document.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AbstractIncomingInventoryItem;
import resto.back.store.Container;
import resto.db.Guid;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(setterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
        fieldVisibility = Visibility.ANY)
public class IncomingInventoryItemDto {

    @XmlElement
    private IncomingInventoryItemStatusDto status;
    @XmlElement
    private Integer recalculationNumber;
    @XmlElement
    private UUID productId;
    @XmlElement
    private String productArticle;
    @XmlElement
    private UUID containerId;
    @XmlElement
    private String containerCode;
    /**
     * Taken straight from the item's container count, beside amountGross, which holds the gross
     * count; both are assigned as given with no conversion.
     */
    @XmlElement
    private BigDecimal amountContainer;
    @XmlElement
    private BigDecimal amountGross;
    @XmlElement
    private UUID producerId;
    @XmlElement
    private String comment;

    /**
     * Needed by the binders; every field stays null until filled.
     */
    @SuppressWarnings("unused")
    protected IncomingInventoryItemDto() {
    }

    public IncomingInventoryItemDto(@NotNull AbstractIncomingInventoryItem item) {
        // Throws NullPointerException when the item's status has no matching DTO constant, so a
        // new model status needs a new constant before such items can be converted.
        this.status = IncomingInventoryItemStatusDto.valueOf(item.getStatus());
        this.recalculationNumber = item.getRecalculationNumber();
        this.productId = Guid.toUuidNullable(item.getProduct());
        // The product is dereferenced here and again for the container lookup below, so an item
        // must have a product.
        this.productArticle = item.getProduct().getNum();
        // The lookup runs among the product's own containers only when the item has a container
        // id; without one it is skipped, and null goes to toUuidNullable.
        Container container = item.getContainerId() == null ? null : item.getProduct().getContainerById(item.getContainerId());
        this.containerId = Guid.toUuidNullable(container);
        this.amountContainer = item.getContainerCount();
        this.amountGross = item.getCountGross();
        this.producerId = Guid.toUuidNullable(item.getProducer());
        this.comment = item.getComment();
    }

    public IncomingInventoryItemStatusDto getStatus() {
        return status;
    }

    public void setStatus(IncomingInventoryItemStatusDto status) {
        this.status = status;
    }

    public Integer getRecalculationNumber() {
        return recalculationNumber;
    }

    public void setRecalculationNumber(Integer recalculationNumber) {
        this.recalculationNumber = recalculationNumber;
    }

    public UUID getProductId() {
        return productId;
    }

    public void setProductId(UUID productId) {
        this.productId = productId;
    }

    public String getProductArticle() {
        return productArticle;
    }

    public void setProductArticle(String productArticle) {
        this.productArticle = productArticle;
    }

    public UUID getContainerId() {
        return containerId;
    }

    public void setContainerId(UUID containerId) {
        this.containerId = containerId;
    }

    public String getContainerCode() {
        return containerCode;
    }

    public void setContainerCode(String containerCode) {
        this.containerCode = containerCode;
    }

    public BigDecimal getAmountContainer() {
        return amountContainer;
    }

    public void setAmountContainer(BigDecimal amountContainer) {
        this.amountContainer = amountContainer;
    }

    public BigDecimal getAmountGross() {
        return amountGross;
    }

    public void setAmountGross(BigDecimal amountGross) {
        this.amountGross = amountGross;
    }

    public UUID getProducerId() {
        return producerId;
    }

    public void setProducerId(UUID producerId) {
        this.producerId = producerId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
