/*
 * Carries one line of an incoming invoice as an XML element. The constructor flattens an
 * IncomingInvoiceItem entity into plain values, turning entity references into UUIDs and copying
 * the product and supplier product article numbers alongside them. With XmlAccessType.NONE, only
 * the fields marked @XmlElement are bound, each under its own field name. The getters are
 * read-only views, and the class has no setters, so values come either from the entity constructor
 * or from JAXB writing the fields directly.
 */
package resto.api.v1.document.dto;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.IncomingInvoiceItem;
import resto.db.DefaultBool;
import resto.db.Guid;

@XmlAccessorType(XmlAccessType.NONE)
public class IncomingInvoiceItemDto {
    /**
     * Serialized as an element named isAdditionalExpense. Being a primitive, it stays false on an
     * instance from the no-arg constructor when the element is absent.
     */
    @XmlElement
    @DefaultBool(false)
    private boolean isAdditionalExpense;

    @XmlElement
    private BigDecimal actualAmount;

    @XmlElement
    private String customsDeclarationNumber;

    @XmlElement
    private java.util.UUID store;

    @XmlElement
    private java.util.UUID producer;

    @XmlElement
    private String code;

    @XmlElement
    private BigDecimal price;

    @XmlElement
    private BigDecimal priceWithoutVat;

    @XmlElement
    private java.util.UUID priceUnit;

    @XmlElement
    private BigDecimal sum;

    @XmlElement
    private BigDecimal vatPercent;

    @XmlElement
    private BigDecimal vatSum;

    @XmlElement
    private BigDecimal discountSum;

    @XmlElement
    private BigDecimal actualUnitWeight;

    @XmlElement
    private java.util.UUID amountUnit;

    @XmlElement
    private java.util.UUID containerId;

    @XmlElement
    private Integer num;

    @XmlElement
    private java.util.UUID product;

    @XmlElement
    private String productArticle;

    @XmlElement
    private java.util.UUID supplierProduct;

    @XmlElement
    private String supplierProductArticle;

    @XmlElement
    private BigDecimal amount;

    /**
     * No-argument constructor that JAXB needs to create instances when reading XML; all fields
     * stay null or false until the unmarshaller fills them.
     */
    public IncomingInvoiceItemDto() {
    }

    /**
     * The item must have a product, because getProduct() is dereferenced without a check for both
     * the UUID and the article. The optional references (store, producer, units, container,
     * supplier product) go through Guid.toUuidNullable instead.
     */
    public IncomingInvoiceItemDto(@NotNull IncomingInvoiceItem item) {
        this.isAdditionalExpense = item.isAdditionalExpense();
        this.actualAmount = item.getActualAmount();
        this.customsDeclarationNumber = item.getCustomsDeclarationNumber();
        this.store = Guid.toUuidNullable(item.getStore());
        this.producer = Guid.toUuidNullable(item.getProducer());
        this.code = item.getCode();
        this.price = item.getPrice();
        // The Vat-named fields are filled from the entity's Nds getters: price without VAT, VAT
        // percent and VAT sum.
        this.priceWithoutVat = item.getPriceWithoutNds();
        this.priceUnit = Guid.toUuidNullable(item.getPriceUnit());
        this.sum = item.getSum();
        this.vatPercent = item.getNdsPercent();
        this.vatSum = item.getSumNds();
        this.discountSum = item.getDiscountSum();
        this.actualUnitWeight = item.getActualUnitWeight();
        this.amountUnit = Guid.toUuidNullable(item.getAmountUnit());
        this.containerId = Guid.toUuidNullable(item.getContainer());
        this.product = Guid.toUUID(item.getProduct().getId());
        this.productArticle = item.getProduct().getNum() == null ? null : item.getProduct().getNum();
        this.supplierProduct = Guid.toUuidNullable(item.getSupplierProduct());
        // The null test guards the getNum() call, so an item without a supplier product yields a
        // null supplierProductArticle instead of failing.
        this.supplierProductArticle = item.getSupplierProduct() == null ? null : item.getSupplierProduct().getNum();
        this.num = item.getNum();
        this.amount = item.getAmount();
    }

    public boolean isAdditionalExpense() {
        return isAdditionalExpense;
    }

    public BigDecimal getActualAmount() {
        return actualAmount;
    }

    public String getCustomsDeclarationNumber() {
        return customsDeclarationNumber;
    }

    public java.util.UUID getStore() {
        return store;
    }

    public java.util.UUID getProducer() {
        return producer;
    }

    public String getCode() {
        return code;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getPriceWithoutVat() {
        return priceWithoutVat;
    }

    public java.util.UUID getPriceUnit() {
        return priceUnit;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public BigDecimal getVatPercent() {
        return vatPercent;
    }

    public BigDecimal getVatSum() {
        return vatSum;
    }

    public BigDecimal getDiscountSum() {
        return discountSum;
    }

    public BigDecimal getActualUnitWeight() {
        return actualUnitWeight;
    }

    public java.util.UUID getAmountUnit() {
        return amountUnit;
    }

    public java.util.UUID getContainerId() {
        return containerId;
    }

    public Integer getNum() {
        return num;
    }

    public java.util.UUID getProduct() {
        return product;
    }

    public String getProductArticle() {
        return productArticle;
    }

    public java.util.UUID getSupplierProduct() {
        return supplierProduct;
    }

    public String getSupplierProductArticle() {
        return supplierProductArticle;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
