/*
 * Applies a batch of local tax changes sent over RPC: it creates or updates taxes from by-value
 * copies, marks taxes deleted and restores them. `updateLocalTaxes` first applies the
 * replicating-RMS restriction, then the finance permission check, and then hands everything to
 * `updateLocalTaxesImpl`. Each created or updated tax goes through a chain of validators, and the
 * first rule broken throws a `DisplayableException`. Related taxes are looked up in the incoming
 * batch before the entity manager, so the checks see pending edits and taxes that are not stored
 * yet. Every change fires the matching `BackEvents` notification.
 */
package resto.back.localTax;

import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.back.store.ProductCategory;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.Department;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.metadata.ClassMetaData;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.RemoteService;
import resto.utils.Pair;
import resto.utils.reflect.ReflectionUtil;

/**
 * Stateless service whose static operations are exposed under the RPC name "localTaxes".
 */
@RemoteService(name = "localTaxes")
public class LocalTaxService {

    /**
     * Any of the three collections may be null and is then skipped. On a replicating RMS the whole
     * batch is refused if any item is new, if any item changes a field outside
     * `LocalTax.FIELDS_MODIFIABLE_ON_RMS`, or if any delete or undelete is requested. When that
     * happens, nothing reaches `updateLocalTaxesImpl`.
     */
    @Op
    public static void updateLocalTaxes(@Arg("localTaxesToCreateOrUpdate") @Nullable Collection<ByValue<LocalTax>> localTaxesToCreateOrUpdate,
                                        @Arg("localTaxesToDelete") @Nullable Collection<LocalTax> localTaxesToDelete,
                                        @Arg("localTaxesToUnDelete") @Nullable Collection<LocalTax> localTaxesToUnDelete) {
        if (EditionManager.getInstance().isReplicatingRms()) {
            boolean rejectChanges = false;
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            if (localTaxesToCreateOrUpdate != null) {
                for (ByValue<LocalTax> localTaxByValue : localTaxesToCreateOrUpdate) {
                    // A tax with no stored entity would be a creation, and creations are always
                    // refused here.
                    LocalTax existing = em.get(LocalTax.class, localTaxByValue.value().getId());
                    if (existing == null) {
                        rejectChanges = true;
                        break;
                    } else {
                        List<Field> fieldsToCheck = new ArrayList<Field>(ClassMetaData.getMetaData(LocalTax.class).getUpdatableFields());
                        // The deleted flag is added to the compared fields, so toggling it through
                        // the update list counts as a change and must be allowed by
                        // `FIELDS_MODIFIABLE_ON_RMS`.
                        fieldsToCheck.add(ClassMetaData.getMetaData(PersistedEntity.class).getFieldStrict("deleted"));
                        // A null diff result is treated as a reason to reject the batch.
                        Map<Field, Pair<Object, Object>> diff = ReflectionUtil.byValueFullDiff(existing, localTaxByValue.value(), fieldsToCheck, true);
                        if (diff == null) {
                            rejectChanges = true;
                            break;
                        }
                        // The key set is copied first, because calling `removeAll` on the live key
                        // set would remove entries from the diff map.
                        Set<Field> unexpectedFields = Sets.newHashSet(diff.keySet());
                        unexpectedFields.removeAll(LocalTax.FIELDS_MODIFIABLE_ON_RMS);
                        if (!unexpectedFields.isEmpty()) {
                            rejectChanges = true;
                            break;
                        }
                    }
                }
            }
            // Explicit delete or undelete lists are refused whenever they are non-empty, whatever
            // the update list contains.
            if ((localTaxesToDelete != null && !localTaxesToDelete.isEmpty())
                    || (localTaxesToUnDelete != null && !localTaxesToUnDelete.isEmpty())) {
                rejectChanges = true;
            }
            if (rejectChanges) {
                throw DisplayableException.error(RestoServerErrors.LocalTaxChangingOnReplicatingRms,
                        new Object[]{BrandInfo.RMS, BrandInfo.CHAIN});
            }
        }
        // Because of this order, a replicating RMS reports the edition error before the permission
        // error.
        PermissionHelper.checkPermission(Permission.CAN_ACCESS_FINANCES);
        updateLocalTaxesImpl(localTaxesToCreateOrUpdate, localTaxesToDelete, localTaxesToUnDelete);
    }

