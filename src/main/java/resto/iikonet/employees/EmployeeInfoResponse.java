/*
 * Employee information copied from a front User when the object is built: the id becomes a UUID,
 * the name is read from the localized name value and the role from the main role name. Setters can
 * then replace each field, and name and role may be null.
 */
package resto.iikonet.employees;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.User;

public class EmployeeInfoResponse {
    @NotNull
    private UUID employeeId;
    @Nullable
    private String name;
    @Nullable
    private String roleName;

    public EmployeeInfoResponse(@NotNull User user) {
        // The user id is converted to a UUID here, so the response never holds the internal id
        // type.
        employeeId = user.getId().toUUID();
        name = user.getNameLocalized().getValue();
        roleName = user.getMainRoleName();
    }



    @NotNull
    public UUID getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(@NotNull UUID employeeId) {
        this.employeeId = employeeId;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(@Nullable String roleName) {
        this.roleName = roleName;
    }


}
