/*
 * A dated value (sum and amount) of one product on one store, from dateFrom until the next item of
 * the same store and product. The base of the cost price table and of the two income tables.
 */
package resto.back.store.recompute;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractPriceTableItem extends AbstractKeyedTimeTableItem<StoreProductPair> {

    /**
     * STORE_PRODUCT names the embedded pair field; STORE, PRODUCT and DATE_TO are property paths
     * for query criteria, so they must match the field names below.
     */
    public static final String STORE_PRODUCT = "storeProduct";
    public static final Property<Store> STORE = new Property<>("storeProduct.store");
    public static final Property<Product> PRODUCT = new Property<>("storeProduct.product");
    public static final ComparableProperty<Date> DATE_TO = new ComparableProperty<>("dateTo");

    /**
     * The overrides map the pair's store and product to the columns store and product in each
     * subclass's table.
     */
    @Embedded
    @AttributeOverrides({@AttributeOverride(name = "store", column = @Column(name = "store")),
            @AttributeOverride(name = "product", column = @Column(name = "product"))})
    private StoreProductPair storeProduct;

    @Embedded
    private ProductValue value;

    /**
     * The no-argument constructor is for persistence loading; the subclasses expose their own.
     */
    protected AbstractPriceTableItem() {
    }

    protected AbstractPriceTableItem(@NotNull Date date, @NotNull StoreProductPair storeProduct, @NotNull ProductValue value) {
        super(date);
        this.storeProduct = storeProduct;
        this.value = value;
    }

    public StoreProductPair getStoreProduct() {
        return storeProduct;
    }

    @Override
    public int getItemsCount() {
        return 0;
    }

    /**
     * The time table keys items by this store and product pair, the same object held in
     * storeProduct.
     */
    @Override
    public StoreProductPair getKey() {
        return storeProduct;
    }

    public ProductValue getValue() {
        return value;
    }

    public void setValue(@NotNull ProductValue value) {
        // The new value is assigned between the base item's updating() and update() calls, so keep
        // any further field changes inside that bracket.
        updating();
        this.value = value;
        update();
    }
}
