/*
 * Decides whether a department passes a filter built from a set of departments and an excluding
 * flag. Without the flag, only listed departments pass; with it, every department except the
 * listed ones passes.
 */
package resto.chain.corporation;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Фильтр по подразделениям (с возможностью указать "за исключением" для этого списка)
 */
@DataClassEntityField
public class DepartmentFilter implements Predicate<DepartmentEntity> {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<DepartmentEntity> departments;
    private final boolean excluding;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected DepartmentFilter() {
        this.departments = null;
        this.excluding = false;
    }

    public DepartmentFilter(Set<DepartmentEntity> departments, boolean excluding) {
        // The set is copied, so later changes to the caller's set do not change the filter, and
        // getDepartments returns a read-only view of this copy.
        this.departments = Sets.newHashSet(departments);
        this.excluding = excluding;
    }

    @org.jetbrains.annotations.NotNull
    public Set<DepartmentEntity> getDepartments() {
        return Collections.unmodifiableSet(departments);
    }

    public boolean isExcluding() {
        return excluding;
    }

    @Override
    public boolean apply(DepartmentEntity departmentEntity) {
        // XOR of the flag and membership: listed with excluding false gives true, listed with
        // excluding true gives false, and unlisted with excluding true gives true.
        return excluding ^ departments.contains(departmentEntity);
    }
}
