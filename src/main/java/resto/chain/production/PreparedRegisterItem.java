/*
 * Holds one line of a prepared-register document: a product, its amount and original amount with a
 * measure unit, and an optional session string. Each item is created with its owning document and
 * a fresh Guid, and the document's addItem then adds it to that document's list. The item holds
 * the foreign key, which is indexed by document_id. Before processing, validateBeforeProcessing
 * reports negative amounts.
 */
package resto.chain.production;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.ProductDocumentItem;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;
import resto.validate.SimpleValidationInfo;

@Entity
@Access(AccessType.FIELD)
@TableIndexes(@TableIndex(columnNames = {"document_id"}))
public class PreparedRegisterItem
        extends resto.db.Entity implements ProductDocumentItem {
    // This is the owning side of the document link, so it must point at the document whose list
    // contains this item, or the row is stored under a different document.
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private PreparedRegisterDocument document;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;
    public static final Property<Product> PRODUCT = new Property<Product>("product");
    private BigDecimal amount;
    public static final ComparableProperty<BigDecimal> AMOUNT = new ComparableProperty<BigDecimal>(
            "amount");
    // Stored separately from amount: setAmount never touches it, so changing one leaves the other
    // as it was.
    private BigDecimal amountOriginal;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private MeasureUnit amountUnit;
    // No constructor sets it, so it stays null until setSession is called.
    @DefaultNull
    private String session;

    protected PreparedRegisterItem() {
    }

    public PreparedRegisterItem(@org.jetbrains.annotations.NotNull PreparedRegisterDocument document, Product product, BigDecimal amount, BigDecimal amountOriginal, MeasureUnit amountUnit) {
        // Each new item gets a new id from Guid.next(), while the no-arg constructor leaves every
        // field for the persistence layer to fill.
        super(Guid.next());
        this.document = document;
        this.product = product;
        this.amount = amount;
        this.amountOriginal = amountOriginal;
        this.amountUnit = amountUnit;
    }

    @org.jetbrains.annotations.NotNull
    public PreparedRegisterDocument getDocument() {
        return this.document;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return this.product;
    }

    public String getSession() {
        return this.session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    @Override
    public int getNum() {
        return 0;
    }

    @Override
    public void setNum(int num) {
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmount() {
        return this.amount;
    }

    @Override
    public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountOriginal() {
        return this.amountOriginal;
    }

    public void setAmountOriginal(BigDecimal amountOriginal) {
        this.amountOriginal = amountOriginal;
    }

    public MeasureUnit getAmountUnit() {
        return this.amountUnit;
    }

    public void setAmountUnit(MeasureUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    @Override
    public void validateBeforeProcessing(@org.jetbrains.annotations.NotNull SimpleValidationInfo validationInfo) {
        // Adds one error for this item when its amount is present and below zero, so an amount of
        // -2 fails while 0 or a null amount passes; the method only records into validationInfo
        // and does not throw.
        if (DecimalUtils.isNotNullAndNegative(getAmount()))
            validationInfo.error(LocalizationUtil

                    .getMessage(RestoServerErrors.DocumentContainsNumberOfPositionsWithNegative));
    }
}
