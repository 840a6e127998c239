/*
 * Base for event metadata: the id is the key used to match copies by id, and the name is replaced
 * during localization.
 */
package resto.event;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

@DataClass
public abstract class EventMetadata {
    private String id;
    private String name;

    @NotNull
    public String getId() {
        return id;
    }

    public void setId(@NotNull String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
