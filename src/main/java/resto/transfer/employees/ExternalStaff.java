/*
 * Builds a transfer snapshot of the staff directory for export. It loads every non-deleted user,
 * role and department through the EntityManager and converts each one with the matching External
 * converter, using the same ExportContext for all of them. On a non-chain edition it also records
 * the local point-of-sale id. Because one ExportContext is shared, every record takes its external
 * keys from the same mapping.
 */
package resto.transfer.employees;

import com.google.common.collect.Lists;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.chain.corporation.Department;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.front.Role;
import resto.front.User;
import resto.transfer.ExportContext;
import resto.transfer.ExternalDepartment;

@DataClass
public class ExternalStaff {
    /**
     * Stays null on a chain edition and is filled from CafeSetup only when the edition is not a
     * chain.
     */
    String pointOfSaleId;

    private @NotNull @org.jetbrains.annotations.NotNull List<ExternalUser> users;
    private @NotNull @org.jetbrains.annotations.NotNull List<ExternalRole> roles;
    private @NotNull @org.jetbrains.annotations.NotNull List<ExternalDepartment> departments;

    public static ExternalStaff toExternal(ExportContext mapping) {
        ExternalStaff extStaff = new ExternalStaff();

        extStaff.users = Lists.newArrayList();
        // Administrators, system accounts and users not flagged as employees are skipped, so a
        // user marked only as a client never reaches the exported users list.
        for (User user : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(User.class)) {
            if (!user.isAdministrator() && !user.isSystem() && user.isEmployee()) {
                extStaff.users.add(ExternalUser.toExternal(user, mapping));
            }
        }

        extStaff.roles = Lists.newArrayList();
        // Every non-deleted role and department is exported without filtering, in the order the
        // EntityManager returns them.
        for (Role role : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Role.class)) {
            extStaff.roles.add(ExternalRole.toExternal(role, mapping));
        }

        extStaff.departments = Lists.newArrayList();
        for (Department department : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Department.class)) {
            extStaff.departments.add(ExternalDepartment.toExternal(department, mapping));
        }

        if (!EditionManager.INSTANCE.current().isChain()) {
            extStaff.pointOfSaleId = CafeSetup.getDepartmentId();
        }

        return extStaff;
    }

    public @org.jetbrains.annotations.NotNull List<ExternalUser> getUsers() {
        return users;
    }

    public void setUsers(@org.jetbrains.annotations.NotNull List<ExternalUser> users) {
        this.users = users;
    }

    public @org.jetbrains.annotations.NotNull List<ExternalRole> getRoles() {
        return roles;
    }

    public void setRoles(@org.jetbrains.annotations.NotNull List<ExternalRole> roles) {
        this.roles = roles;
    }

    public @org.jetbrains.annotations.NotNull List<ExternalDepartment> getDepartments() {
        return departments;
    }

    public void setDepartments(@org.jetbrains.annotations.NotNull List<ExternalDepartment> departments) {
        this.departments = departments;
    }
}
