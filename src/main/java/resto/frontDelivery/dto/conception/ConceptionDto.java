/*
 * Immutable pair of a Guid id and a name, both marked not-null for validation and static analysis;
 * the fields are final and have only getters.
 */
package resto.frontDelivery.dto.conception;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class ConceptionDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid id;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String name;

    /**
     * Leaves both final fields null, and nothing can assign them later; only the two-argument
     * constructor gives them values.
     */
    protected ConceptionDto() {
        this.id = null;
        this.name = null;
    }

    public ConceptionDto(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String name) {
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
