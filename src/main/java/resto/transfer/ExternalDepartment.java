/*
 * Converts departments between Department entities and the exchange format, where the department
 * code (departmentId) is the external key. Import finds the department by its code, otherwise by
 * name, otherwise creates it under the corporation's first legal entity, then applies the name
 * and restores it if it was deleted.
 */
package resto.transfer;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.utils.Exceptions;

@DataClass
public class ExternalDepartment {

    private String id;

    private String name;

    public ExternalDepartment() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @NotNull
    public static ExternalDepartment toExternal(@NotNull Department department, @NotNull ExportContext mapping) {
        ExternalDepartment result = new ExternalDepartment();
        result.id = department.getDepartmentId();
        result.name = department.getName();
        return result;
    }

    /**
     * Находит отделение по коду или создаёт новое с этим кодом.
     */
    @NotNull
    public static DepartmentEntity getOrCreateDepartment(@NotNull String departmentId, @NotNull ImportResolvingStrategy resolvingStrategy) {
        return resolvingStrategy.getOrCreateCachedEntity(Department.class, departmentId, () -> createDepartment(departmentId, departmentId));
    }

    @NotNull
    public static DepartmentEntity toInternal(@NotNull ExternalDepartment extDep, @NotNull ImportResolvingStrategy resolvingStrategy) {
        Department department = resolvingStrategy.tryGetEntity(Department.class, extDep.id);
        if (department == null) {
            for (Department dbDepartment : RestoServiceLocator.get(EntityManager.class).getAll(Department.class)) {
                if (dbDepartment.getName().equalsIgnoreCase(extDep.name)) {
                    department = dbDepartment;
                    break;
                }
            }
            if (department == null) {
                department = createDepartment(extDep.id, extDep.name);
            }
            resolvingStrategy.updateId(Department.class, department, extDep.id);
        }
        department.setName(extDep.name);
        department.setDeleted(false);
        resolvingStrategy.onInitialized(department);
        return department;
    }

    @NotNull
    private static Department createDepartment(@NotNull String departmentId, @NotNull String name) {
        JurPerson jurPerson = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(JurPerson.class).stream()
                .findFirst()
                .orElseThrow(() -> Exceptions.illegalState("No legal entity to create department %s under", departmentId));
        Department department = new Department(Guid.next(), name, jurPerson);
        department.setDepartmentId(departmentId);
        department.save();
        return department;
    }
}
