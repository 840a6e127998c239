/*
 * Discount type of flyers (leaflets giving a dish away): the dishes are removed from the order with
 * the flyer's removal type. It has a visual code shown on the front and can be printed on the
 * pre-cheque. setDefaultValues restores the settings a flyer type is created with.
 */
package resto.front.order.discount.flyer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.order.RemovalType;
import resto.front.order.discount.DiscountType;
import resto.front.order.discount.IDiscountDriver;

@DataClass
public class FlyerDiscountType extends DiscountType {

    private static final String DEFAULT_VISUAL_CODE = "FL";

    @Updatable
    @DefaultNull
    @Nullable
    private RemovalType removalType;

    @Updatable
    @DefaultNull
    @Nullable
    private String visualCode;

    @Updatable
    @DefaultBool(true)
    private boolean printPrecheque = true;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected FlyerDiscountType() {
    }

    public FlyerDiscountType(@NotNull Guid id, @NotNull String name) {
        super(id, name);
    }

    @Nullable
    public RemovalType getRemovalType() {
        return removalType;
    }

    public void setRemovalType(@Nullable RemovalType removalType) {
        updating();
        this.removalType = removalType;
        update();
    }

    public void setVisualCode(@Nullable String visualCode) {
        updating();
        this.visualCode = visualCode;
        update();
    }

    public void setPrintPrecheque(boolean printPrecheque) {
        updating();
        this.printPrecheque = printPrecheque;
        update();
    }

    /**
     * The visual code and pre-cheque printing a flyer type is created with.
     */
    public void setDefaultValues() {
        setVisualCode(DEFAULT_VISUAL_CODE);
        setPrintPrecheque(true);
    }

    @Override
    public boolean isDiscount() {
        return true;
    }

    @Nullable
    @Override
    public IDiscountDriver getDriver() {
        return null;
    }

    @Override
    public String getTypeName() {
        return "FlyerDiscount";
    }
}
