/*
 * What the discount service answers after saving a discount type or period: its id and name.
 */
package resto.front.order.discount;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class DiscountServiceResult {

    @NotNull
    private final Guid id;
    @NotNull
    private final String name;

    @ConstructorWithoutArgs
    protected DiscountServiceResult() {
        this.id = null;
        this.name = null;
    }

    public DiscountServiceResult(@NotNull Guid id, @NotNull String name) {
        this.id = id;
        this.name = name;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
