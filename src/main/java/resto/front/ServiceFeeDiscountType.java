/*
 * A discount type used as a key in ServiceFee maps. It has no discount driver, always reports the
 * fixed type name ServiceFeeDiscount, and carries a flag telling whether it counts as a discount.
 */
package resto.front;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.order.discount.DiscountType;
import resto.front.order.discount.IDiscountDriver;
import resto.localization.LocalizedMessages;

@DataClass
public class ServiceFeeDiscountType extends DiscountType {

    private boolean discount;

    @ConstructorWithoutArgs
    protected ServiceFeeDiscountType() {
    }

    /**
     * Конструктор с произвольным именем.
     */
    public ServiceFeeDiscountType(@NotNull Guid id, @NotNull String name, boolean discount) {
        super(id, name);
        this.discount = discount;
        // Both public constructors call save() right after setting the flag, so an instance is
        // persisted as soon as it is built. The protected persistence constructor does not save.
        save();
    }

    /**
     * Конструктор с именем из локализации по умолчанию.
     */
    public ServiceFeeDiscountType(@NotNull Guid id, @NotNull LocalizedMessages nameResourceId, boolean discount) {
        super(id, nameResourceId);
        this.discount = discount;
        save();
    }

    @Override
    public boolean isDiscount() {
        return discount;
    }

    @Nullable
    @Override
    public IDiscountDriver getDriver() {
        return null;
    }

    @Override
    public String getTypeName() {
        return "ServiceFeeDiscount";
    }
}
