/*
 * One line of a returned invoice as it is imported: the product and supplier product by id or
 * article, store and container by id or code, amount, price, sum, discount, VAT and the customs
 * declaration number. Only @XmlElement fields are bound; JAXB fills them when reading XML.
 */
package resto.api.v1.document.dto;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class ReturnedInvoiceItemDto {

    @XmlElement
    private UUID productId;

    @XmlElement
    private String productArticle;

    @XmlElement
    private UUID supplierProduct;

    @XmlElement
    private String supplierProductArticle;

    @XmlElement
    private UUID storeId;

    @XmlElement
    private String storeCode;

    @XmlElement
    private UUID containerId;

    @XmlElement
    private String containerCode;

    @XmlElement
    private BigDecimal price;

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

    @XmlElement
    private String customsDeclarationNumber;

    public UUID getProductId() {
        return productId;
    }

    public String getProductArticle() {
        return productArticle;
    }

    public UUID getSupplierProduct() {
        return supplierProduct;
    }

    public String getSupplierProductArticle() {
        return supplierProductArticle;
    }

    public UUID getStoreId() {
        return storeId;
    }

    public String getStoreCode() {
        return storeCode;
    }

    public UUID getContainerId() {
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

    public String getCustomsDeclarationNumber() {
        return customsDeclarationNumber;
    }
}
