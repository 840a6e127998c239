/*
 * Immutable report row for one product that could have been bought more cheaply. It holds the
 * product, its group and main unit, the suppliers actually used, the purchased amount and average
 * price, the recommended supplier with its average price, and the possible saving. Rows are built
 * by FoodcostCouldSaveDataBuilder, which pairs a real and a hypothetical average-price record for
 * the same product. The no-argument constructor exists for the persistence layer and leaves every
 * field null.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.front.User;

@DataClass
public class FoodcostCouldSaveRecord {

    /**
     * Each field is annotated to get a generated field and getter but no setter, so values are
     * fixed once constructed.
     */
    @ConverterProperties(
        createField = true,
        createGetter = true,
        createSetter = false)
    @NotNull
    private final Product product;

    /**
     * Nullable because it is copied from product.getParent(), which the constructor does not
     * check.
     */
    @ConverterProperties(
        createField = true,
        createGetter = true,
        createSetter = false)
    @Nullable
    private final ProductGroup group;

    @ConverterProperties(
        createField = true,
        createGetter = true,
        createSetter = false)
    @NotNull
    private final MeasureUnit mainUnit;

    /**
     * Every supplier that delivered the product in the period; empty when none was recorded.
     */
    @ConverterProperties(
        createField = true,
        createGetter = true,
        createSetter = false)
    @NotNull
    private final Set<User> currentSuppliers;

    /**
     * Total amount bought in the period, as summed from invoice lines; the builder passes only
     * positive values.
     */
    @javax.validation.constraints.NotNull
    @ConverterProperties(
            createField = true,
            createGetter = true,
            createSetter = false)
    @NotNull
    private final BigDecimal purchaseAmount;

    @javax.validation.constraints.NotNull
    @ConverterProperties(
            createField = true,
            createGetter = true,
            createSetter = false)
    @NotNull
    private final BigDecimal averagePurchasePrice;

    /**
     * The recommended supplier; the builder throws an IllegalState exception instead of building a
     * row without one.
     */
    @ConverterProperties(
            createField = true,
            createGetter = true,
            createSetter = false)
    @NotNull
    private final User supplier;

    @javax.validation.constraints.NotNull
    @ConverterProperties(
            createField = true,
            createGetter = true,
            createSetter = false)
    @NotNull
    private final BigDecimal supplierAveragePrice;

    /**
     * Amount-weighted saving summed over the lines bought from other suppliers at prices above the
     * recommended one.
     */
    @javax.validation.constraints.NotNull
    @ConverterProperties(
            createField = true,
            createGetter = true,
            createSetter = false)
    @NotNull
    private final BigDecimal possibleEconomy;

    @ConstructorWithoutArgs
    @SuppressWarnings("ConstantConditions")
    protected FoodcostCouldSaveRecord() {
        product = null;
        group = null;
        mainUnit = null;
        currentSuppliers = null;
        purchaseAmount = null;
        averagePurchasePrice = null;
        supplier = null;
        supplierAveragePrice = null;
        possibleEconomy = null;
    }

    @SuppressWarnings("ConstantConditions")
    public FoodcostCouldSaveRecord(@NotNull Product product,
                                   @NotNull Set<User> currentSuppliers,
                                   @NotNull BigDecimal purchaseAmount,
                                   @NotNull BigDecimal averagePurchasePrice,
                                   @NotNull User supplier,
                                   @NotNull BigDecimal supplierAveragePrice,
                                   @NotNull BigDecimal possibleEconomy) {
        this.product = product;
        this.currentSuppliers = currentSuppliers;
        // Group and main unit are read from the product once at construction, so later changes to
        // the product are not reflected in the row.
        this.group = product.getParent();
        this.mainUnit = product.getMainUnit();
        this.purchaseAmount = purchaseAmount;
        this.averagePurchasePrice = averagePurchasePrice;
        this.supplier = supplier;
        this.supplierAveragePrice = supplierAveragePrice;
        this.possibleEconomy = possibleEconomy;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public ProductGroup getGroup() {
        return group;
    }

    @NotNull
    public MeasureUnit getMainUnit() {
        return mainUnit;
    }

    @NotNull
    public BigDecimal getPurchaseAmount() {
        return purchaseAmount;
    }

    @NotNull
    public BigDecimal getAveragePurchasePrice() {
        return averagePurchasePrice;
    }

    @NotNull
    public User getSupplier() {
        return supplier;
    }

    @NotNull
    public BigDecimal getSupplierAveragePrice() {
        return supplierAveragePrice;
    }

    @NotNull
    public BigDecimal getPossibleEconomy() {
        return possibleEconomy;
    }

    /**
     * Returns the set passed in at construction, not a copy.
     */
    @NotNull
    public Set<User> getCurrentSuppliers() {
        return currentSuppliers;
    }
}
