/*
 * One immutable change record inside a menu change document: a product, an optional portion size,
 * the department it applies to, an included flag and a price. All fields are final and set once by
 * a constructor, and only getters and toString read them. The five-argument constructor is the
 * main one; the four-argument one delegates with a null portion size.
 */
package resto.chain.menu;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;

/**
 * Описывает изменения, произошедшие с полем в рамках документа изменений меню
 */
@DataClass
public class MenuChangeField {
    /**
     * Продукт, которому принадлежит изменяемое поле
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Product product;

    /**
     * Вариант порции - null, если нет.
     */
    private final ProductSize productSize;

    /**
     * Подразделение, в котором изменяется цена блюда
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final DepartmentEntity department;

    /**
     * Признак "Включено"
     */
    private final boolean included;

    /**
     * Цена продукта в подразделении
     */
    private final BigDecimal price;

    /**
     * Final fields must all be assigned, so this constructor sets them to null and false; an
     * instance made here breaks the not-null annotations on product and department.
     */
    @SuppressWarnings("unused")
    protected MenuChangeField() {
        product = null;
        productSize = null;
        department = null;
        included = false;
        price = null;
    }

    public MenuChangeField(@org.jetbrains.annotations.NotNull Product product, ProductSize productSize,
            @org.jetbrains.annotations.NotNull DepartmentEntity department,
            boolean included, BigDecimal price) {
        this.product = product;
        this.productSize = productSize;
        this.department = department;
        this.included = included;
        // The price is stored as given and may be null, since it has no not-null annotation.
        this.price = price;
    }

    public MenuChangeField(@org.jetbrains.annotations.NotNull Product product, @org.jetbrains.annotations.NotNull DepartmentEntity department,
            boolean included, BigDecimal price) {
        // Delegates with a null productSize, which means the change has no portion size.
        this(product, null, department, included, price);
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    public boolean isIncluded() {
        return included;
    }

    public BigDecimal getPrice() {
        return price;
    }

    /**
     * Returns null when no portion size was given.
     */
    public ProductSize getProductSize() {
        return productSize;
    }

    @Override
    public String toString() {
        // Lists all five fields in declaration order, with null values printed as they are.
        return MoreObjects.toStringHelper(this)
            .add("product", product)
            .add("productSize", productSize)
            .add("department", department)
            .add("included", included)
            .add("price", price)
            .toString();
    }
}
