/*
 * A reason for cancelling a delivery order as delivery plugins exchange it: id and name.
 */
package resto.frontDelivery.dto.order;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class DeliveryCancelCauseDto {

    @NotNull
    private Guid id;
    @NotNull
    private String name;

    @ConstructorWithoutArgs(publicInSharp = true)
    public DeliveryCancelCauseDto() {
    }

    public DeliveryCancelCauseDto(@NotNull Guid id, @NotNull String name) {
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
