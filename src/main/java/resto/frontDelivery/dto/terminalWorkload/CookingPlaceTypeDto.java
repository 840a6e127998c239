/*
 * Holds a cooking place type as a Guid id and a name. Both are final and set once by a
 * constructor, and toString prints them on one line.
 */
package resto.frontDelivery.dto.terminalWorkload;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class CookingPlaceTypeDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid id;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String name;

    /**
     * Final fields must be assigned in every constructor, so this no-argument form sets both to
     * null, and an instance made here keeps a null id and name.
     */
    protected CookingPlaceTypeDto(){
        this.id = null;
        this.name = null;
    }

    public CookingPlaceTypeDto(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String name) {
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

    @Override
    public String toString() {
        // Uses the runtime class name, so a subclass prints its own; for example, id X with name
        // Grill gives CookingPlaceTypeDto[X] 'Grill'.
        return String.format("%s[%s] '%s'", getClass().getSimpleName(), getId(), getName());
    }

}
