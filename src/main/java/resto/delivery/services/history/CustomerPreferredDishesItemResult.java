/*
 * Pairs a preferred dish with its PreferredDishesItemValues in one object whose fields cannot
 * change. The two-argument constructor, with its @Arg names, is the only way in this class to give
 * both fields real values.
 */
package resto.delivery.services.history;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.db.DataClass;

@DataClass
public class CustomerPreferredDishesItemResult {

    @NotNull
    private final PreferredDishesItem preferredDishesItem;

    @NotNull
    private final PreferredDishesItemValues preferredDishesItemValues;

    /**
     * Sets both final fields to null; they get values only through the other constructor.
     */
    protected CustomerPreferredDishesItemResult() {
        preferredDishesItem = null;
        preferredDishesItemValues = null;
    }

    public CustomerPreferredDishesItemResult(@Arg("preferredDishesItem") @NotNull final PreferredDishesItem preferredDishesItem,
                                             @Arg("preferredDishesItemValues") @NotNull final PreferredDishesItemValues preferredDishesItemValues) {
        this.preferredDishesItem = preferredDishesItem;
        this.preferredDishesItemValues = preferredDishesItemValues;
    }

    /**
     * Only the dish has a getter; this class exposes no getter for the values object.
     */
    @NotNull
    public PreferredDishesItem getPreferredDishesItem() {
        return preferredDishesItem;
    }
}
