/*
 * A combo (a set of dishes sold together at one price) in a delivery order, as delivery plugins
 * exchange it: id, name, amount, price, the combo source and program, and the guest it belongs to.
 */
package resto.frontDelivery.dto.order;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class DeliveryOrderComboDto {

    @NotNull
    private Guid id;
    @NotNull
    private String name;
    private int amount;
    @NotNull
    private BigDecimal price;
    @Nullable
    private Guid sourceId;
    @Nullable
    private Guid programId;
    @Nullable
    private Guid guestId;

    @ConstructorWithoutArgs(publicInSharp = true)
    public DeliveryOrderComboDto() {
    }

    public DeliveryOrderComboDto(@NotNull Guid id, @NotNull String name, int amount, @NotNull BigDecimal price, @Nullable Guid sourceId, @Nullable Guid programId, @Nullable Guid guestId) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.price = price;
        this.sourceId = sourceId;
        this.programId = programId;
        this.guestId = guestId;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public int getAmount() {
        return amount;
    }

    @NotNull
    public BigDecimal getPrice() {
        return price;
    }

    @Nullable
    public Guid getSourceId() {
        return sourceId;
    }

    @Nullable
    public Guid getProgramId() {
        return programId;
    }

    @Nullable
    public Guid getGuestId() {
        return guestId;
    }
}
