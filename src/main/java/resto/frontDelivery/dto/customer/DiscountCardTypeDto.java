/*
 * Immutable pair of an identifier and a name for a discount card type, used inside
 * DeliveryDiscountDto. Both fields are final, so only a constructor sets them.
 */
package resto.frontDelivery.dto.customer;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.db.DefaultString;
import resto.db.Guid;

/**
 * Передача данных о типе дисконтной карты
 */
@DataClass
public class DiscountCardTypeDto {
    /**
     * Идентификатор
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid id;

    /**
     * Наименование
     */
    @DefaultString(value = "")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String name;

    protected DiscountCardTypeDto() {
        id = null;
        name = null;
    }

    public DiscountCardTypeDto(@org.jetbrains.annotations.NotNull Guid id,
            @org.jetbrains.annotations.NotNull String name) {
        this.id = id;
        this.name = name;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }
}
