/*
 * Holds one observed purchase price of a product and exposes it through SupplierPrice as a
 * supplier plus a price per unit. The source-specific constructors take product, supplier, price,
 * container and date from an incoming invoice line, a supplier price list line or an independent
 * price list line. Each of them delegates to one of the two field-setting constructors.
 * getPricePerUnit derives the unit price on every call from the stored price and the product's
 * container. equals compares every field, while hashCode uses only product and supplier.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Container;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.pricelist.IndependentPriceList;
import resto.back.store.pricelist.IndependentPriceListItem;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@DataClass
public class FoodcostMinPriceInfo implements SupplierPrice {

    @NotNull
    private final Product product;

    @Nullable
    private final Product supplierProduct;

    @Nullable
    private final User supplier;

    @javax.validation.constraints.NotNull
    @NotNull
    private final BigDecimal price;

    @Nullable
    private final Guid containerId;

    @javax.validation.constraints.NotNull
    @NotNull
    private final Date date;

    /**
     * Set by the caller in every constructor and never derived from the source object, so an
     * instance built from a price list can still carry true.
     */
    private final boolean isFromInvoice;

    @ConstructorWithoutArgs
    protected FoodcostMinPriceInfo() {
        product = null;
        supplierProduct = null;
        supplier = null;
        price = null;
        containerId = null;
        date = null;
        isFromInvoice = false;
    }

    public FoodcostMinPriceInfo(@NotNull Product product,
                                @Nullable Product supplierProduct,
                                @Nullable User supplier,
                                @NotNull BigDecimal price,
                                @Nullable Guid containerId,
                                @NotNull Date date,
                                boolean isFromInvoice) {
        this.product = product;
        this.supplierProduct = supplierProduct;
        this.supplier = supplier;
        this.price = price;
        this.containerId = containerId;
        this.date = DateUtils.copyDate(date);
        this.isFromInvoice = isFromInvoice;
    }

    /**
     * Used for prices without a supplier: supplierProduct and supplier are fixed to null, so
     * getSupplier returns null.
     */
    public FoodcostMinPriceInfo(@NotNull Product product,
                                @NotNull BigDecimal price,
                                @Nullable Guid containerId,
                                @NotNull Date date,
                                boolean isFromInvoice) {
        this.product = product;
        this.price = price;
        this.containerId = containerId;
        this.date = DateUtils.copyDate(date);
        this.isFromInvoice = isFromInvoice;
        supplierProduct = null;
        supplier = null;
    }

    /**
     * Supplier and date come from the item's parent invoice, the date being the invoice's incoming
     * date.
     */
    public FoodcostMinPriceInfo(@NotNull IncomingInvoiceItem item, boolean isFromInvoice) {
        this(item.getProduct(), item.getSupplierProduct(), item.getInvoice().getSupplier(),
                item.getPrice(), item.getContainerId(), item.getInvoice().getDateIncoming(), isFromInvoice);
    }

    /**
     * Takes the line's cost price and dates it with the list's start date, so every line of one
     * list gets the same date.
     */
    public FoodcostMinPriceInfo(@NotNull SupplierPriceList list, @NotNull SupplierPriceListItem item,
                                boolean isFromInvoice) {
        this(item.getNativeProduct(), item.getSupplierProduct(), list.getSupplier(),
                item.getCostPrice(), item.getContainerId(), list.getDateFrom(), isFromInvoice);
    }

    /**
     * Independent price lists carry no supplier, so this goes through the supplier-less
     * constructor.
     */
    public FoodcostMinPriceInfo(@NotNull IndependentPriceList list, @NotNull IndependentPriceListItem item,
                                boolean isFromInvoice) {
        this(item.getNativeProduct(), item.getCostPrice(), item.getContainerId(), list.getDateFrom(),
                isFromInvoice);
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public Product getSupplierProduct() {
        return supplierProduct;
    }

    @Override
    @Nullable
    public User getSupplier() {
        return supplier;
    }

    @NotNull
    public Date getDate() {
        return date;
    }

    public boolean isFromInvoice() {
        return isFromInvoice;
    }

    /**
     * Divides price by the container's count when containerId is set and the product has a
     * container with that id and a non-zero count, using DecimalUtils.DEFAULT_DECIMAL_STRATEGY;
     * e.g. price 120 with count 6 gives 20. A null id, an id the product does not know, or a zero
     * count returns price unchanged, which also avoids dividing by zero.
     */
    @Override
    @NotNull
    public BigDecimal getPricePerUnit() {
        Container container = containerId == null ? null : product.getContainerById(containerId);
        BigDecimal pricePerUnit = container == null || DecimalUtils.areEqual(container.getCount(), BigDecimal.ZERO) ? price :
                DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(price, container.getCount());
        return pricePerUnit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FoodcostMinPriceInfo that = (FoodcostMinPriceInfo) o;

        if (isFromInvoice != that.isFromInvoice) {
            return false;
        }
        if (!product.equals(that.product)) {
            return false;
        }
        if (supplierProduct != null ? !supplierProduct.equals(that.supplierProduct) : that.supplierProduct != null) {
            return false;
        }
        if (supplier != null ? !supplier.equals(that.supplier) : that.supplier != null) {
            return false;
        }
        // Price uses DecimalUtils.areEqual rather than BigDecimal.equals, which treats values of
        // different scale such as 2.0 and 2.00 as unequal.
        if (!DecimalUtils.areEqual(price, that.price)) {
            return false;
        }
        if (containerId != null ? !containerId.equals(that.containerId) : that.containerId != null) {
            return false;
        }
        return date.equals(that.date);
    }

    /**
     * Hashes only product and supplier; both are compared in equals, so equal instances always
     * share a hash, while instances differing only in price, date or container collide.
     */
    @Override
    public int hashCode() {
        int result = product.hashCode();
        result = 31 * result + (supplier != null ? supplier.hashCode() : 0);
        return result;
    }
}
