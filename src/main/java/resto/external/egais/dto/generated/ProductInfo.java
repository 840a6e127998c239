/*
 * EGAIS exchange format, version 1: an alcohol product.
 */
package resto.external.egais.dto.generated;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binds the ten fields directly, and propOrder writes them from Identity through
 * ProductVCode in declared order under the ProductRef namespace; Producer and Importer share the
 * OrgInfo type and differ only in element name and position.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductInfo", namespace = "http://fsrar.ru/WEGAIS/ProductRef", propOrder = {"identity", "type", "fullName", "shortName", "alcCode", "capacity", "alcVolume", "producer", "importer", "productVCode"})
public class ProductInfo {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    protected String identity;
    // ProductTypeV1 here, whereas ProductInfoReplyV2 uses ProductTypeV2.
    @XmlElement(name = "Type", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    protected ProductTypeV1 type;
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    protected String shortName;
    // AlcCode is held as a string, so any leading zeros in a code survive parsing and marshalling
    // unchanged.
    @XmlElement(name = "AlcCode", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    protected String alcCode;
    // Capacity and AlcVolume are exact decimals, so a capacity of 0.500 keeps its three decimal
    // places; no range or unit check is made here.
    @XmlElement(name = "Capacity", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    protected BigDecimal capacity;
    @XmlElement(name = "AlcVolume", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    protected BigDecimal alcVolume;
    // Producer and Importer can each be null independently, and a null one is left out of the
    // marshalled product.
    @XmlElement(name = "Producer", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    protected OrgInfo producer;
    @XmlElement(name = "Importer", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    protected OrgInfo importer;
    // ProductVCode is last in output order; as a string, any digits it holds are not parsed as a
    // number.
    @XmlElement(name = "ProductVCode", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
    protected String productVCode;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public ProductTypeV1 getType() {
        return type;
    }

    public void setType(ProductTypeV1 value) {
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

    public BigDecimal getCapacity() {
        return capacity;
    }

    public void setCapacity(BigDecimal value) {
        this.capacity = value;
    }

    public BigDecimal getAlcVolume() {
        return alcVolume;
    }

    public void setAlcVolume(BigDecimal value) {
        this.alcVolume = value;
    }

    public OrgInfo getProducer() {
        return producer;
    }

    // Stores the reference only, so the same OrgInfo set as both producer and importer is one
    // shared object.
    public void setProducer(OrgInfo value) {
        this.producer = value;
    }

    public OrgInfo getImporter() {
        return importer;
    }

    public void setImporter(OrgInfo value) {
        this.importer = value;
    }

    public String getProductVCode() {
        return productVCode;
    }

    public void setProductVCode(String value) {
        this.productVCode = value;
    }
}
