/*
 * Describes a modifier attached to an order item: its id, name, amount and sum, plus an optional
 * group id and group name. All fields are final and have only getters, so an instance never
 * changes after construction. The four-argument constructor passes to the full one with both group
 * values null, so a modifier without a group shows null for both group getters.
 */
package resto.iikonet.orders;

import java.math.BigDecimal;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Модификатор позиции заказа
 */
public class OrderItemModifier {

    @NotNull
    private final UUID id;
    @Nullable
    private final String name;
    @NotNull
    private final BigDecimal amount;
    @NotNull
    private final BigDecimal sum;
    @Nullable
    private final UUID groupId;
    @Nullable
    private final String groupName;

    public OrderItemModifier(@NotNull UUID id, @NotNull String name, @NotNull BigDecimal amount, @NotNull BigDecimal sum) {
        // A modifier without a group has both groupId and groupName set to null.
        this(id, name, amount, sum, null, null);
    }

    public OrderItemModifier(@NotNull UUID id, @NotNull String name, @NotNull BigDecimal amount, @NotNull BigDecimal sum,
                             @Nullable UUID groupId, @Nullable String groupName) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.sum = sum;
        this.groupId = groupId;
        this.groupName = groupName;
    }

    @NotNull
    public UUID getId() {
        return id;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    @Nullable
    public UUID getGroupId() {
        return groupId;
    }

    @Nullable
    public String getGroupName() {
        return groupName;
    }
}
