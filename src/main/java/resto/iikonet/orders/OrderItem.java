/*
 * Holds one line of an order: the id, name and quantity are fixed at construction, while the code,
 * sum, guest, comment, combo details and modifiers are optional. The short constructor leaves
 * every optional field null and the modifier list empty. The long constructor calls the short one
 * and then copies the given modifiers in. getModifiers returns the internal list itself, so
 * changes a caller makes to it change this item. Both addModifiers overloads append in the given
 * order and do not check for duplicates.
 */
package resto.iikonet.orders;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Позиция заказа
 */
public class OrderItem {

    @NotNull
    private final UUID id; // идентификатор позиции в заказе
    private final String name;
    @NotNull
    private final BigDecimal amount; // количество

    @Nullable
    private String code;
    @Nullable
    private BigDecimal sum;
    private UUID guestId; // Идентификатор гостя
    @Nullable
    private String comment; // комментарий к позиции заказа

    @Nullable
    private ComboItemInformation comboInformation;
    /**
     * Created with the object, so it is never null. A LinkedList keeps insertion order, and the
     * same modifier may appear more than once.
     */
    private final List<OrderItemModifier> modifiers = new LinkedList<OrderItemModifier>();

    public OrderItem(@NotNull UUID id, @NotNull String name, @NotNull BigDecimal amount) {
        this.id = id;
        this.name = name;
        this.amount = amount;
    }

    public OrderItem(@NotNull UUID id, @NotNull String name, @NotNull BigDecimal amount,
                     @Nullable String code, @Nullable BigDecimal sum, @Nullable UUID guestId, @Nullable String comment,
                     @NotNull Collection<OrderItemModifier> modifiers) {
        // The final fields are set first through the short constructor. If the modifiers
        // collection is null, addAll throws a NullPointerException.
        this(id, name, amount);
        this.code = code;
        this.sum = sum;
        this.guestId = guestId;
        this.comment = comment;
        this.modifiers.addAll(modifiers);
    }

    @NotNull
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<OrderItemModifier> getModifiers() {
        return modifiers;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    /**
     * Возвращает информацию по комбо структуре
     * @return Данные по комбо элементу или null
     */
    @Nullable
    public ComboItemInformation getComboInformation() {
        return comboInformation;
    }


    public void addModifiers(OrderItemModifier... modifiers) {
        // An empty varargs call leaves the list unchanged. Elements are appended in argument
        // order.
        Collections.addAll(this.modifiers, modifiers);
    }

    public void addModifiers(@NotNull Collection<OrderItemModifier> modifiers) {
        this.modifiers.addAll(modifiers);
    }
}
