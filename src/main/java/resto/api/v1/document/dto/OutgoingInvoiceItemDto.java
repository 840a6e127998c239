/*
 * Flattens one OutgoingInvoiceItem into an item element of an outgoing invoice. It stores the
 * product, store and container both as UUIDs and as codes, next to the line's price, amount, sum,
 * discount and VAT values. Only @XmlElement fields are bound, and the no-arg constructor lets JAXB
 * build instances when reading XML.
 */
package resto.api.v1.document.dto;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.OutgoingInvoiceItem;
import resto.db.Guid;

@XmlAccessorType(XmlAccessType.NONE)
public class OutgoingInvoiceItemDto {
    @XmlElement
    private java.util.UUID productId;

    @XmlElement
    private String productArticle;

    @XmlElement
    private java.util.UUID storeId;

    @XmlElement
    private String storeCode;

    @XmlElement
    private java.util.UUID containerId;

    @XmlElement
    private String containerCode;

    @XmlElement
    private BigDecimal price;

    @XmlElement
    private BigDecimal priceWithoutVat;

    @XmlElement
    private BigDecimal amount;

    @XmlElement
    private BigDecimal sum;

    @XmlElement
    private BigDecimal discountSum;

    @XmlElement
    private BigDecimal vatPercent;

    @XmlElement
    private BigDecimal vatSum;

    public OutgoingInvoiceItemDto() {
    }

    /**
     * The product is required, since getProduct() is dereferenced without a check. Store and
     * container are optional, and their codes stay null when they are absent.
     */
    public OutgoingInvoiceItemDto(@NotNull OutgoingInvoiceItem item) {
        this.productId = Guid.toUUID(item.getProduct().getId());
        this.productArticle = item.getProduct().getNum() == null ? null : item.getProduct().getNum();
        this.storeId = Guid.toUuidNullable(item.getStore());
        this.storeCode = item.getStore() == null ? null : item.getStore().getCode();
        this.containerId = Guid.toUuidNullable(item.getContainer());
        // The container's code is taken from getNum(), not from getCode() as for the store.
        this.containerCode = item.getContainer() == null ? null : item.getContainer().getNum();
        this.price = item.getPrice();
        // VAT values come from the entity's Nds getters. priceWithoutVat has no getter here and is
        // exposed only through the XML.
        this.priceWithoutVat = item.getPriceWithoutNds();
        this.amount = item.getAmount();
        this.sum = item.getSum();
        this.discountSum = item.getDiscountSum();
        this.vatPercent = item.getNdsPercent();
        this.vatSum = item.getSumNds();
    }

    public java.util.UUID getProductId() {
        return productId;
    }

    public String getProductArticle() {
        return productArticle;
    }

    public java.util.UUID getStoreId() {
        return storeId;
    }

    public String getStoreCode() {
        return storeCode;
    }

    public java.util.UUID getContainerId() {
        return containerId;
    }

    public String getContainerCode() {
        return containerCode;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public BigDecimal getDiscountSum() {
        return discountSum;
    }

    public BigDecimal getVatPercent() {
        return vatPercent;
    }

    public BigDecimal getVatSum() {
        return vatSum;
    }
}
