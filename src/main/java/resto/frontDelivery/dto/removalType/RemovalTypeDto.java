/*
 * A removal type (why ordered items were deleted) as delivery plugins exchange it: id and name.
 */
package resto.frontDelivery.dto.removalType;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class RemovalTypeDto {

    @NotNull
    private Guid id;
    @NotNull
    private String name;

    @ConstructorWithoutArgs(publicInSharp = true)
    public RemovalTypeDto() {
    }

    public RemovalTypeDto(@NotNull Guid id, @NotNull String name) {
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
