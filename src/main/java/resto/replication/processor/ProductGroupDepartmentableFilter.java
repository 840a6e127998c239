/*
 * Narrows a product group's visibility filter to the departments a replication target covers, and
 * keeps whether that filter excludes or includes them. getDepartments returns null, so the entity
 * offers no departments of its own. The narrowing happens only in clipDepartments, which always
 * returns REPLICATE.
 */
package resto.replication.processor;

import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductGroup;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentFilter;
import resto.db.Guid;

public class ProductGroupDepartmentableFilter extends AbstractDepartmentableFilter<ProductGroup> {

  public ProductGroupDepartmentableFilter() {
    super(ProductGroup.class);
  }

  @Nullable
  @Override
  public Collection<? extends DepartmentEntity> getDepartments(ProductGroup entity) {
    return null;
  }

  @NotNull
  @Override
  public EntityReplicationAction clipDepartments(@NotNull ProductGroup o, Collection<Guid> targetDepartmentIds) {
    DepartmentFilter originalFilter = o.getVisibilityFilter();
    // A product group with no visibility filter is left untouched and is still replicated.
    if (originalFilter != null) {
      Set<DepartmentEntity> departments = originalFilter.getDepartments();
      // Indexes the filter's departments by id, keeps those whose id is in targetDepartmentIds,
      // and copies the survivors into a new set. For example, departments A, B and C with targets
      // {A, C} give {A, C}. Maps.uniqueIndex throws if two departments share an id.
      departments = Sets.newHashSet(Maps.filterKeys(Maps.uniqueIndex(departments, DepartmentEntity.FUNCTION_ID),
                                                    Predicates.in(targetDepartmentIds)).values());
      o.setVisibilityFilter(new DepartmentFilter(departments, originalFilter.isExcluding()));
    }

    return EntityReplicationAction.REPLICATE;
  }
}
