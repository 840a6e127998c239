/*
 * Holds an immutable identifier and name for a payment type, built like OrderTypeDto. Only the
 * public constructor gives the fields real values, and no setters exist to change them later.
 */
package resto.frontDelivery.dto.order;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultString;
import resto.db.Guid;

@DataClass
public class PaymentTypeDto {
    @NotNull @org.jetbrains.annotations.NotNull private final Guid id;
    @NotNull @DefaultString("") @org.jetbrains.annotations.NotNull private final String name;

    @SuppressWarnings("unused")
    @ConstructorWithoutArgs(publicInSharp = true)
    protected PaymentTypeDto() {
        id = null;
        name = null;
    }

    public PaymentTypeDto(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String name) {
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
