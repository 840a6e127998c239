/*
 * Holds a user's id and name as a fixed pair. It is built either from explicit values or by
 * copying both from a User, and it exposes them through getters and a readable string form.
 */
package resto.frontDelivery.dto.user;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.front.User;

@DataClass
@SuppressWarnings("UnusedDeclaration")
public class UserDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid id;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final @DefaultString("") String name;

    protected UserDto() {
        id = null;
        name = null;
    }

    public UserDto(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads id and name from the user once, so the DTO keeps those values even if the user object
     * changes afterwards.
     */
    public UserDto(@org.jetbrains.annotations.NotNull User user) {
        this.id = user.getId();
        this.name = user.getName();
    }

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a subclass prints its own name; for example,
        // "UserDto[<id>] 'Cashier'".
        return String.format("%s[%s] '%s'", getClass().getSimpleName(), getId(), getName());
    }
}
