/*
 * Persisted waiter team tied to one department for its whole lifetime, with a localizable name
 * from the base entity and an optional code, which is the only field here that can change after
 * construction.
 */
package resto.front.waiterteam;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;
import resto.utils.WithCode;

/**
 * Команда официантов.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class WaiterTeam extends LocalizableNamePersistedEntity implements WithCode, Departmentable {

    /**
     * Код команды официантов.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private String code;

    /**
     * Ссылка на сущность ресторана.
     */
    @NotNull
    private final DepartmentEntity department;

    /**
     * The no-argument constructor leaves code and department null.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected WaiterTeam() {
        department = null;
    }

    public WaiterTeam(@NotNull Guid id, @NotNull DepartmentEntity department) {
        // Starts with an empty name and no code.
        super(id, "");
        this.department = department;
    }

    public WaiterTeam(
            @NotNull Guid id,
            @Nullable String code,
            @NotNull String name,
            @NotNull DepartmentEntity department
    ) {
        super(id, name);
        this.code = code;
        this.department = department;
    }

    public WaiterTeam(
            @NotNull Guid id,
            @Nullable String code,
            @NotNull LocalizedMessages resourceId,
            @NotNull DepartmentEntity department
    ) {
        // The name comes from a LocalizedMessages resource instead of a plain string.
        super(id, resourceId);
        this.code = code;
        this.department = department;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public void setCode(@Nullable String code) {
        // The assignment sits between updating() and update() from the base entity, the same
        // bracket that WaiterTeamAssignments.setAssignments uses. Passing null clears the code.
        updating();
        this.code = code;
        update();
    }

    @NotNull
    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }
}
