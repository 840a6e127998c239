/*
 * Persistent record that links a supplier user to a product, together with the container the
 * product comes in, a purchase price and an allowed price deviation. The three-argument
 * constructor fills the required links and issues a new Guid, while the no-argument one leaves
 * them unset. The @Updatable fields are read and written through plain getters and setters.
 * validate reports a native product of type OUTER as an error. The two Guava functions let
 * collections of these records be mapped to their suppliers or native products.
 */
package resto.back.store;

import com.google.common.base.Function;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Информация о продукте, имеющимся у поставщика.<br/>
 * SupplierInfo представляет собой ассоциацию поставщика к продукту, а также уточняющие данные
 * (контейнер, цена закупки, допустимое отклонение цены закупки).
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class SupplierInfo extends PersistedEntity implements Validatable {

    /**
     * Функция для получения поставщика.
     */
    public static final Function<SupplierInfo, User> FUNCTION_SUPPLIER = new Function<SupplierInfo, User>() {
        @Override
        public User apply(SupplierInfo input) {
            // Reads the supplier of each input; a null input throws NullPointerException, and the
            // same holds for FUNCTION_NATIVE_PRODUCT below.
            return input.getSupplier();
        }
    };
    /**
     * Функция для получения базового продукта.
     */
    public static final Function<SupplierInfo, Product> FUNCTION_NATIVE_PRODUCT = new Function<SupplierInfo, Product>() {
        @Override
        public Product apply(SupplierInfo input) {
            return input.getNativeProduct();
        }
    };

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private User supplier;
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product nativeProduct;
    @Updatable
    @ConverterProperties(createField = false, createGetter = false, createSetter = false, createConstructorArg = false)
    private Product supplierProduct = null;
    /**
     * Идентификатор контейнера, в котором продукт получается у поставщика.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid containerId;

    /**
     * Цена закупки.
     */
    @Updatable
    @DefaultNumber(0)
    private BigDecimal costPrice;

    /**
     * Допустимое отклонение цены закупки. 15 = 15%
     */
    @Updatable
    @DefaultNumber(10)
    private BigDecimal allowablePriceDeviation;

    public SupplierInfo(@org.jetbrains.annotations.NotNull User supplier,
            @org.jetbrains.annotations.NotNull Product nativeProduct,
            @org.jetbrains.annotations.NotNull Guid containerId) {
        // Guid.next() gives every record built this way its own identity at construction time.
        super(Guid.next());
        this.supplier = supplier;
        this.nativeProduct = nativeProduct;
        this.containerId = containerId;
    }

    /**
     * Leaves supplier, nativeProduct and containerId null; validate reads nativeProduct directly,
     * so it must be set before validate runs.
     */
    public SupplierInfo() {
        super();
    }

    /**
     * Возвращает допустимое отклонение цены закупки
     * @return допустимое отклонение цены закупки
     */
    public BigDecimal getAllowablePriceDeviation() {
        return allowablePriceDeviation;
    }

    /**
     * Устанавливает допустимое отклонение цены закупки
     * @param allowablePriceDeviation допустимое отклонение цены закупки
     */
    public void setAllowablePriceDeviation(BigDecimal allowablePriceDeviation) {
        // Stored as given in percent units, so 15 means 15%; no range check is made here.
        this.allowablePriceDeviation = allowablePriceDeviation;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getContainerId() {
        return containerId;
    }

    public void setContainerId(@org.jetbrains.annotations.NotNull Guid containerId) {
        this.containerId = containerId;
    }

    public BigDecimal getCostPrice() {
        return costPrice;
    }

    public void setCostPrice(BigDecimal costPrice) {
        this.costPrice = costPrice;
    }

    @org.jetbrains.annotations.NotNull
    public User getSupplier() {
        return supplier;
    }

    public void setSupplier(@org.jetbrains.annotations.NotNull User supplier) {
        this.supplier = supplier;
    }

    @org.jetbrains.annotations.NotNull
    public Product getNativeProduct() {
        return nativeProduct;
    }

    public void setNativeProduct(@org.jetbrains.annotations.NotNull Product nativeProduct) {
        this.nativeProduct = nativeProduct;
    }

    @Nullable
    public Product getSupplierProduct() {
        return supplierProduct;
    }

    /**
     * Sets the single supplierProduct field, which getSupplierProduct then returns.
     */
    public void setSupplierProducts(Product supplierProduct) {
        this.supplierProduct = supplierProduct;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // The error is recorded in info rather than thrown, so validation continues and the caller
        // decides how to react.
        if(nativeProduct.getType() == ProductType.OUTER ) {
            info.error("Native product can't be outer.");
        }
    }
}
