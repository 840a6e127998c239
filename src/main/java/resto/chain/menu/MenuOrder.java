/*
 * Key under which menu differences are grouped for the fronts: what happened to the positions
 * (added, changed, deleted) and in which department. Two keys with the same type and department
 * are equal.
 */
package resto.chain.menu;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;

@DataClass
public class MenuOrder {

    private MenuOrderType type;

    @Nullable
    private DepartmentEntity department;

    protected MenuOrder() {
    }

    public MenuOrder(@NotNull MenuOrderType type, @Nullable DepartmentEntity department) {
        this.type = type;
        this.department = department;
    }

    public MenuOrderType getType() {
        return type;
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MenuOrder that = (MenuOrder) o;
        return type == that.type && Objects.equals(department, that.department);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, department);
    }

    @Override
    public String toString() {
        return "MenuOrder{" + type + ", " + department + "}";
    }
}
