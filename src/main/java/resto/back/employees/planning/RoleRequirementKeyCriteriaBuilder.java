/*
 * Turns RoleRequirementKey values into Hibernate criteria and projections over the two key columns of
 * role requirement items (department and role), and rebuilds keys from query results.
 */
package resto.back.employees.planning;

import java.util.Objects;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;

import resto.back.employees.planning.model.RoleRequirementItem;
import resto.back.employees.planning.model.RoleRequirementKey;
import resto.chain.corporation.DepartmentEntity;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyCriteriaBuilder;
import resto.db.hibernate.TypedProjection;
import resto.front.Role;

public class RoleRequirementKeyCriteriaBuilder implements PropertyCriteriaBuilder<RoleRequirementKey> {

    @Override
    public Criterion isEqualTo(RoleRequirementKey key) {
        // An item matches only when both its department and its role equal the key's; the
        // conjunction joins the two column conditions with AND.
        return new Conjunction()
                .add(RoleRequirementItem.DEPARTMENT.isEqualTo(key.getDepartment()))
                .add(RoleRequirementItem.ROLE.isEqualTo(key.getRole()));
    }

    @Override
    public Criterion isNotNull() {
        // Only rows with both columns set pass, so a row missing either its department or its role
        // is left out.
        return new Conjunction()
                .add(RoleRequirementItem.DEPARTMENT.isNotNull())
                .add(RoleRequirementItem.ROLE.isNotNull());
    }

    @Override
    public TypedProjection<RoleRequirementKey> typedValue() {
        return createProjection(RoleRequirementItem.DEPARTMENT.typedValue(), RoleRequirementItem.ROLE.typedValue());
    }

    @Override
    public TypedProjection<RoleRequirementKey> typedGroupValue() {
        // Same two columns as typedValue, but as grouping projections, so the query groups on the
        // department and role pair.
        return createProjection(RoleRequirementItem.DEPARTMENT.typedGroupValue(), RoleRequirementItem.ROLE.typedGroupValue());
    }

    private static TypedProjection<RoleRequirementKey> createProjection(TypedProjection<DepartmentEntity> department,
                                                                        TypedProjection<Role> role) {
        final ProjectionBuilder projectionBuilder = new ProjectionBuilder();
        // The department is appended before the role; the converter below reads each value back
        // through these same projection objects.
        projectionBuilder.append(department);
        projectionBuilder.append(role);
        return projectionBuilder.build(result -> {
            CriteriaResult row = (CriteriaResult) result;
            // requireNonNull makes a row with a null department or role fail with
            // NullPointerException, so a key is never built from a missing value.
            return RoleRequirementKey.of(
                    Objects.requireNonNull(row.get(department)),
                    Objects.requireNonNull(row.get(role)));
        });
    }
}
