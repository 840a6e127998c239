/*
 * EGAIS exchange format, version 2: an alcohol product in directory replies.
 */
package resto.external.egais.dto.generated;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike ProductInfo there is no Identity or Importer element, and UnitType sits between Capacity
 * and AlcVolume; propOrder lists the nine elements in output order under ProductRef_v2, and JAXB
 * reads and writes the fields directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductInfoReplyV2", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2", propOrder = {"type", "fullName", "shortName", "alcCode", "capacity", "unitType", "alcVolume", "productVCode", "producer"})
public class ProductInfoReplyV2 {

    @XmlElement(name = "Type", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected ProductTypeV2 type;
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected String shortName;
    @XmlElement(name = "AlcCode", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected String alcCode;
    // Exact decimal capacity; for example 0.7 and 0.70 compare equal with compareTo() but not with
    // equals(), so compare by value.
    @XmlElement(name = "Capacity", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected BigDecimal capacity;
    // UnitType uses WbUnitTypeProductV2, and null omits it from the output.
    @XmlElement(name = "UnitType", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected WbUnitTypeProductV2 unitType;
    @XmlElement(name = "AlcVolume", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected BigDecimal alcVolume;
    // ProductVCode comes before Producer here, whereas in ProductInfo it is the last element.
    @XmlElement(name = "ProductVCode", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected String productVCode;
    // Producer is typed as OrgInfoReplyV2, whose fields cover UL, FL, FO and TS, whereas
    // ProductInfo uses OrgInfo for its producer.
    @XmlElement(name = "Producer", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
    protected OrgInfoReplyV2 producer;

    // Returns null if Type was absent in the parsed reply.
    public ProductTypeV2 getType() {
        return type;
    }

    public void setType(ProductTypeV2 value) {
        this.type = value;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String value) {
        this.fullName = value;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String value) {
        this.shortName = value;
    }

    public String getAlcCode() {
        return alcCode;
    }

    public void setAlcCode(String value) {
        this.alcCode = value;
    }

    // Returns the parsed value unchanged, with the scale it had in the XML.
    public BigDecimal getCapacity() {
        return capacity;
    }

    public void setCapacity(BigDecimal value) {
        this.capacity = value;
    }

    public WbUnitTypeProductV2 getUnitType() {
        return unitType;
    }

    public void setUnitType(WbUnitTypeProductV2 value) {
        this.unitType = value;
    }

    public BigDecimal getAlcVolume() {
        return alcVolume;
    }

    public void setAlcVolume(BigDecimal value) {
        this.alcVolume = value;
    }

    public String getProductVCode() {
        return productVCode;
    }

    public void setProductVCode(String value) {
        this.productVCode = value;
    }

    public OrgInfoReplyV2 getProducer() {
        return producer;
    }

    // Keeps the caller's reference, so later edits to that OrgInfoReplyV2 change this product too.
    public void setProducer(OrgInfoReplyV2 value) {
        this.producer = value;
    }
}
