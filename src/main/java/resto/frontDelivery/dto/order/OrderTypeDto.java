/*
 * Holds an immutable identifier and name for an order type. The public constructor takes both
 * values. The protected no-argument constructor sets both to null despite the @NotNull markers,
 * and because the fields are final with no setters, nothing in this class can fill them
 * afterwards.
 */
package resto.frontDelivery.dto.order;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.db.DefaultString;
import resto.db.Guid;

@DataClass
public class OrderTypeDto {
    @NotNull @org.jetbrains.annotations.NotNull private final Guid id;
    @NotNull @DefaultString("") @org.jetbrains.annotations.NotNull private final String name;

    @SuppressWarnings("UnusedDeclaration")
    protected OrderTypeDto() {
        id = null;
        name = null;
    }

    public OrderTypeDto(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String name) {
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
