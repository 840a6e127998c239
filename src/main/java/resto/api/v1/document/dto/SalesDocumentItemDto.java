/*
 * One line of a sales document as it is imported: the product by id or article, the store by id or
 * code, amount, sum, discount and VAT. Only @XmlElement fields are bound; JAXB fills them when
 * reading XML.
 */
package resto.api.v1.document.dto;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class SalesDocumentItemDto {

    @XmlElement
    private UUID productId;

    @XmlElement
    private String productArticle;

    @XmlElement
    private UUID storeId;

    @XmlElement
    private String storeCode;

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

    public UUID getProductId() {
        return productId;
    }

    public String getProductArticle() {
        return productArticle;
    }

    public UUID getStoreId() {
        return storeId;
    }

    public String getStoreCode() {
        return storeCode;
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
