/*
 * Adjusts a Product's nutrition values as it replicates, choosing the work from the direction of
 * the exchange. When a chain exports by pull, or an RMS imports by push, the list is narrowed to
 * the target node's single department, or cut down to the main value when that node has no single
 * department. When a chain imports, the incoming values are merged into those already stored,
 * keyed by the sending node's department. Every path lets the product replicate.
 */
package resto.back.store.compatibility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.NutritionValue;
import resto.back.store.Product;
import resto.back.store.ProductsService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.ServerNode;
import resto.replication.processor.AbstractDepartmentableFilter;
import resto.replication.processor.EntityReplicationAction;

public class ProductNutritionValueFilter extends AbstractDepartmentableFilter<Product> {


    public ProductNutritionValueFilter() {
        super(Product.class);
    }

    @Override
    public @Nullable Collection<? extends DepartmentEntity> getDepartments(final Product entity) {
        // Always null for every product.
        return null;
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull final Product newEntity, final ReplicationContext replicationContext) {
        // Only the first matching direction runs; any other context leaves the product unchanged,
        // and the result is always REPLICATE.
        if (isExportingOnChain(replicationContext)) {
            processExportOnChain(newEntity, replicationContext);
        } else if (isImportingOnChain(replicationContext)) {
            processImportOnChain(newEntity, replicationContext);
        } else if (isImportingOnRms(replicationContext)) {
            processImportOnRms(newEntity, replicationContext);
        }
        return EntityReplicationAction.REPLICATE;
    }

    private void processExportOnChain(@NotNull final Product product, final ReplicationContext replicationContext) {
        //If invoked not from pull replication, do nothing
        if (replicationContext.isPushReplication()) {
            return;
        }

        // The target of the source/target pair is the node receiving the product, so its
        // departments decide what is kept.
        final ServerNode targetNode = replicationContext.getSourceTargetPair().getTarget();
        processDepartmentable(product, targetNode);
    }

    private void processImportOnRms(@NotNull final Product product, final ReplicationContext replicationContext) {
        //If invoked not from push replication, do nothing
        if (!replicationContext.isPushReplication()) {
            return;
        }

        final ServerNode targetNode = replicationContext.getSourceTargetPair().getTarget();
        processDepartmentable(product, targetNode);
    }

    private void processDepartmentable(@NotNull final Product product, @NotNull final ServerNode targetNode) {
        final DepartmentEntity targetRmsDepartment = targetNode.getSingleDepartmentOrNull();

        if (targetRmsDepartment != null) {
            //Target node has single department, create clip
            clipDepartments(product, Collections.singleton(targetRmsDepartment.getId()));
        } else {
            //Target node has no department, send only main nutrition value
            final NutritionValue nutritionValue = product.getMainNutritionValue();
            // The list becomes exactly one element holding whatever getMainNutritionValue returns;
            // singletonList accepts null as well.
            product.setNutritionValues(Collections.singletonList(nutritionValue));
        }
    }

    @Override
    public @NotNull EntityReplicationAction clipDepartments(@NotNull final Product product, @NotNull final Collection<Guid> targetDepartmentIds) {
        // Filtering works on a copy, so removing elements while iterating does not touch the
        // product's own list until it is set back.
        final List<NutritionValue> values = new ArrayList<>(product.getNutritionValues());

        for (Iterator<NutritionValue> valuesIterator = values.iterator(); valuesIterator.hasNext(); ) {
            final NutritionValue nutritionValue = valuesIterator.next();

            // Values with null departments are never removed here.
            if (nutritionValue.getDepartments() != null) {
                // Departments are copied into a new set so the iterator can remove from it; the
                // trimmed set is assigned back afterwards.
                final Set<DepartmentEntity> departments = new HashSet<>(nutritionValue.getDepartments());
                for (Iterator<DepartmentEntity> departmentIterator = departments.iterator(); departmentIterator.hasNext(); ) {
                    final DepartmentEntity department = departmentIterator.next();

                    if (!targetDepartmentIds.contains(department.getId())) {
                        //Remove nutrition values for departments which are not from departments collection
                        departmentIterator.remove();

                        // A value is dropped once its last department is removed: with target
                        // {D1}, a value for {D1, D2} keeps {D1}, while a value for {D2} alone is
                        // removed.
                        if (departments.isEmpty()) {
                            //If nutrition value is empty, we remove it from nutrition values list
                            valuesIterator.remove();
                        }
                    }
                }
                nutritionValue.setDepartments(departments);
            }

            product.setNutritionValues(values);
        }

        // The product always replicates, even when every department-specific value was clipped
        // away.
        return EntityReplicationAction.REPLICATE;
    }

    private void processImportOnChain(@NotNull final Product newEntity, final ReplicationContext replicationContext) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The product already stored on the chain supplies the values the incoming ones are merged
        // into.
        final Product oldEntity = em.get(Product.class, newEntity.getId());

        // A new product, or one for which mayHaveAssemblyCharts is false, keeps its incoming
        // values as they are.
        if (oldEntity != null && newEntity.mayHaveAssemblyCharts()) {
            final DepartmentEntity sourceRmsDepartment = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();
            final List<NutritionValue> oldValues = oldEntity.getNutritionValues();
            List<NutritionValue> newValues;

            // Without a department on the sending node, the stored values replace whatever
            // arrived.
            if (sourceRmsDepartment != null) {
                final boolean hasDepartmentVersion = oldValues.stream().anyMatch(e -> e.getDepartments() != null);
                // Merging starts from a copy of the stored values, so incoming values are layered
                // on top of them.
                newValues = new ArrayList<>(oldValues);

                if (hasDepartmentVersion) {
                    // When stored department versions exist, the auto-calculated flag is also kept
                    // from the stored product.
                    newEntity.setNutritionValueAutoCalculated(oldEntity.isNutritionValueAutoCalculated());
                    List<NutritionValue> versionedValues = newEntity.getNutritionValues().stream().filter(e -> e.getDepartments() != null).collect(Collectors.toList());

                    // A single incoming value with no departments is treated as the sender's own
                    // version: it is tagged with the source department and merged, so a node for D
                    // sending only its main value updates D's entry.
                    if (versionedValues.isEmpty() && newEntity.getNutritionValues().size() == 1) {
                        //It's only main value
                        final NutritionValue nutritionValue = newEntity.getNutritionValues().get(0);
                        nutritionValue.setDepartments(Collections.singleton(sourceRmsDepartment));
                        newValues = ProductsService.mergeNutritionValues(newValues, nutritionValue);
                    } else {
                        // Otherwise only the incoming department versions are merged, and any
                        // incoming main value is not used.
                        for (final NutritionValue nutritionValue : versionedValues) {
                            newValues = ProductsService.mergeNutritionValues(newValues, nutritionValue);
                        }
                    }
                } else {
                    // With no department versions stored yet, every incoming value is merged.
                    for (final NutritionValue nutritionValue : newEntity.getNutritionValues()) {
                        newValues = ProductsService.mergeNutritionValues(newValues, nutritionValue);
                    }
                }

                newEntity.setNutritionValues(newValues);
            } else {
                newEntity.setNutritionValues(oldValues);
            }
        }
    }
}
