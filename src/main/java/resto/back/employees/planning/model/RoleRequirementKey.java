/*
 * Immutable key that pairs a department with a role and identifies one requirement entry. Keys are
 * ordered and compared only by entity identifiers: department id first, then role id. Both equals
 * and compareTo go through the same ID_SORT comparator, and hashCode hashes the same two ids, so
 * sorting, equality and hashing stay consistent. The static factory of() is the public way to
 * build a populated key.
 */
package resto.back.employees.planning.model;

import java.util.Comparator;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.db.DataClass;
import resto.front.Role;

/**
 * Ключ для элементов списка {@link RoleRequirement}.
 *
 */
@DataClass
public class RoleRequirementKey implements Comparable<RoleRequirementKey> {

    /**
     * Keys with equal department ids fall through to the role id, so two separate instances with
     * the same pair of ids compare as 0.
     */
    public static final Comparator<RoleRequirementKey> ID_SORT =
        Comparator.comparing(RoleRequirementKey::getDepartment, EntityUtil.ENTITY_BY_ID_COMPARATOR)
            .thenComparing(RoleRequirementKey::getRole, EntityUtil.ENTITY_BY_ID_COMPARATOR);

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final DepartmentEntity department;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Role role;

    /**
     * Sets both fields to null; only the two-argument constructor and of() produce a populated
     * key.
     */
    protected RoleRequirementKey() {
        this.department = null;
        this.role = null;
    }

    protected RoleRequirementKey(@org.jetbrains.annotations.NotNull DepartmentEntity department,
                                 @org.jetbrains.annotations.NotNull Role role) {
        this.department = department;
        this.role = role;
    }

    public static RoleRequirementKey of(@org.jetbrains.annotations.NotNull DepartmentEntity department,
                                        @org.jetbrains.annotations.NotNull Role role) {
        return new RoleRequirementKey(department, role);
    }

    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    @org.jetbrains.annotations.NotNull
    public Role getRole() {
        return role;
    }

    @Override
    public int compareTo(@org.jetbrains.annotations.NotNull RoleRequirementKey that) {
        return ID_SORT.compare(this, that);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RoleRequirementKey that = (RoleRequirementKey) o;
        // Equality uses the id comparator rather than reference equality of the entities, so it
        // matches compareTo and the id-based hashCode.
        return ID_SORT.compare(this, that) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            EntityUtil.getIdSafe(department),
            EntityUtil.getIdSafe(role)
        );
    }

    @Override
    public String toString() {
        // Reads the name from both fields, so it needs a key built with non-null department and
        // role.
        return String.format("[%s, %s]", department.getName(), role.getName());
    }
}