    /**
     * Has no edition or permission checks of its own and trusts its caller for them. It handles
     * updates and creations first, then deletions, then restorations. Validation happens item by
     * item, so an invalid item throws after earlier items in the same loop have already been
     * passed to `EntityUtil`.
     */
    static void updateLocalTaxesImpl(@Nullable Collection<ByValue<LocalTax>> localTaxesToCreateOrUpdate,
                                     @Nullable Collection<LocalTax> localTaxesToDelete,
                                     @Nullable Collection<LocalTax> localTaxesToUnDelete) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (localTaxesToCreateOrUpdate != null) {
            for (ByValue<LocalTax> localTaxByValue : localTaxesToCreateOrUpdate) {
                // The whole batch is passed along so that the dependency checks resolve other
                // taxes to their pending versions.
                validateLocalTaxToCreateOrUpdate(localTaxByValue.value(), localTaxesToCreateOrUpdate);
                LocalTax existing = em.get(LocalTax.class, localTaxByValue.value().getId());
                if (existing == null) {
                    // No stored entity has this id, so the tax is saved as a new one.
                    EntityUtil.saveEntity(localTaxByValue);
                    BackEvents.fireLocalTaxCreated(localTaxByValue.value());
                } else {
                    EntityUtil.updateEntity(localTaxByValue);
                    // Deleting through the update list gets the same check as an explicit delete,
                    // but it runs after `updateEntity` has been called.
                    if (localTaxByValue.value().isDeleted()) {
                        validateLocalTaxToDelete(localTaxByValue.value());
                    }
                    // The deleted flag is copied onto the stored entity explicitly after the
                    // update.
                    existing.setDeleted(localTaxByValue.value().isDeleted());
                    BackEvents.fireLocalTaxUpdated(localTaxByValue.value());
                }
            }
        }
        if (localTaxesToDelete != null) {
            for (LocalTax localTax : localTaxesToDelete) {
                validateLocalTaxToDelete(localTax);
                LocalTax existing = em.getStrict(LocalTax.class, localTax.getId());
                existing.setDeleted(true);
                BackEvents.fireLocalTaxDeleted(existing);
            }
        }
        // Restoring a tax runs no validation.
        if (localTaxesToUnDelete != null) {
            for (LocalTax localTax : localTaxesToUnDelete) {
                LocalTax existing = em.getStrict(LocalTax.class, localTax.getId());
                existing.setDeleted(false);
                BackEvents.fireLocalTaxUnDeleted(existing);
            }
        }
    }

    /**
     * The validators run in this fixed order, and the first failure throws, so only one error is
     * reported per call.
     */
    private static void validateLocalTaxToCreateOrUpdate(@NotNull LocalTax checkedLocalTax,
                                                         @Nullable Collection<ByValue<LocalTax>> localTaxesToCreateOrUpdate) {
        validateCircularDependencies(checkedLocalTax, localTaxesToCreateOrUpdate);
        validateIncludedLocalTaxesConfigured(checkedLocalTax, localTaxesToCreateOrUpdate);
        validatePercentages(checkedLocalTax);
        validateOrderTypeSelected(checkedLocalTax);
        validateLocalTaxIncludedInPriceHasNoDependencies(checkedLocalTax);
        validateLocalTaxIncludedInPriceAndVatIncludedInPrice(checkedLocalTax);
        validateLocalTaxAccountIsNotStore(checkedLocalTax);
    }

    /**
     * Walks the include graph breadth first, starting from the taxes the checked tax includes
     * directly. Example: A includes B, B includes C and C includes A. The collected ids start as
     * {B}; the first round adds C, giving {B, C}; the second round adds A, and the assert throws
     * for A.
     */
    private static void validateCircularDependencies(@NotNull LocalTax checkedLocalTax,
                                                     @Nullable Collection<ByValue<LocalTax>> localTaxesToCreateOrUpdate) {
        Set<Guid> dependentLocalTaxIds = getIncludedLocalTaxIds(checkedLocalTax);
        // Если налог в итоге заключает в себе самого себя, запрещаем его.
        assertNoCircularDependencies(checkedLocalTax, dependentLocalTaxIds);

        // Remembers the taxes already expanded, so that a cycle that does not pass through the
        // checked tax, such as B and C including each other, still ends the loop.
        Set<LocalTax> checkedLocalTaxes = new HashSet<LocalTax>();
        Set<LocalTax> localTaxesToCheck = new HashSet<LocalTax>(getLocalTaxesByIds(dependentLocalTaxIds, localTaxesToCreateOrUpdate));
        while (!localTaxesToCheck.isEmpty()) {
            for (LocalTax localTax : localTaxesToCheck) {
                // Сборка идентификаторов.
                dependentLocalTaxIds.addAll(getIncludedLocalTaxIds(localTax));
            }
            assertNoCircularDependencies(checkedLocalTax, dependentLocalTaxIds);
            // Уже виденные налоги проверять не будем.
            checkedLocalTaxes.addAll(localTaxesToCheck);
            // Resolves every id collected so far and then removes the taxes already seen, so the
            // loop stops once a round finds no new tax.
            localTaxesToCheck = new HashSet<LocalTax>(getLocalTaxesByIds(dependentLocalTaxIds, localTaxesToCreateOrUpdate));
            localTaxesToCheck.removeAll(checkedLocalTaxes);
        }
    }

    /**
     * The comparison is by id, so the pending copy and the stored copy of a tax count as the same
     * tax.
     */
    private static void assertNoCircularDependencies(@NotNull LocalTax checkedLocalTax, @NotNull Set<Guid> dependentLocalTaxIds) {
        if (dependentLocalTaxIds.contains(checkedLocalTax.getId())) {
            throw DisplayableException.error(RestoServerErrors.LocalTaxCircularDependencies,
                    new Object[]{checkedLocalTax.getName()});
        }
    }

    /**
     * Only applies when the checked tax is itself referenced by the corporation settings. In that
     * case every tax it includes must be referenced there too. Example: if a configured tax
     * includes X and Y, and only X is configured, the error lists "Y" in quotes as the first
     * argument.
     */
    private static void validateIncludedLocalTaxesConfigured(@NotNull LocalTax checkedLocalTax,
                                                             @Nullable Collection<ByValue<LocalTax>> localTaxesToCreateOrUpdate) {
        List<Guid> configuredLocalTaxesIds = getConfiguredLocalTaxesIds();
        if (configuredLocalTaxesIds.contains(checkedLocalTax.getId())) {
            List<LocalTax> notConfiguredIncludedLocalTaxes = getIncludedLocalTaxIds(checkedLocalTax).stream()
                    .filter(localTaxId -> !configuredLocalTaxesIds.contains(localTaxId))
                    .map(id -> getLocalTaxById(id, localTaxesToCreateOrUpdate))
                    .collect(Collectors.toList());
            if (!notConfiguredIncludedLocalTaxes.isEmpty()) {
                throw DisplayableException.error(RestoServerErrors.LocalTaxIncludedLocalTaxesNotConfigured,
                        new Object[]{notConfiguredIncludedLocalTaxes.stream()
                        .map(localTax -> String.format("\"%s\"", localTax.getName()))
                        .collect(Collectors.joining(", ")),
                        checkedLocalTax.getName()});
            }
        }
    }

    /**
     * Every rate in the department and category map must be non-null and lie between 0 and 100
     * inclusive. For example, 100 passes and 100.5 fails. The rate shown in the error has its
     * trailing zeros stripped, so 150.00 is shown as 150.
     */
    private static void validatePercentages(@NotNull LocalTax checkedLocalTax) {
        Set<Map.Entry<DepartmentProductCategoryKey, BigDecimal>> entrySet = checkedLocalTax.getPercentByCategoryByDepartment().entrySet();
        for (Map.Entry<DepartmentProductCategoryKey, BigDecimal> entry : entrySet) {
            DepartmentProductCategoryKey key = entry.getKey();
            Department department = key.getDepartment();
            ProductCategory productCategory = key.getProductCategory();
            BigDecimal percent = entry.getValue();
            if (percent == null || percent.signum() < 0 || percent.compareTo(BigDecimal.valueOf(100)) > 0) {
                // Человеческие названия для департаментов и категорий.
                String departmentStr = StringUtils.isEmpty(department.getDepartmentId()) ?
                        department.getName() : String.format("%s(%s)", department.getName(), department.getDepartmentId());
                // A null category in the key is shown with the localized text for all product
                // categories.
                String categoryStr = (productCategory == null) ?
                        LocalizationUtil.getMessage(RestoServerResources.AllProductCategories) : productCategory.getName();
                throw DisplayableException.error(RestoServerErrors.LocalTaxPercentOutOfRange,
                        new Object[]{checkedLocalTax.getName(), departmentStr, categoryStr, percent == null ? null : percent.stripTrailingZeros()});
            }
        }
    }

    private static void validateOrderTypeSelected(@NotNull LocalTax checkedLocalTax) {
        // A null order-type collection passes this check; only an empty, non-null collection is
        // rejected.
        if (checkedLocalTax.getOrderTypes() != null && checkedLocalTax.getOrderTypes().isEmpty()) {
            throw DisplayableException.error(RestoServerErrors.LocalTaxNoOrderTypeSelected,
                    new Object[]{checkedLocalTax.getName()});
        }
    }

    private static void validateLocalTaxIncludedInPriceHasNoDependencies(@NotNull LocalTax checkedLocalTax) {
        // A tax included in the price may not include other local taxes.
        if (checkedLocalTax.isIncludedInPrice() && !checkedLocalTax.getIncludedLocalTaxes().isEmpty()) {
            throw DisplayableException.error(RestoServerErrors.LocalTaxIncludedInPriceDependsOnOtherLocalTaxes,
                    new Object[]{checkedLocalTax.getName()});
        }
    }

    private static void validateLocalTaxIncludedInPriceAndVatIncludedInPrice(@NotNull LocalTax checkedLocalTax) {
        // A tax included in the price is allowed only when the cafe setup singleton includes VAT
        // in the dish price.
        if (checkedLocalTax.isIncludedInPrice() && !RestoServiceLocator.get(EntityManager.class).getSingleton(CafeSetup.class).isIncludeNdsInDishPrice()) {
            throw DisplayableException.error(RestoServerErrors.LocalTaxVatIsNotIncludedInPrice,
                    new Object[]{checkedLocalTax.getName()});
        }
    }

    private static void validateLocalTaxAccountIsNotStore(@NotNull LocalTax checkedLocalTax) {
        // The tax's account must not be a store account.
        if (checkedLocalTax.getAccount().isStore()) {
            throw DisplayableException.error(RestoServerErrors.LocalTaxAccountIsStore,
                    new Object[]{checkedLocalTax.getName()});
        }
    }

    /**
     * The only rule checked before deletion is that the corporation local tax settings must not
     * reference the tax.
     */
    private static void validateLocalTaxToDelete(@NotNull LocalTax checkedLocalTax) {
        List<Guid> configuredLocalTaxesIds = getConfiguredLocalTaxesIds();
        if (configuredLocalTaxesIds.contains(checkedLocalTax.getId())) {
            throw DisplayableException.error(RestoServerErrors.LocalTaxIsUsedInCorporationSettings,
                    new Object[]{checkedLocalTax.getName()});
        }
    }

    /**
     * Collects the ids of the taxes referenced by the corporation singleton's local tax settings,
     * leaving out null entries. Callers test membership with `contains` on the returned list.
     */
    @NotNull
    private static List<Guid> getConfiguredLocalTaxesIds() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Corporation corporation = em.getSingleton(Corporation.class);
        LocalTaxSettings settings = corporation.getLocalTaxSettings();
        return settings.getAllNotNullLocalTaxes().stream().map(Entity::getId).collect(Collectors.toList());
    }

    /**
     * Only the keys of the included-taxes map are used; its values play no part in the dependency
     * checks.
     */
    @NotNull
    private static Set<Guid> getIncludedLocalTaxIds(@NotNull LocalTax localTax) {
        return localTax.getIncludedLocalTaxes().keySet().stream()
                .map(Entity::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Collecting into a set merges ids that resolve to equal taxes.
     */
    @NotNull
    private static Set<LocalTax> getLocalTaxesByIds(@NotNull Collection<Guid> ids,
                                                    @Nullable Collection<ByValue<LocalTax>> localTaxesToCreateOrUpdate) {
        return ids.stream()
                .map(id -> getLocalTaxById(id, localTaxesToCreateOrUpdate))
                .collect(Collectors.toSet());
    }

    /**
     * Returns the batch version of a tax when the batch holds one, taking the first match if the
     * id appears more than once. Otherwise it falls back to the stored entity.
     */
    @NotNull
    private static LocalTax getLocalTaxById(@NotNull Guid id, @Nullable Collection<ByValue<LocalTax>> localTaxesToCreateOrUpdate) {
        if (localTaxesToCreateOrUpdate != null) {
            for (ByValue<LocalTax> localTaxByValue : localTaxesToCreateOrUpdate) {
                if (localTaxByValue.value().getId().equals(id)) {
                    return localTaxByValue.value();
                }
            }
        }
        return RestoServiceLocator.get(EntityManager.class).getStrict(LocalTax.class, id);
    }

}
