/*
 * Base for persisted document line items that pair a product with an amount and a line number.
 * Each new item gets a fresh id. validateBeforeProcessing checks the amount through
 * validateAmountNotNegative, which reports a failure against the line number instead of throwing.
 * Equality and hashing compare fields by value through reflection, not by reference.
 */
package resto.back.store;

import com.google.common.base.Function;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DecimalUtils;
import resto.utils.reflect.ReflectionUtil;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;

@DataClass
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractProductDocumentItem extends Entity implements ProductDocumentItem {

    /**
     * These string names must match the field names product and amount; AMOUNT is declared as a
     * comparable property.
     */
    public static final Function<ProductDocumentItem, BigDecimal> FUNCTION_AMOUNT = ProductDocumentItem::getAmount;
    public static final Property<Product> PRODUCT = new Property<Product>("product");
    public static final ComparableProperty<BigDecimal> AMOUNT = new ComparableProperty<BigDecimal>("amount");

    /**
     * Line number of the item within its document, shown in validation messages; nothing here
     * checks its range or uniqueness.
     */
    private int num;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private Product product;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amount;

    /**
     * For the persistence layer only; product and amount stay null until loaded, and their getters
     * throw IllegalStateException before then.
     */
    @ConstructorWithoutArgs
    protected AbstractProductDocumentItem() {
        product = null;
        amount = null;
    }

    /**
     * Always draws a new id from Guid.next(), so two items built from the same arguments still get
     * distinct ids.
     */
    protected AbstractProductDocumentItem(int num, @org.jetbrains.annotations.NotNull Product product, @org.jetbrains.annotations.NotNull BigDecimal amount) {
        super(Guid.next());
        if (product == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'product' of resto/back/store/AbstractProductDocumentItem.<init> must not be null");
        }
        if (amount == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amount' of resto/back/store/AbstractProductDocumentItem.<init> must not be null");
        }
        this.num = num;
        this.product = product;
        this.amount = amount;
    }

    @Override
    public void validateBeforeProcessing(@org.jetbrains.annotations.NotNull SimpleValidationInfo validationInfo) {
        if (validationInfo == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'validationInfo' of resto/back/store/AbstractProductDocumentItem.validateBeforeProcessing must not be null");
        }
        // Only the amount is checked here; an override that skips this call loses the
        // negative-amount check.
        validateAmountNotNegative(getAmount(), validationInfo);
    }

    void validateAmountNotNegative(@org.jetbrains.annotations.NotNull BigDecimal amountToValidate, @org.jetbrains.annotations.NotNull ValidationInfo validationInfo) {
        if (amountToValidate == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amountToValidate' of resto/back/store/AbstractProductDocumentItem.validateAmountNotNegative must not be null");
        }
        if (validationInfo == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'validationInfo' of resto/back/store/AbstractProductDocumentItem.validateAmountNotNegative must not be null");
        }
        if (DecimalUtils.isNotNullAndNegative(amountToValidate)) {
            validationInfo.error(LocalizationUtil.getMessage(RestoServerResources.Document_negative_amount, getNum()));
        }
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        Product $result = product;
        if ($result == null) {
            throw new IllegalStateException("@NotNull method resto/back/store/AbstractProductDocumentItem.getProduct must not return null");
        }
        return $result;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        if (product == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'product' of resto/back/store/AbstractProductDocumentItem.setProduct must not be null");
        }
        this.product = product;
    }

    @Override
    public int getNum() {
        return num;
    }

    @Override
    public void setNum(int num) {
        this.num = num;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmount() {
        BigDecimal $result = amount;
        if ($result == null) {
            throw new IllegalStateException("@NotNull method resto/back/store/AbstractProductDocumentItem.getAmount must not return null");
        }
        return $result;
    }

    @Override
    public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
        if (amount == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amount' of resto/back/store/AbstractProductDocumentItem.setAmount must not be null");
        }
        this.amount = amount;
    }

    @Override
    public boolean equals(Object o) {
        // Compares every field returned by getAllFields by value. Because those fields are
        // mutable, changing one after the item is placed in a hash-based collection makes later
        // lookups miss it.
        return ReflectionUtil.byValueEqual(this, o, ReflectionUtil.getAllFields(this), true);
    }

    @Override
    public int hashCode() {
        return ReflectionUtil.byValueHashCode(this, ReflectionUtil.getAllFields(this), true);
    }

    /**
     * Rounds the amount with the amount strategy for display only, leaving the stored amount
     * untouched; it needs a non-null product.
     */
    @Override
    protected String toStringOverride() {
        return String.format("%s[%s] product=[%s] amount=[%s]",
                getClass().getSimpleName(),
                getId(),
                getProduct().getName(),
                DecimalUtils.MATH_AMOUNT_STRATEGY.round(getAmount()));
    }

}
