/*
 * Persisted per-department record that maps each User to the WaiterTeam they are assigned to. The
 * department is fixed at construction, while the whole map can be replaced through setAssignments.
 * LoadedWaiterTeamDao looks these records up by department and creates one with an empty map when
 * none exists.
 */
package resto.front.waiterteam;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;

/**
 * Назначение пользователей в команды официантов.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class WaiterTeamAssignments extends PersistedEntity implements Departmentable {

    @Updatable
    @NotNull
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "WaiterTeamAssignments"),
                    @Parameter(name = "fieldName", value = "assignments")
            }
    )
    private Map<User, WaiterTeam> assignments;

    @NotNull
    private final DepartmentEntity department;

    protected WaiterTeamAssignments() {
        department = null;
        assignments = null;
    }

    /**
     * Создаёт назначения с пустой мапой.
     * @param id идентификатор сущности.
     * @param department департамент.
     */
    public WaiterTeamAssignments(@NotNull Guid id, @NotNull DepartmentEntity department) {
        super(id);
        this.department = department;
        assignments = new HashMap<>();
    }

    public WaiterTeamAssignments(
            @NotNull Guid id,
            @NotNull DepartmentEntity department,
            @NotNull Map<User, WaiterTeam> assignments
    ) {
        super(id);
        this.department = department;
        // Keeps the given map itself, whereas setAssignments copies its argument.
        this.assignments = assignments;
    }

    @NotNull
    public Map<User, WaiterTeam> getAssignments() {
        // Returns the stored map, not a copy. Edits made through it skip the updating() and
        // update() calls that setAssignments makes.
        return assignments;
    }

    public void setAssignments(@NotNull Map<User, WaiterTeam> assignments) {
        updating();
        // Copying into a new HashMap means later changes to the caller's map do not affect this
        // entity.
        this.assignments = new HashMap<>(assignments);
        update();
    }

    @NotNull
    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public String toStringOverride() {
        // Example: with three users assigned, the base text is followed by {entries' size=3}.
        return String.format("%s {entries' size=%d}", super.toStringOverride(), assignments.size());
    }
}
