/*
 * A department filter made of a set of departments and an inverse flag. It converts to and from
 * SetPredicate, and every check is delegated to a predicate that is rebuilt from those two fields
 * on each call. Stores are tested through their department. The shared ANY and NONE instances come
 * from SetPredicate.getAny() and getNone().
 */
package resto.back.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class StoreSpecification {

    private static final StoreSpecification ANY = new StoreSpecification(SetPredicate.<DepartmentEntity>getAny());

    private static final StoreSpecification NONE = new StoreSpecification(SetPredicate.<DepartmentEntity>getNone());

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<DepartmentEntity> departments;

    private boolean inverse;

    protected StoreSpecification() {

    }

    public StoreSpecification(@org.jetbrains.annotations.NotNull SetPredicate<DepartmentEntity> setPredicate) {
        this(setPredicate.getSet(), setPredicate.isInverse());
    }

    public StoreSpecification(@org.jetbrains.annotations.NotNull Set<DepartmentEntity> departments, boolean inverse) {
        // Departments are ordered by name, with null names last. Duplicates are removed by equals,
        // so two distinct departments that are both named "Kitchen" are both kept.
        List<DepartmentEntity> sorted = new ArrayList<DepartmentEntity>(departments);
        sorted.sort(Comparator.comparing(CorporatedEntity::getName, Comparator.nullsLast(Comparator.naturalOrder())));
        this.departments = new LinkedHashSet<DepartmentEntity>(sorted);
        this.inverse = inverse;
    }

    @org.jetbrains.annotations.NotNull
    public SetPredicate<DepartmentEntity> getPredicate() {
        return SetPredicate.newInstance(departments, inverse);
    }

    public boolean isSatisfiedBy(@Nullable final Store store) {
        if (store == null) {
            // A null store matches exactly when the inverse flag is true, without consulting the
            // predicate.
            return inverse;
        }
        return isSatisfiedBy(store.getDepartment());
    }

    public boolean isSatisfiedBy(@Nullable final DepartmentEntity department) {
        // Builds a new SetPredicate on every call. Nothing is cached.
        return getPredicate().isSatisfiedBy(department);
    }

    @org.jetbrains.annotations.NotNull
    public StoreSpecification asSatisfiedBy(@Nullable DepartmentEntity department) {
        // A null department returns this same instance unchanged. Otherwise the result is narrowed
        // with and(anyOf(department)).
        return (department == null) ? this : new StoreSpecification(getPredicate().and(SetPredicate.anyOf(department)));
    }

    public static StoreSpecification singleton(DepartmentEntity department) {
        return new StoreSpecification(SetPredicate.singleton(department));
    }

    public static StoreSpecification anyOf(DepartmentEntity... department) {
        return new StoreSpecification(SetPredicate.anyOf(department));
    }

    public static StoreSpecification anyExcept(DepartmentEntity... department) {
        return new StoreSpecification(SetPredicate.anyExcept(department));
    }

    public static StoreSpecification getAny() {
        return ANY;
    }

    public static StoreSpecification getNone() {
        return NONE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        StoreSpecification that = (StoreSpecification) o;

        if (inverse != that.inverse) {
            return false;
        }
        // The null checks cover the protected no-arg constructor, which leaves departments unset.
        return departments != null ? departments.equals(that.departments) : that.departments == null;

    }

    @Override
    public int hashCode() {
        int result = departments != null ? departments.hashCode() : 0;
        // Combines the same two fields that equals compares, so equal specifications hash alike.
        result = 31 * result + (inverse ? 1 : 0);
        return result;
    }
}
