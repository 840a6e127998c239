/*
 * One entry of the built-in alcohol classification: an alcohol product kind (class) with its code,
 * name and optional description, and the group it belongs to (group id, name and the AlcoholType
 * constant name of the group). Immutable.
 */
package resto.db.upgrade.script.helpers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

public final class AlcoholClassDictionaryItem {
    @NotNull
    private final Guid id;
    @NotNull
    private final String code;
    @NotNull
    private final String name;
    @Nullable
    private final String nameResId;
    @Nullable
    private final String description;
    @NotNull
    private final Guid groupId;
    @NotNull
    private final String groupName;
    @NotNull
    private final String typeName;

    public AlcoholClassDictionaryItem(@NotNull Guid id, @NotNull String code, @NotNull String name,
                                      @Nullable String nameResId, @Nullable String description,
                                      @NotNull Guid groupId, @NotNull String groupName, @NotNull String typeName) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.nameResId = nameResId;
        this.description = description;
        this.groupId = groupId;
        this.groupName = groupName;
        this.typeName = typeName;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @NotNull
    public String getCode() {
        return code;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public String getNameResId() {
        return nameResId;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @NotNull
    public Guid getGroupId() {
        return groupId;
    }

    @NotNull
    public String getGroupName() {
        return groupName;
    }

    /** Name of the AlcoholType constant of the group. */
    @NotNull
    public String getTypeName() {
        return typeName;
    }

    @Override
    public String toString() {
        return code + " " + name;
    }
}
