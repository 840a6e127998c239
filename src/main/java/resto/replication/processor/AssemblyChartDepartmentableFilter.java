/*
 * Clips assembly charts to the departments of the replication target. Because getDepartments
 * returns null, the base filter treats every chart as needing clipping against the full target
 * set. Clipping narrows the department predicates of item store specifications and of the direct
 * write-off specification. It drops items that can apply to no target department, and simplifies
 * the write-off strategy when the direct specification becomes all or nothing. On the chain,
 * deletions are accepted only if the product's root group is visible to the source department.
 */
package resto.replication.processor;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.ProductGroup;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.SetPredicate;
import resto.back.store.StoreSpecification;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.ServerInstance;

/**
 * Фильтр по отделу для технологических карт
 */
public class AssemblyChartDepartmentableFilter extends AbstractDepartmentableFilter<AssemblyChart> {

    public AssemblyChartDepartmentableFilter() {
        super(AssemblyChart.class);
    }

    @Nullable
    @Override
    public Collection<? extends DepartmentEntity> getDepartments(AssemblyChart o) {
        // Returning null makes the base class filter by all target departments and always request
        // clipping.
        return null;
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull AssemblyChart assemblyChart, ReplicationContext ctx) {
        // The direction and the push flag together select the two cases in which the target
        // station's own department is used.
        if ((isExportingOnChain(ctx) && !ctx.isPushReplication()) || (isImportingOnRms(ctx) && ctx.isPushReplication())) {
            // если экспортируем на ПК или импортируем с ЦО, то возьмем отдел станции, на которую реплицируем
            DepartmentEntity singleDepartmentOrNull = ctx.getSourceTargetPair().getTarget().getSingleDepartmentOrNull();
            // Only a call-center target gets its single department as the filter set; any other
            // target, or one without a single department, uses the context's filtering set.
            if (singleDepartmentOrNull != null && singleDepartmentOrNull.isCallCenter()) {
                // Для КЦ фильтруем только по его собственному отделу
                Guid departmentId = singleDepartmentOrNull.getId();
                return processReplicatable(assemblyChart, Collections.singleton(departmentId), ctx);
            }
        }
        // во всех остальных случаях - берём целевые отделы для фильтрации
        return processReplicatable(assemblyChart, ctx.getTargetDepartmentsForFiltering(), ctx);
    }

    @Override
    @NotNull
    public EntityReplicationAction clipDepartments(@NotNull AssemblyChart assemblyChart, Collection<Guid> departments) {
        // Items are collected first and removed after the loop, so getItems() is not altered while
        // it is being iterated.
        List<AssemblyChartItem> itemsToRemove = Lists.newArrayList();
        for (AssemblyChartItem item : assemblyChart.getItems()) {
            StoreSpecification itemSpecification = item.getStoreSpecification();
            // Items without a store specification are kept unchanged.
            if (itemSpecification == null) {
                continue;
            }
            // обрезаем спецификацию складов по целевым отделам
            StoreSpecification clippedSpecification = clipStoreSpecification(itemSpecification, departments);

            SetPredicate<Guid> newPredicate = clippedSpecification != null
                    ? convert(clippedSpecification.getPredicate())
                    : SetPredicate.getAny();
            // For each item: a predicate always false over the target departments removes the
            // item, always true clears the specification, and anything else keeps the clipped one.
            if (newPredicate.isAlwaysFalse(departments)) {
                itemsToRemove.add(item);
            } else if (newPredicate.isAlwaysTrue(departments)) {
                item.setStoreSpecification(null);
            } else {
                item.setStoreSpecification(clippedSpecification);
            }
        }

        for (AssemblyChartItem item : itemsToRemove) {
            assemblyChart.removeItem(item);
        }

        if (assemblyChart.getDirectWriteoffStoreSpecification() != null) {
            // обрезаем спецификацию прямого списания по целевым отделам
            StoreSpecification storeSpecification = clipStoreSpecification(assemblyChart.getDirectWriteoffStoreSpecification(),
                    departments);
            assemblyChart.setDirectWriteoffStoreSpecification(storeSpecification);
            // convert turns the entity predicate into an id predicate so it can be tested against
            // the target ids.
            SetPredicate<Guid> clippedDirectWriteoffSpecification = convert(storeSpecification.getPredicate());

            // Always true switches the chart to DIRECT write-off and always false to ASSEMBLE, and
            // both cases clear the specification; otherwise the clipped specification set above
            // stays.
            if (clippedDirectWriteoffSpecification.isAlwaysTrue(departments)) {
                assemblyChart.setWriteoffStrategy(ProductWriteoffStrategy.DIRECT);
                assemblyChart.setDirectWriteoffStoreSpecification(null);
            } else if (clippedDirectWriteoffSpecification.isAlwaysFalse(departments)) {
                assemblyChart.setWriteoffStrategy(ProductWriteoffStrategy.ASSEMBLE);
                assemblyChart.setDirectWriteoffStoreSpecification(null);
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    private static SetPredicate<Guid> convert(SetPredicate<? extends Entity> predicate) {
        // Entities are mapped to their ids, and the inverse flag is carried over unchanged.
        Set<Guid> guids = Sets.newHashSet(
                Iterables.transform(predicate.getSet(), Entity.FUNCTION_ID)
        );

        return SetPredicate.newInstance(guids, predicate.isInverse());
    }

    private static StoreSpecification clipStoreSpecification(StoreSpecification specification, Collection<Guid> departmentIds) {

        SetPredicate<DepartmentEntity> predicate = specification.getPredicate();

        // A predicate with an empty department set is returned as is, without building a new
        // specification.
        if (predicate.getSet().isEmpty()) {
            return specification;
        }

        Set<DepartmentEntity> filteredSet = Sets.newHashSet();

        // Only departments whose id is among the targets are kept. Example: set {D1, D2, D3} with
        // targets {D1, D3} gives {D1, D3}; with targets {D1, D2, D3, D4}, the original
        // specification is returned.
        for (DepartmentEntity entity: predicate.getSet()) {
            if (departmentIds.contains(entity.getId())) {
                filteredSet.add(entity);
            }
        }

        if (filteredSet.size() == predicate.getSet().size()) {
            return specification; // ничего не отфильтровали
        }

        // The new specification keeps the original inverse flag.
        return new StoreSpecification(SetPredicate.newInstance(filteredSet, predicate.isInverse()));
    }

    @Override
    public boolean isDeletionAllowed(@NotNull AssemblyChart entity, ReplicationContext replicationContext) {
        // На ЦО запрещаем удаление ТК, если корневая группа продукта не видна отделу-источнику
        if (ServerInstance.isChain()) {
            ProductGroup rootParent = entity.getProduct().getRootParent();
            DepartmentEntity rmsDepartment = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();
            // A product without a root group, or whose root group has no visibility filter, never
            // blocks deletion.
            return rootParent == null || rootParent.getVisibilityFilter() == null || rootParent.getVisibilityFilter().apply(rmsDepartment);
        }

        // Outside the chain, deletions are always accepted.
        return true;
    }
}
