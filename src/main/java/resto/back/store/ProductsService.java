/*
 * Manages the product catalogue on the server. It creates, updates, moves, deletes and restores
 * products, groups, categories, tax categories, scales, tags and related reference entities. Most
 * write methods merge a ByValue copy sent by the client into the entity manager and then fire
 * BackEvents. Product and group changes also keep dishes' modifier bindings and the assembly-chart
 * image revisions in line with the new tree and with which departments can see each group. Read
 * methods build price-list items, top ingredients and expired stock from price-list tables,
 * assembly charts, store balances and incoming invoices. Nutrition values are recomputed from
 * assembly charts, recursing through ingredients or usages, and are then merged into
 * per-department, per-size lists.
 */
package resto.back.store;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.AllMenuChangeDocumentsHelper;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.images.WithSavedImageOnCommitListener;
import resto.back.reports.DateDetalization;
import resto.back.reports.StoreProductPair;
import resto.back.store.balance.StoresProductsBalance;
import resto.back.store.pricelist.IncomingPriceListServiceHelper;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.back.timetable.TimeTableItem;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentFilter;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.chain.menu.dao.PriceListItemDao;
import resto.chain.menu.dao.PriceListTable;
import resto.chain.menu.dto.PriceListDto;
import resto.chain.menu.dto.PriceListItemDto;
import resto.chain.menu.dto.PriceListItemKeyDto;
import resto.config.CookingPlaceType;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.AbstractMemoryEntityManager;
import resto.db.ByValue;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PersistedEntity;
import resto.db.Transactional;
import resto.db.XMLConverter;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyUtil;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.front.ChoiceBinding;
import resto.front.ChoiceBindingRedefinition;
import resto.front.business.OuterEconomicActivityNomenclatureCode;
import resto.front.setup.QuickLabels;
import resto.front.setup.dao.LoadedQuickLabelsDao;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.protocol.RestApiError;
import resto.protocol.RestApiV3ErrorInfo;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.ExceptionTestUtil;
import resto.utils.Pair;
import resto.utils.ProductHelper;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.PeriodScheduleInfo;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfoUtils;

@RemoteService(name = "products")
public class ProductsService {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Digits-only pattern, always used with matches(), so the whole string must be digits. A code
     * like "0042" counts as numeric, while "A42" or "42-1" is ignored by the number and code
     * generators below.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

    @ApiVisibleMethod
    @Op
    public static void saveOrUpdateQuickLabels(
            @Arg("labels") Collection<ByValue<QuickLabels>> labels
    ) {
        // Each incoming label set is handled on its own. Whether it is new is checked before
        // saving, because after saveOrUpdateEntity the entity would always be found and every call
        // would report a change instead of a creation.
        for (ByValue<QuickLabels> quickLabels : labels) {
            boolean created = RestoServiceLocator.get(EntityManager.class).get(QuickLabels.class, quickLabels.value().getId()) == null;
            // Other live entries for the same department and section are retired before the
            // incoming one is saved, so at most one live entry stays per pair.
            deleteDuplicatesIfExist(quickLabels.value());
            QuickLabels labelsNew = EntityUtil.saveOrUpdateEntity(quickLabels);
            // A deleted incoming value is flagged again on the saved entity inside updating/update
            // and fires the deleted event. Otherwise the created or changed event is chosen by the
            // lookup made before the save.
            if (quickLabels.value().isDeleted()) {
                labelsNew.updating();
                labelsNew.setDeleted(true);
                labelsNew.update();
                BackEvents.fireFastMenuDeleted(labelsNew.getSection());
            } else if (created) {
                BackEvents.fireFastMenuCreated(labelsNew.getSection());
            } else {
                BackEvents.fireFastMenuChanged(labelsNew.getSection());
            }
        }
    }

    /**
     * Помечает удалёнными все неудалённые QuickLabels с той же парой Department, Section,
     * кроме входящей.
     */
    private static void deleteDuplicatesIfExist(QuickLabels
                                                        quickLabels) {
        // NB: для удалённой входящей дубликаты не ищем.
        if (quickLabels.isDeleted())
            return;

        final LoadedQuickLabelsDao dao = RestoServiceLocator.get(LoadedQuickLabelsDao.class);

        // Поиск потенциальных дубликатов -- только не помеченные на удаление, за вычетом
        // входящей.
        final List<QuickLabels> quickLabelsList = dao.getQuickLabels(quickLabels.getDepartment(),
                quickLabels.getSection()).stream()
                .filter(ql -> !ql.isDeleted())
                .filter(ql -> !ql.getId().equals(quickLabels.getId()))
                .collect(Collectors.toList());

        // Есть что удалять?
        if (!quickLabelsList.isEmpty()) {

            LOG.warn.format("Deleting existing QuickLabels in favor of incoming. Existing: %s, incoming: %s",
                    Lists.newArrayList(Iterators.transform(quickLabelsList.iterator(), Entity::getId)),
                    quickLabels.getId()
            );

            // Удаляем через updating/update.
            quickLabelsList.stream().forEach((ql)->{
                // The flag change is wrapped in updating/update, the same sequence
                // saveOrUpdateQuickLabels uses when the incoming labels are deleted.
                ql.updating();
                ql.setDeleted(true);

                ql.update();
            });

        }

    }

    @Op
    public static void updateProductsPositions(
            @Arg("list") List<ProductTreeEntity> products
    ) {
        // Positions are 1-based and follow list order: [X, Y, Z] gives X=1, Y=2, Z=3. Only
        // entities whose stored position is null or different are touched, so unchanged entities
        // keep their last modifying user.
        int i = 0;
        for (ProductTreeEntity product : products) {
            i++;
            int newPosition = i;
            if (product.getPosition() == null || product.getPosition() != newPosition) {
                product.setPosition(newPosition);
                product.setUserModified(TerminalSessionImpl.getUserSafe());
            }
        }
    }

    /**
     * Applies a batch in dependency order: categories first, then groups sorted so parents come
     * before children, then products that point to both, then delete/undelete flags, and last the
     * local ids copied back onto the stored originals. Any list may be null and is then skipped.
     */
    @Op
    public static void updateProductsAndGroups(
            @Arg("categoriesToCreateOrUpdate") List<ByValue<ProductCategory>> categoriesToCreateOrUpdate,
            @Arg("categoriesToDelete") List<ProductCategory> categoriesToDelete,
            @Arg("categoriesToUnDelete") List<ProductCategory> categoriesToUnDelete,

            @Arg("productsToCreateOrUpdate") List<ByValue<Product>> productsToCreateOrUpdate,
            @Arg("productsToDelete") List<Product> productsToDelete,
            @Arg("productsToUnDelete") List<Product> productsToUnDelete,

            @Arg("groupsToCreateOrUpdate") List<ByValue<ProductGroup>> groupsToCreateOrUpdate,
            @Arg("groupsToDelete") List<ProductGroup> groupsToDelete,
            @Arg("groupsToUnDelete") List<ProductGroup> groupsToUnDelete
    ) {
        // The import event is fired once, before any entity in the batch is touched.
        BackEvents.fireProductsImportedFromRKeeper();
        // Entities saved in this call, keyed by id. Later steps prefer these to the entity
        // manager, so references point to the instances just merged.
        Map<Guid, ProductCategory> categoryById = Maps.newHashMap();
        Map<Guid, ProductGroup> groupsById = Maps.newHashMap();

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        if (categoriesToCreateOrUpdate != null) {
            for (ByValue<ProductCategory> category : categoriesToCreateOrUpdate) {
                ProductCategory entityProductCategory = EntityUtil.saveOrUpdateEntity(category);
                // An entry for which saveOrUpdateEntity returns null is skipped. Otherwise the
                // deleted flag is copied over from the incoming value and the saved entity is
                // recorded for product lookups.
                if (entityProductCategory != null) {
                    entityProductCategory.setDeleted(category.value().isDeleted());
                    categoryById.put(entityProductCategory.getId(), entityProductCategory);
                }
            }
        }
        if (groupsToCreateOrUpdate != null) {
            // Each group's depth is counted by walking the parent chain of the incoming value: a
            // root gets 0 and a child of a root gets 1. Sorting by depth saves every parent before
            // its children, so getGroupById then finds the fresh parent in groupsById.
            Map<Guid, Integer> parentsCount = Maps.newHashMap();
            for (ByValue<ProductGroup> group : groupsToCreateOrUpdate) {
                int parentCount = 0;
                ProductGroup parent = group.value().getParent();
                while (parent != null) {
                    parentCount++;
                    parent = parent.getParent();
                }
                parentsCount.put(group.value().getId(), parentCount);
            }
            // The caller's list is sorted in place, and copyLocalIds later walks it in this order.
            // Groups of equal depth keep their incoming order, because List.sort is stable.
            groupsToCreateOrUpdate.sort(Comparator.comparingInt(o -> parentsCount.get(o.value().getId())));
            for (ByValue<ProductGroup> group : groupsToCreateOrUpdate) {
                if (group.value().getParent() != null) {
                    ProductGroup productGroup = getGroupById(group.value().getParent().getId(), groupsById, em);
                    if (productGroup != null) {
                        group.value().setParent(productGroup);
                    }
                }
                // The current tax category is passed back through its setter before the save, so
                // the setter's own handling runs on the incoming value.
                group.value().setTaxCategory(group.value().getTaxCategory());
                ProductGroup entityGroup = EntityUtil.saveOrUpdateEntity(group);
                // The visibility filter comes from the incoming value, and updateVisibilityFilter
                // keeps it only for root groups. The call runs before the null check on
                // entityGroup.
                updateVisibilityFilter(entityGroup, group.value().getVisibilityFilter());
                if (entityGroup != null) {
                    entityGroup.setDeleted(group.value().isDeleted());
                    groupsById.put(entityGroup.getId(), entityGroup);
                }
            }
        }

        // Found lazily at most once per call and reused for every product that has no accounting
        // category.
        AccountingCategory systemAccountingCategory = null;

        List<AccountingCategory> accountingCategoryList = em.getAllNotDeletedCopy(AccountingCategory.class);
        if (productsToCreateOrUpdate != null) {

            for (ByValue<Product> product : productsToCreateOrUpdate) {

                if (product.value().getParent() != null) {
                    ProductGroup productGroup = getGroupById(product.value().getParent().getId(), groupsById, em);
                    if (productGroup != null) {
                        product.value().setParent(productGroup);
                    }
                }
                // Each group modifier's binding is pointed at the group looked up by the modifier's
                // own id. If that group is not found in the batch or the entity manager, or the
                // modifier is a product, the binding keeps its modifier.
                if (product.value().getAllModifiers() != null) {
                    for (ChoiceBinding cb : product.value().getAllModifiers()) {
                        ProductGroup origEntity = cb.isGroupModifier() ? getGroupById(cb.getModifier().getId(), groupsById, em) : null;
                        if (origEntity != null) {
                            cb.setModifier(origEntity);
                        }
                    }
                }

                // The category is taken from this batch first and otherwise from the entity
                // manager. That fallback yields null when the id is unknown there.
                if (product.value().getCategory() != null) {
                    Guid categoryId = product.value().getCategory().getId();
                    ProductCategory category = categoryById.get(categoryId);
                    product.value().setCategory(category != null ? category : em.get(ProductCategory.class, categoryId));
                }
                product.value().setTaxCategory(product.value().getTaxCategory());
                // Containers and missing factors are filled in from the stored original before the
                // save, so data absent from the incoming copy is kept.
                restoreContainers(product);
                ProductHelper.restoreMissingFactors(product.value(), EntityUtil.getOriginalEntity(product));
                Product entityProduct = EntityUtil.saveOrUpdateEntity(product);
                if (entityProduct != null) {
                    entityProduct.setDeleted(product.value().isDeleted());
                    if (entityProduct.getAccountingCategory() == null) {
                        // The scan stops at the first system category. If none is marked system,
                        // the loop leaves the last listed category in place. Example: [A,
                        // B(system), C] gives B, [A, C] gives C, and only an empty list leaves
                        // products without a default.
                        if (systemAccountingCategory == null) {
                            for (AccountingCategory ac : accountingCategoryList) {
                                systemAccountingCategory = ac;
                                if (systemAccountingCategory.isSystem()) {
                                    break;
                                }
                            }
                        }
                        if (systemAccountingCategory != null) {
                            entityProduct.setAccountingCategory(systemAccountingCategory);
                        }
                    }
                }
            }
        }
        // Flags are applied after all saves. A product that is both updated with deleted=false and
        // listed for deletion therefore ends deleted.
        markAllDeleted(productsToDelete, productsToUnDelete);
        markAllDeleted(groupsToDelete, groupsToUnDelete);
        markAllDeleted(categoriesToDelete, categoriesToUnDelete);
        // Local ids are copied only after every entity in the batch is saved, from the same lists,
        // including the group list sorted above.
        copyLocalIds(categoriesToCreateOrUpdate);
        copyLocalIds(groupsToCreateOrUpdate);
        copyLocalIds(productsToCreateOrUpdate);
    }

    /**
     * Возвращает группу по id, для этого:
     * 1) Поиск в увиденных
     * 2) Поиск в базе, если не найдено в увиденных
     *
     * @param groupId id группы
     * @param groupsById увиденные группы
     * @param em менеджер сущностей
     * @return группа или null, если нет
     */
    @Nullable
    private static ProductGroup getGroupById(@NotNull Guid groupId,
                                             @NotNull Map<Guid, ProductGroup> groupsById,
                                             @NotNull EntityManager em) {

        // Попробуем сперва в увиденных
        ProductGroup productGroup = groupsById.get(groupId);
        if (productGroup != null) {
            return productGroup;
        }

        // Иначе -- в базе
        return em.get(ProductGroup.class, groupId);
    }

    /**
     * Распространяет локальный идентификатор на оригинальную сущность, для каждой пары
     * во входной коллекции (новая, исходная).
     *
     * @param sourceValues значения
     */
    private static void copyLocalIds(Collection<? extends ByValue<? extends PersistedEntity>> sourceValues) {
        if (sourceValues != null) {
            for (ByValue<? extends PersistedEntity> value : sourceValues) {
                copyLocalId(value);
            }
        }
    }

    /**
     * Распространяет локальный идентификатор на оригинальную сущность, для заданной
     * пары (новая, исходная).
     *
     * @param value значение
     */
    private static void copyLocalId(ByValue<? extends PersistedEntity> value) {
        // The local id travels from the incoming value to the stored original returned by
        // getOriginalEntity.
        EntityUtil.getOriginalEntity(value).setLocalId(value.value().getLocalId());
    }


    /**
     * Merges container lists by id. Stored containers come first, then incoming ones, which
     * replace stored ones with the same id but keep their first position. Example: stored [A, B]
     * and incoming [B', C] give [A, B', C], so a container present only in storage stays. With no
     * stored original, the incoming list is used as it is.
     */
    private static void restoreContainers(ByValue<Product> value) {
        Product newProduct = value.value();
        Product origProduct = EntityUtil.getOriginalEntity(value);
        if (origProduct != null) {
            LinkedHashMap<Guid, Container> containers = new LinkedHashMap<>();
            origProduct.getContainers().forEach(c -> containers.put(c.getId(), c));
            newProduct.getContainers().forEach(c -> containers.put(c.getId(), c));
            newProduct.setContainers(new ArrayList<>(containers.values()));
        }
    }

    /**
     * Removes the modifier from the child modifier lists of every dish whose bindings reference it
     * anywhere in the binding tree.
     */
    private static void removeChildModifierFromAllProducts(@NotNull ProductTreeEntity modifier) {
        List<Product> productsWithChildModifier = getProductsWithChildModifier(modifier);
        productsWithChildModifier.forEach(product -> product.removeChildModifier(modifier));
    }

    @NotNull
    private static List<Product> getProductsWithChildModifier(@NotNull ProductTreeEntity modifier) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Every product in the entity manager is scanned and only dishes are kept, so each call
        // costs one pass over all products.
        return entityManager.getAll(Product.class).stream()
                .filter(product -> product.getType() == ProductType.DISH)
                .filter(product -> getAllModifierIds(product).contains(modifier.getId()))
                .collect(Collectors.toList());
    }

    @NotNull
    private static Set<Guid> getAllModifierIds(@NotNull ProductTreeEntity entity) {
        // Collects ids depth-first through getModifiers and their child bindings. A dish binding
        // group G with child modifier M yields {G, M}.
        Set<Guid> allModifierIds = new HashSet<>();
        collectAllModifierIds(entity.getModifiers(), allModifierIds);
        return allModifierIds;
    }

    private static void collectAllModifierIds(@Nullable List<ChoiceBinding> choiceBindings, @NotNull Set<Guid> ids) {
        if (choiceBindings != null) {
            for (ChoiceBinding choiceBinding : choiceBindings) {
                // The binding's own modifier id is added before its children are visited. A null
                // child list ends that branch.
                ids.add(choiceBinding.getModifier().getId());

                collectAllModifierIds(choiceBinding.getChildModifiers(), ids);
            }
        }
    }

    /**
     * Adds the modifier as a child of every dish that binds the group parentGuid at top level.
     */
    private static void addChildModifierToGroupModifiers(@NotNull ProductTreeEntity modifier, @NotNull Guid parentGuid) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        List<Product> productsWithGroupModifier = getProductsWithGroupModifier(entityManager, parentGuid);
        productsWithGroupModifier.forEach(product -> product.addChildModifier(modifier, parentGuid));
    }

    @NotNull
    private static List<Product> getProductsWithGroupModifier(@NotNull EntityManager entityManager, @NotNull Guid modifierParentId) {
        // Only top-level bindings are compared here. getAllModifierIds, by contrast, also follows
        // child bindings.
        return entityManager.getAll(Product.class).stream()
                .filter(product -> product.getType() == ProductType.DISH)
                .filter(product -> product.getModifiers().stream()
                        .map(binding -> binding.getModifier().getId())
                        .anyMatch(id -> id.equals(modifierParentId)))
                .collect(Collectors.toList());
    }


    /**
     * Each id is reloaded strictly from the entity manager, so an unknown id throws instead of
     * being skipped. The undelete list runs second, so an id in both lists ends not deleted.
     */
    private static void markAllDeleted(@Nullable List<? extends PersistedEntity> entitiesToDelete,
                                       @Nullable List<? extends PersistedEntity> entitiesToUnDelete) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (entitiesToDelete != null) {
            for (PersistedEntity entity : entitiesToDelete) {
                em.getStrict(PersistedEntity.class, entity.getId()).setDeleted(true);
            }
        }
        if (entitiesToUnDelete != null) {
            for (PersistedEntity entity : entitiesToUnDelete) {
                em.getStrict(PersistedEntity.class, entity.getId()).setDeleted(false);
            }
        }
    }

    @Op
    public static void updateSupplierInfos(
            @Arg("supplierInfoList") List<ByValue<SupplierInfo>> supplierInfoList
    ) {

        // Each supplier info is merged on its own, and no events are fired.
        for (ByValue<SupplierInfo> supplierInfo : supplierInfoList) {
            EntityUtil.saveOrUpdateEntity(supplierInfo);
        }

    }

    @Op
    public static void updateSupplierProduct(
            @Arg("supplierProduct") ByValue<Product> supplierProduct
    ) {
        EntityUtil.saveOrUpdateEntity(supplierProduct);
    }

    @Op
    public static void updateTaxCategoryList(
            @Arg("taxCategoriesToCreateOrUpdate") @Nullable Collection<ByValue<TaxCategory>> taxCategoriesToCreateOrUpdate,
            @Arg("taxCategoriesToDelete") @Nullable Collection<TaxCategory> taxCategoriesToDelete,
            @Arg("taxCategoriesToUnDelete") @Nullable Collection<TaxCategory> taxCategoriesToUnDelete) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // A tax category counts as new when no stored entity has its id. An update also bumps the
        // revision of products that use the stored category.
        if (taxCategoriesToCreateOrUpdate != null) {
            for (ByValue<TaxCategory> taxCategory : taxCategoriesToCreateOrUpdate) {
                TaxCategory existingTaxCategory = em.get(TaxCategory.class, taxCategory.value().getId());
                if (null == existingTaxCategory) {
                    EntityUtil.saveEntity(taxCategory);
                    BackEvents.fireTaxCategoryCreated(taxCategory.value());
                } else {
                    EntityUtil.updateEntity(taxCategory);
                    BackEvents.fireTaxCategoryUpdated(taxCategory.value());
                    ProductHelper.bumpProductsRevision(existingTaxCategory);
                }
            }
        }
        if (taxCategoriesToDelete != null) {
            for (TaxCategory entity : taxCategoriesToDelete) {
                // Deletion is refused for the cafe's prepay tax category before any flag is
                // changed. Categories earlier in the list are already flagged by then.
                checkUsage(entity);
                TaxCategory existingTaxCategory = em.getStrict(TaxCategory.class, entity.getId());
                existingTaxCategory.setDeleted(true);
                BackEvents.fireTaxCategoryDeleted(existingTaxCategory);
            }
        }
        if (taxCategoriesToUnDelete != null) {
            for (TaxCategory entity : taxCategoriesToUnDelete) {
                // Undeleted categories are also looked up strictly, so an unknown id throws.
                TaxCategory existingTaxCategory = em.getStrict(TaxCategory.class, entity.getId());
                existingTaxCategory.setDeleted(false);
                BackEvents.fireTaxCategoryDeleted(existingTaxCategory);
            }
        }
    }

    private static void checkUsage(TaxCategory entity) {
        // Throws a displayable error when the category is the one configured for prepayment in the
        // cafe setup. A setup without a prepay category allows any deletion.
        CafeSetup cafe = CafeSetup.getCafe();
        TaxCategory prepayNds = cafe.getPrepayTaxCategory();
        if (prepayNds != null){
            if (prepayNds.getId().equals(entity.getId())) {
                throw DisplayableException.error(RestoServerErrors.TaxCategoryIsUsedForCafeSetupPrepayNds, entity.getName());
            }
        }
    }

    @Op
    public static void updateProductCategoryList(
            @Arg("listCreate") List<String> names,
            @Arg("listUpdate") List<ByValue<ProductCategory>> listUpdate,
            @Arg("listDelete") List<ProductCategory> listDelete
    ) {

        // Updates clear the deleted flag as part of the save, then deletions are marked, then
        // names are created. A category in both the update and delete lists ends deleted.
        for (ByValue<ProductCategory> pc : listUpdate) {
            EntityUtil.updateEntity(pc).setDeleted(false);
        }

        for (ProductCategory pc : listDelete) {
            pc.markDeleted();
        }

        // Each name goes through createProductCategory, so the creation permission is checked once
        // per name, and an empty list skips the check.
        for (String name : names) {
            createProductCategory(name);
        }
    }

    @Op
    public static ProductCategory createProductCategory(
            @Arg("name") String name
    ) {
        // Permission is checked before the entity is built. A new random Guid is assigned each
        // time, so repeated names create separate categories.
        PermissionHelper.checkPermission(Permission.CAN_CREATE_PRODUCT_CATEGORY);
        ProductCategory pc = new ProductCategory(Guid.next(), name);
        pc.save();
        return pc;
    }

    @Op
    public static Product createProduct(
            @Arg("product") ByValue<Product> product,
            @Arg("overrideFastCode") boolean overrideFastCode,
            @Arg("overrideCode") boolean overrideCode
    ) {

        // The original is read before saving, so the price-list check compares against the state
        // before this call.
        final Product originalProduct = EntityUtil.getOriginalEntity(product);
        IncomingPriceListServiceHelper.checkPriceListsOnProductUpdate(product.value(), originalProduct);

        Product p = EntityUtil.saveEntity(product);
        // Codes are generated only when asked for, after the save, and then the creating and
        // modifying user are set on the saved entity.
        setProductTreeEntityCodes(p, overrideCode, overrideFastCode);
        p.setUserCreated(TerminalSessionImpl.getUserSafe());
        p.setUserModified(TerminalSessionImpl.getUserSafe());

        // update() runs after the codes and users are set on the saved entity.
        p.update();

        BackEvents.fireProductCreated(p);

        // A modifier placed inside a group is added as a child modifier of every dish that binds
        // that group at top level.
        if (p.getType() == ProductType.MODIFIER && p.getParent() != null) {
            addChildModifierToGroupModifiers(p, p.getParent().getId());
        }

        return p;
    }

    @IgnoreUsageCheck("RMS-47646 API v3: пример использования нового апи валидации")
    @Op
    public static Product createProductApiV3(
            @Arg("product") ByValue<Product> productByValue,
            @Arg("overrideFastCode") boolean overrideFastCode,
            @Arg("overrideCode") boolean overrideCode
    ) {

        // Errors and warnings are collected here under the "/product" path. Nothing is saved
        // unless the collection ends with no errors.
        RestApiV3ErrorInfo factory = RestApiV3ErrorInfo.instance("/product");
        Product product = productByValue.value();

        // Each check records an error and carries on, so one response can list several problems.
        if (product.getId() == null) {
            factory.error("id", s -> RestApiError.back(s).format("empty id"));
        }

        ProductGroup productGroup = product.getParent();
        if (productGroup != null && productGroup.isDeleted()) {
            factory.error("productGroup", s -> RestApiError.back(s).format("productGroup is deleted: %s", productGroup));
        }

        validateModifiers(product, factory);

        TaxCategory taxCategory = product.getTaxCategory();
        if (taxCategory != null && taxCategory.isDeleted())
            factory.error("taxCategory", s -> RestApiError.back(s).format("taxCategory is deleted: %s", taxCategory));

        // test warning
        factory.warn(null, s -> RestApiError.backWarn(s).format("test warning"));

        ProductCategory category = product.getCategory();
        if (category != null && category.isDeleted()) {
            factory.error("productCategory", s -> RestApiError.back(s).format("productCategory is deleted: %s", category));
        }

        // With errors, only the warnings are attached to the request info and null is returned.
        // Without errors, the request info must exist, and createProduct does the actual save.
        if (!factory.getErrors().isEmpty()) {
            RequestInfo info = RestoServiceLocator.get(ActivityManager.class).getRequestInfoById();
            info.addAllWarnings(factory.getWarnings());
            return null;
        } else {
            RequestInfo info = RestoServiceLocator.get(ActivityManager.class).getRequestInfoById();
            Objects.requireNonNull(info, "RequestInfo for Rest API v3 call not set");
            Product result = createProduct(productByValue, overrideFastCode, overrideCode);
            // test warning
            info.addWarning(RestApiError.backWarn(factory.getxPath()).format("test warning"));
            return result;
        }
    }

    private static void validateModifiers(Product product, @NotNull RestApiV3ErrorInfo factory) {
        List<ChoiceBinding> modifiers = product.getModifiers();
        // A null modifier list means there is nothing to check.
        if (modifiers == null) {
            return;
        }
        // у продукта типа MODIFIER не может быть своих модификаторов
        if (!modifiers.isEmpty() && product.getType() == ProductType.MODIFIER) {
            // A MODIFIER product with any bindings gets one error, and its bindings are not
            // checked one by one.
            factory.error("modifiers", p -> RestApiError.back(p).format("product with type MODIFIER could not contains modifiers"));
            return;
        }

        // Each binding gets its own "modifiers[i]" sub-path so errors point to the element that
        // caused them. The index moves on even for entries with no error.
        int i = 0;
        for (ChoiceBinding modifier : modifiers) {
            RestApiV3ErrorInfo f = factory.array("modifiers", i++);
            ProductTreeEntity productTreeEntity = modifier.getModifier();
            if (productTreeEntity instanceof Product) {
                validateModifierAsProduct(modifier, null, f);
            } else if (productTreeEntity instanceof ProductGroup) {
                validateModifierAsProductGroup(modifier, f);
            } else {
                // Any other tree entity type stops validation with an exception instead of a
                // collected error.
                throw RestoException.format("Nomenclature type %s not supported, expected: Product, ProductGroup.",
                        productTreeEntity.getClass().getSimpleName());
            }
        }
    }

    private static void validateModifierAsProductGroup(@NotNull ChoiceBinding parent, @NotNull RestApiV3ErrorInfo info) {
        // The first two checks return at once: a deleted group or min above max stops the rest.
        // The later checks all run. Example: optional with min 0, max 2, default 3 and free 5
        // reports both defaultAmount and freeOfChargeAmount.
        ProductGroup productGroup = (ProductGroup) parent.getModifier();
        if (productGroup.isDeleted()) {
            info.error("modifier/deleted", s -> RestApiError.back(s).format("productGroup is deleted: %s", productGroup));
            return;
        }
        if (parent.getMinimumAmount() > parent.getMaximumAmount()) {
            info.error("minimumAmount", s -> RestApiError.back(s).format("minimumAmount is greater than maximumAmount: min:%d, max:%d",
                    parent.getMinimumAmount(), parent.getMaximumAmount())
            );
            return;
        }
        // The default must lie in [min, max] inclusive: min 1, max 3 accepts defaults 1 to 3 and
        // rejects 0 or 4.
        if (!Range.closed(parent.getMinimumAmount(), parent.getMaximumAmount()).contains(parent.getDefaultAmount())) {
            info.error("defaultAmount", s -> RestApiError.back(s).format("defaultAmount:%s out of range: min:%d, max:%d",
                    parent.getDefaultAmount(), parent.getMinimumAmount(), parent.getMaximumAmount())
            );
        }

        if (parent.getFreeOfChargeAmount() > parent.getMaximumAmount()) {
            info.error("freeOfChargeAmount", s -> RestApiError.back(s).format("freeOfChargeAmount:%d greater than maximumAmount:%d",
                    parent.getFreeOfChargeAmount(), parent.getMaximumAmount())
            );
        }

        // Required bindings need min of at least 1, and optional ones exactly 0. Required with min
        // 0, or optional with min 1, is reported.
        if ((parent.isRequired() && (parent.getMinimumAmount() < 1))
                || (!parent.isRequired() && (parent.getMinimumAmount() != 0))) {
            info.error("minimumAmount", s -> RestApiError.back(s).format(
                    "for required modifiers minimumAmount should >= 1, for not required minimumAmount = 0" +
                            ":required:%s, minimumAmount:%d ",
                    parent.isRequired(), parent.getMinimumAmount()
            ));
        }

        if (parent.getChildModifiers() == null) {
            return;
        }

        // Child bindings are checked as products that must belong to this group, each under its
        // own "modifiers[i]" sub-path of this binding.
        int i = 0;
        for (ChoiceBinding child : parent.getChildModifiers()) {
            validateModifierAsProduct(child, parent, info.array("modifiers", i++));
        }
    }

    private static void validateModifierAsProduct(@NotNull ChoiceBinding modifier, @Nullable ChoiceBinding parent,
                                                  @NotNull RestApiV3ErrorInfo factory) {
        // Membership is checked first, and a modifier outside its group ends the checks for this
        // binding. With a null parent the check always passes.
        if (!isBelongToGroup(parent, modifier)) {
            factory.error(null, s -> RestApiError.back(s).format(
                    "modifier[%s, %s] is not belong to modifiers group[%s, %s]",
                    modifier.getModifier().getId(), modifier.getModifier().getName(),
                    parent.getModifier().getId(), parent.getModifier().getName()));
            return;
        }

        Product product = (Product) modifier.getModifier();
        if (product.isDeleted()) {
            factory.error("modifier/deleted", s -> RestApiError.back(s).format("product is deleted: %s", product));
        }
        if (product.getType() != ProductType.MODIFIER) {
            factory.error("modifier/type", s -> RestApiError.back(s).format(
                    "product passed as modifier not a modifier: %s", product));
        }

        // Nested children are rejected. An empty list is replaced by null on the incoming binding,
        // so this validation changes the value that will be saved.
        if (modifier.getChildModifiers() != null && !modifier.getChildModifiers().isEmpty()) {
            factory.error("modifier/chilModifiers", s -> RestApiError.back(s).format(
                    "childModifiers not allowed in other modifiers"));
        } else {
            // in other cases childModifiers not need
            modifier.setChildModifiers(null);
        }

        // Last, the binding's own parameters are checked against the parent binding, which may be
        // null for top-level bindings.
        modifier.validateParams(factory, parent);
    }

    private static boolean isBelongToGroup(@Nullable ChoiceBinding parent, @NotNull ChoiceBinding modifier) {
        if (parent == null) {
            return true;
        }
        ProductGroup productGroup = (ProductGroup) parent.getModifier();
        // The group's child products are filtered to type MODIFIER, so a dish placed in the group
        // never counts as belonging to it.
        Set<ProductTreeEntity> childModifiers = productGroup.getChildProducts().stream()
                .filter(p -> p.getType() == ProductType.MODIFIER).collect(Collectors.toSet());
        return childModifiers.contains(modifier.getModifier());
    }

    public static void setProductTreeEntityCodes(
            @NotNull ProductTreeEntity productTreeEntity,
            boolean overrideNomenclatureCode,
            boolean overrideFastCode
    ) {
        // Nomenclature number and fast code are generated independently, each only when its flag
        // is set.
        if (overrideNomenclatureCode) {
            createNextProductNum(productTreeEntity);
        }
        if (overrideFastCode) {
            createNextProductCode(productTreeEntity);
        }
    }

    public static void createNextProductNum(@NotNull ProductTreeEntity productTreeEntity) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final Collection<ProductTreeEntity> oldProductTreeEntities = entityManager.getAllNotDeletedCopy(ProductTreeEntity.class);

        // The next number is one above the largest all-digit num among not-deleted entities of the
        // same kind (product or group) with the same outer flag. If there is none, it starts at 1.
        // BigInteger keeps long digit strings from overflowing.
        final BigInteger nextNomenclatureCode = oldProductTreeEntities.stream()
                .filter(entity -> isOuter(productTreeEntity) == isOuter(entity)
                        && productTreeEntity.isProduct() == entity.isProduct())
                .filter(entity -> entity.getNum() != null && NUMBER_PATTERN.matcher(entity.getNum()).matches())
                .map(entity -> new BigInteger(Objects.requireNonNull(entity.getNum())))
                .max(BigInteger::compareTo).orElse(BigInteger.ZERO).add(BigInteger.ONE);

        // Products are padded to five digits and groups to four. Example: product nums "00012",
        // "00007" and "X1" give "00013", and no numeric group nums give "0001". A longer number is
        // printed in full.
        productTreeEntity.setNum(String.format(productTreeEntity.isProduct() ? "%05d" : "%04d", nextNomenclatureCode));
    }

    public static void createNextProductCode(@NotNull ProductTreeEntity productTreeEntity) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final Collection<ProductTreeEntity> oldProductTreeEntities = entityManager.getAllNotDeletedCopy(ProductTreeEntity.class);
        // Fast codes are compared across products and groups alike, split only by the outer flag.
        // With no numeric codes the start is -1 + 1 = 0. Example: codes "7" and "12" give "13",
        // with no padding.
        final BigInteger nextFastCode = oldProductTreeEntities.stream()
                .filter(entity -> isOuter(productTreeEntity) == isOuter(entity))
                .filter(entity -> NUMBER_PATTERN.matcher(entity.getCode()).matches())
                .map(entity -> new BigInteger(entity.getCode()))
                .max(BigInteger::compareTo).orElse(BigInteger.ZERO.subtract(BigInteger.ONE)).add(BigInteger.ONE);

        productTreeEntity.setCode(String.format("%d", nextFastCode));
    }

    private static boolean isOuter(@NotNull ProductTreeEntity productTreeEntity) {
        // Groups are never outer, because only a Product can report the flag.
        return productTreeEntity.isProduct() && ((Product) productTreeEntity).isOuter();
    }

    @Op
    public static Product updateProduct(
            @Arg("product") ByValue<Product> product,
            @Arg("overrideFastCode") boolean overrideFastCode,
            @Arg("overrideCode") boolean overrideCode
    ) {
        Product productToUpdate = product.value();
        // The tax category is passed back through its setter before anything else reads the
        // incoming value.
        productToUpdate.setTaxCategory(productToUpdate.getTaxCategory());
        // Containers are merged into the incoming copy first, so the validation and save below see
        // stored containers that the client left out.
        restoreContainers(product);
        final Product originalProduct = EntityUtil.getOriginalEntity(product);

        // A product without a stored original cannot be updated, and the call fails before any
        // change.
        if (originalProduct == null) {
            throw RestoException.format(
                    "Cannot update product: not found by id: %s",
                    product
            );
        }

        // Parents are compared by id, and two null parents count as equal. On a change of parent,
        // images of the product's assembly charts are queued for a revision bump when the new
        // place shows the product to departments that could not see it before.
        if (!Objects.equals(originalProduct.getParent() != null ? originalProduct.getParent().getId() : null,
                productToUpdate.getParent() != null ? productToUpdate.getParent().getId() : null)) {
            if (originalProduct.getParent() != null && isNeedToBumpAssemblerChartsImagesRevision(originalProduct.getParent(),
                    productToUpdate.getParent())) {
                collectImagesToBumpRevision(originalProduct);
            }
        }

        // When test exceptions are allowed in the properties, the product name is passed to the
        // test hook, which may throw.
        if (RestoServiceLocator.get(RestoProperties.class).isAllowTestExceptions()) {
            ExceptionTestUtil.assertNewTestException(product.value().getName());
        }

        // обновим привязки модификатора к групповым модификаторам блюд
        if (originalProduct.getParent() != null
                && originalProduct.getType() == ProductType.MODIFIER
                && (productToUpdate.getType() != ProductType.MODIFIER
                    || productToUpdate.getParent() == null
                    || !originalProduct.getParent().getId().equals(productToUpdate.getParent().getId()))) {
            // Fires when the product was a modifier in a group and now is not a modifier, has no
            // parent, or sits in another group. It is then removed from every dish's child
            // modifiers.
            removeChildModifierFromAllProducts(productToUpdate);
        }

        if (productToUpdate.getParent() != null
                && productToUpdate.getType() == ProductType.MODIFIER
                && (originalProduct.getType() != ProductType.MODIFIER
                    || originalProduct.getParent() == null
                    || !originalProduct.getParent().getId().equals(productToUpdate.getParent().getId()))) {
            // The mirror condition: it now is a modifier in a group and was not one in this group
            // before. Moving a modifier between groups triggers both steps, removal first.
            addChildModifierToGroupModifiers(originalProduct, productToUpdate.getParent().getId());
        }

        IncomingPriceListServiceHelper.checkPriceListsOnProductUpdate(productToUpdate, originalProduct);

        // Container numbers are checked on the incoming value, and any error aborts with an
        // exception before the entity is updated.
        validateContainerNums(productToUpdate);

        ProductHelper.restoreMissingFactors(product.value(), originalProduct);
        // The old default price is captured before updateEntity, so the comparison below uses the
        // value held before this call.
        BigDecimal defaultSalePriceOld = originalProduct.getDefaultSalePrice();

        Product p = EntityUtil.updateEntity(product);
        setProductTreeEntityCodes(p, overrideCode, overrideFastCode);
        p.setUserModified(TerminalSessionImpl.getUserSafe());
        BackEvents.fireProductUpdated(p);

        // compareTo is used instead of equals, so 10.0 and 10.00 count as the same price and fire
        // no event.
        if (p.getDefaultSalePrice().compareTo(defaultSalePriceOld) != 0) {
            BackEvents.fireDefaultSalePriceChanged(p, defaultSalePriceOld);
        }

        return p;
    }

    @Op
    public static void updateProducts(
            @Arg("products") @Nullable List<ByValue<Product>> products
    ) {
        if (products != null) {
            for (ByValue<Product> product : products) {
                // Each product goes through updateProduct with code generation off. An exception
                // on one product stops the rest of the list.
                updateProduct(product, false, false);
            }
        }
    }

    @Op
    public static void updateProductsCookingPlaceType(
            @Arg("productSet") Set<Product> productSet,
            @Arg("type") CookingPlaceType type
    ) {
        // A null or empty set returns without changes. Otherwise every product gets the cooking
        // place type and the current user.
        if (productSet == null || productSet.isEmpty())
            return;

        for (Product p : productSet) {
            p.setPlaceType(type);
            p.setUserModified(TerminalSessionImpl.getUserSafe());
        }
    }

    @Op
    public static void moveProductsAndGroups(
            @Arg("products") List<Product> products,
            @Arg("groups") List<ProductGroup> groups,
            @Arg("group") ProductGroup group
    ) {
        if (products != null) {
            for (Product product : products) {
                // The image check compares the product's current parent with the target before the
                // parent is replaced.
                if (product.getParent() != null
                        && isNeedToBumpAssemblerChartsImagesRevision(product.getParent(), group)) {
                    collectImagesToBumpRevision(product);
                }

                //при перемещении модификатор удаляется из дочерних модификаторов блюд
                // и добавляется к групповым модификаторам новой группы
                if (product.getType() == ProductType.MODIFIER) {
                    // Only a modifier that had a parent is stripped from dishes. A move to the
                    // root (null group) adds it nowhere.
                    if (product.getParent() != null) {
                        removeChildModifierFromAllProducts(product);
                    }

                    if (group != null) {
                        addChildModifierToGroupModifiers(product, group.getId());
                    }
                }

                // The update event fires while the product still has its old parent, and the
                // parent changes right after.
                BackEvents.fireProductUpdated(product);
                product.setParent(group);
                product.setUserModified(TerminalSessionImpl.getUserSafe());
            }
        }
        if (groups != null) {
            for (ProductGroup g : groups) {
                BackEvents.fireProductGroupUpdated(g);
                // Groups follow the same order: event, image check against the target, reparent,
                // then the visibility filter is worked out again. A group moved under another
                // loses its filter, because only roots keep one.
                if (isNeedToBumpAssemblerChartsImagesRevision(g, group)) {
                    collectImagesToBumpRevision(g);
                }
                g.setParent(group);
                g.setUserModified(TerminalSessionImpl.getUserSafe());
                updateVisibilityFilter(g, g.getVisibilityFilter());
            }
        }
    }

    @Op
    public static ProductGroup createProductGroup(
            @Arg("productGroup") ByValue<ProductGroup> productGroup
    ) {

        // The creation event fires on the incoming value before it is saved.
        BackEvents.fireProductGroupCreated(productGroup.value());

        ProductGroup entity = EntityUtil.saveEntity(productGroup);
        // The saved parent is passed back through the setter before users and the visibility
        // filter are set.
        entity.setParent(entity.getParent());
        entity.setUserCreated(TerminalSessionImpl.getUserSafe());
        entity.setUserModified(TerminalSessionImpl.getUserSafe());

        updateVisibilityFilter(entity, productGroup.value().getVisibilityFilter());
        return entity;
    }

    /**
     * Установка фильтра департаментов для группы/папки в номенклатуре
     */
    public static void updateVisibilityFilter(ProductGroup group, @Nullable DepartmentFilter newVisibilityFilter) {

        // The change is wrapped in updating/update. The filter is kept only on a root group and
        // when not null. In a chain edition, a filter that admits every not-deleted department is
        // dropped as meaning the same as none. Example: departments A and B with a filter
        // admitting both gives null in a chain, and a filter admitting only A is kept.
        group.updating();

        final List<Department> allNotDeletedCopy = RestoServiceLocator.get(EntityManager.class)
                .getAllNotDeletedCopy(Department.class);
        //Устанавливаем фильтр только для корневых папок
        if (group.getParent() == null &&
                newVisibilityFilter != null && (!EditionManager.INSTANCE.current().isChain()
                || !Iterables.all(allNotDeletedCopy, newVisibilityFilter))) {
            group.setVisibilityFilter(newVisibilityFilter);
        } else {
            group.setVisibilityFilter(null);
        }

        group.update();
    }

    @Op
    public static ProductGroup updateProductGroup(
            @Arg("productGroup") ByValue<ProductGroup> productGroup
    ) {

        final ProductGroup productParam = productGroup.value();
        final ProductGroup originalEntity = EntityUtil.getOriginalEntity(productGroup);

        // A root that stays a root compares its old and new visibility filters. Otherwise, when
        // the parent id changes, the group's current visibility is compared with that of the new
        // parent's root. A non-root group keeping its parent skips the check.
        if(originalEntity.getParent() == null && productParam.getParent() == null) {
            if(isNeedToBumpAssemblerChartsImagesRevision(originalEntity.getVisibilityFilter(), productParam.getVisibilityFilter())) {
                collectImagesToBumpRevision(originalEntity);
            }
        } else if (!Objects.equals(productParam.getParent() != null ? productParam.getParent().getId() : null,
                originalEntity.getParent() != null ? originalEntity.getParent().getId() : null)) {
            if(isNeedToBumpAssemblerChartsImagesRevision(originalEntity, productParam.getParent())) {
                collectImagesToBumpRevision(originalEntity);
            }
        }

        // The update event fires on the incoming value before updateEntity runs.
        BackEvents.fireProductGroupUpdated(productParam);

        ProductGroup group = EntityUtil.updateEntity(productGroup);
        group.setParent(group.getParent());
        group.setUserModified(TerminalSessionImpl.getUserSafe());
        updateVisibilityFilter(group, productParam.getVisibilityFilter());
        return group;
    }

    private static boolean isNeedToBumpAssemblerChartsImagesRevision(@NotNull ProductGroup groupToMove,
                                                                     @Nullable ProductGroup targetGroup) {
        // Both sides use the visibility filter of their root ancestor. With a null target, the
        // result is true when the old root shows fewer than all not-deleted departments. Example:
        // old visible {A} and target visible {A, B} gives B as new, so true. A target visible for
        // {A} gives false.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final List<Department> notDeletedDepartments = em.getAllNotDeletedCopy(Department.class);

        final Set<DepartmentEntity> oldVisibleDepartments = getVisibleDepartments(groupToMove, notDeletedDepartments);
        if(targetGroup == null) {
            return oldVisibleDepartments.size() < notDeletedDepartments.size();
        }

        final Set<DepartmentEntity> newVisibleDepartments = getVisibleDepartments(targetGroup, notDeletedDepartments);
        newVisibleDepartments.removeAll(oldVisibleDepartments);
        return !newVisibleDepartments.isEmpty();
    }

    private static boolean isNeedToBumpAssemblerChartsImagesRevision(@Nullable DepartmentFilter oldFilter,
                                                                     @Nullable DepartmentFilter newFilter) {
        // An old null filter means the group is already visible everywhere, so nothing can become
        // newly visible. With a new filter, the result is true when it adds departments. With
        // none, it is true when the old filter hid at least one department.
        if(oldFilter == null) {
            return false;
        }

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final List<Department> notDeletedDepartments = em.getAllNotDeletedCopy(Department.class);

        final Set<DepartmentEntity> oldVisibleDepartments = getVisibleDepartments(oldFilter, notDeletedDepartments);
        if(newFilter != null) {
            final Set<DepartmentEntity> newVisibleDepartments = getVisibleDepartments(newFilter, notDeletedDepartments);
            newVisibleDepartments.removeAll(oldVisibleDepartments);
            return !newVisibleDepartments.isEmpty();
        }

        return oldVisibleDepartments.size() < notDeletedDepartments.size();
    }

    @NotNull
    private static Set<DepartmentEntity> getVisibleDepartments(@NotNull ProductGroup group,
                                                               @NotNull List<Department> notDeletedDepartments) {
        // A group without a root parent is treated as its own root.
        ProductGroup rootGroup = group.getRootParent();
        if(rootGroup == null) {
            rootGroup = group;
        }

        return getVisibleDepartments(rootGroup.getVisibilityFilter(), notDeletedDepartments);
    }

    @NotNull
    private static Set<DepartmentEntity> getVisibleDepartments(@Nullable DepartmentFilter departmentFilter,
                                                               @NotNull List<Department> notDeletedDepartments) {
        final Set<DepartmentEntity> result;
        // Three cases. No filter gives all not-deleted departments. An excluding filter gives all
        // of them minus the listed ones. An including filter gives the listed ones that are still
        // not deleted. Each case returns a new mutable set, which callers change with removeAll.
        if(departmentFilter == null) {
            result = new HashSet<>(notDeletedDepartments);
        } else if(departmentFilter.isExcluding()) {
            result = new HashSet<>(notDeletedDepartments);
            result.removeAll(departmentFilter.getDepartments());
        } else {
            result = new HashSet<>(departmentFilter.getDepartments());
            result.retainAll(notDeletedDepartments);
        }

        return result;
    }

    private static void collectImagesToBumpRevision(@NotNull ProductGroup group) {
        // Every not-deleted product under the group, at any depth, has the images of its assembly
        // charts queued for a bump.
        Set<Product> allProducts = getAllProductsInHierarchy(group);
        collectImagesToBumpRevision(getAllAssemblyChartsFromProducts(allProducts));
    }

    private static void collectImagesToBumpRevision(@NotNull Product product) {
        collectImagesToBumpRevision(getAllAssemblyChartsFromProduct(product));
    }

    private static void collectImagesToBumpRevision(@NotNull Set<AssemblyChart> assemblyCharts) {
        final AbstractMemoryEntityManager em = RestoServiceLocator.get(AbstractMemoryEntityManager.class);
        // Image ids of all given charts are pooled and passed together with the in-memory entity
        // manager, which decides for each whether the revision is bumped.
        Set<Guid> imageIds = new HashSet<>();
        for(AssemblyChart assemblyChart : assemblyCharts) {
            imageIds.addAll(assemblyChart.getImageIds());
        }
        WithSavedImageOnCommitListener.putImagesToBumpRevisionIfNeeded(imageIds, em);
    }

    @NotNull
    private static Set<Product> getAllProductsInHierarchy(@NotNull ProductGroup group) {
        Set<Product> products = new HashSet<>();
        // Iterative depth-first walk with a stack. Not-deleted products are collected from every
        // level, and subgroups are descended whatever their own deleted flag is.
        Deque<ProductGroup> stack = new ArrayDeque<>();
        stack.push(group);
        while(!stack.isEmpty()) {
            ProductGroup currentGroup = stack.pop();
            products.addAll(currentGroup.getChildProducts().stream()
                    .filter(product -> !product.isDeleted())
                    .collect(Collectors.toSet()));
            stack.addAll(currentGroup.getChildGroups());
        }

        return products;
    }

    @NotNull
    private static Set<AssemblyChart> getAllAssemblyChartsFromProduct(@NotNull Product product) {
        return getAllAssemblyChartsFromProducts(Collections.singleton(product));
    }

    @NotNull
    private static Set<AssemblyChart> getAllAssemblyChartsFromProducts(@NotNull Set<Product> products) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Set<AssemblyChart> result = new HashSet<>();
        for(final Product product : products) {
            if(product != null) {
                // For each product, all charts overlapping the span from the entity manager's
                // period start to the maximum date are added. Null entries are skipped.
                result.addAll(AssemblyChartTable.getInstance().getAllByIntersection(product, em.getPeriodStartDate(),
                        DateUtils.MAX_DATE));
            }
        }

        return result;
    }

    @Op
    public static void deleteProductsAndGroups(
            @Arg("products") List<Product> products,
            @Arg("groups") List<ProductGroup> groups
    ) {
        // Products and whole group subtrees are flagged. Afterwards, only modifiers with a parent
        // in the explicit product list are stripped from dishes, not modifiers deleted through
        // their groups.
        setDeleted(products, true);
        setDeletedRecursively(groups, true, true);
        products.stream().filter(product -> product.getType() == ProductType.MODIFIER)
                .filter(product -> product.getParent() != null)
                .forEach(ProductsService::removeChildModifierFromAllProducts);
    }

    @Op
    public static void deleteProducts(
            @Arg("products") List<Product> products
    ) {
        setDeleted(products, true);
    }

    private static void setDeleted(Collection<Product> products, boolean deletedFlag) {
        // Loops over a copy, so the loop is not disturbed if the source collection, such as a
        // group's child list, changes during the calls.
        for (Product product : new ArrayList<>(products)) {
            setDeleted(product, deletedFlag);
        }
    }

    public static void setDeleted(Product product, boolean deletedFlag) {
        // The event fires before the flag and the modifying user are set.
        BackEvents.fireProductDeleted(product, deletedFlag);
        product.setDeleted(deletedFlag);
        product.setUserModified(TerminalSessionImpl.getUserSafe());
    }

    private static void setDeletedRecursively(Collection<ProductGroup> groups, boolean deletedFlag, boolean recursively) {
        for (ProductGroup group : new ArrayList<>(groups)) {
            // Only groups whose flag actually changes are processed and descended. A subgroup
            // already in the target state is skipped as a whole, products included. Example:
            // deleting G whose subgroup S is already deleted leaves S's products as they are.
            if (group.isDeleted() != deletedFlag) {
                ProductsService.setDeleted(group, deletedFlag);
                if (recursively) {
                    setDeleted(group.getChildProducts(), deletedFlag);
                    setDeletedRecursively(group.getChildGroups(), deletedFlag, true);
                }
            }
        }
    }

    public static void setDeleted(ProductGroup group, boolean deletedFlag) {
        BackEvents.fireProductGroupDeleted(group, deletedFlag);
        group.setDeleted(deletedFlag);
        group.setUserModified(TerminalSessionImpl.getUserSafe());
    }

    @Op
    public static void undeleteProductsAndGroups(
            @Arg("products") List<Product> products,
            @Arg("groups") List<ProductGroup> groups,
            @Arg("recursively") boolean recursively
    ) {
        // Products are restored first, then groups, descending only when recursively is set.
        setDeleted(products, false);
        setDeletedRecursively(groups, false, recursively);
        // при восстановлении модификатора над ним нужно выполнить операцию, которая вызывалась при его
        // создании
        products.forEach(product -> {
            // A restored modifier with a parent is bound again under its group on every dish, as
            // on creation.
            if (product.getType() == ProductType.MODIFIER && product.getParent() != null) {
                addChildModifierToGroupModifiers(product, product.getParent().getId());
            }
        });
    }

    @Op
    public static void setChoicesForProducts(
            @Arg("product") Map<Product, List<ChoiceBinding>> products
    ) {
        for (Map.Entry<Product, List<ChoiceBinding>> entry : products.entrySet()) {
            // All current bindings, including child ones from getAllModifiers, are removed before
            // the new list is added, so the map value fully replaces the product's modifiers.
            entry.getKey().removeModifiers(entry.getKey().getAllModifiers());
            entry.getKey().addModifiers(entry.getValue());
            entry.getKey().setUserModified(TerminalSessionImpl.getUserSafe());
        }
    }

    @Op
    public static void setModifierSchemaRedefinitionsForProducts(
            @Arg("schemaRedefinitions") Map<Product, List<ChoiceBindingRedefinition>> schemaRedefinitions
    ) {
        for (Map.Entry<Product, List<ChoiceBindingRedefinition>> entry : schemaRedefinitions.entrySet()) {
            // The redefinition list is set as given, and the modifying user is updated for each
            // product.
            entry.getKey().setModifierSchemaRedefinitions(entry.getValue());
            entry.getKey().setUserModified(TerminalSessionImpl.getUserSafe());
        }
    }

    private static <T extends LocalizableNamePersistedEntity> Map<Integer, T> importNamedEntities(
            List<ByValue<T>> entities,
            Class<T> entityClass
    ) {
        // Merges named entities by matching stored ones first by local id, then by name, and
        // otherwise saves them as new. A null or empty input returns an immutable empty map.
        if (entities == null || entities.isEmpty())
            return Collections.emptyMap();

        // Существующие сущности по локальному ИД и по имени
        Map<Integer, T> entityByLocalId = new HashMap<>();
        Map<String, T> entityByName = new HashMap<>();

        // Заполняем кэш по именам и локальным ИД
        for (T entity : RestoServiceLocator.get(EntityManager.class).getAll(entityClass)) {
            entityByLocalId.put(entity.getLocalId(), entity);
            // Names are not unique keys here: with two stored entities of the same name, the later
            // one in iteration wins.
            entityByName.put(entity.getName(), entity);
        }

        for (ByValue<T> value : entities) {

            // [1] Вычисляем данные
            T entity = value.value();
            int localId = entity.getLocalId();

            // [2] Проверяем
            // -- по местному ИД?
            if (entityByLocalId.containsKey(localId)) {

                entity.setId(entityByLocalId.get(localId).getId());
                entity.mergeSaveOrUpdate();

            } else if (entityByName.containsKey(entity.getName())) {// ... по совпавшему имени?

                // A name match takes over the stored entity's id and its local id, so the result
                // is keyed by the stored local id. Example: incoming local id 5 matching by name a
                // stored entity with local id 2 ends under key 2.
                T oldEntity = entityByName.get(entity.getName());
                entity.setId(oldEntity.getId());
                localId = oldEntity.getLocalId();
                entity.mergeSaveOrUpdate();

            } else { // Новая единица ?
                entity.mergeSaveOrUpdate();
            }

            // Добавим его в словарь
            entityByLocalId.put(localId, RestoServiceLocator.get(EntityManager.class).get(entityClass, entity.getId()));
        }

        // Возвращаем итоговый словарь
        return entityByLocalId;
    }

    @Op
    public static void createOrUpdateMeasureUnit(
            @Arg("unit") ByValue<MeasureUnit> unit,
            @Arg("deleted") boolean deleted
    ) {
        MeasureUnit measureUnit = EntityUtil.saveOrUpdateEntity(unit);
        // The deleted flag comes from the separate argument, not from the incoming value.
        measureUnit.setDeleted(deleted);
    }

    @Op
    public static Boolean createOrUpdateAccountingCategory(
            @Arg("category") ByValue<AccountingCategory> category,
            @Arg("deleted") boolean deleted
    ) {
        AccountingCategory accountingCategory = EntityUtil.saveOrUpdateEntity(category);
        accountingCategory.setDeleted(deleted);
        // Always returns true once the save and flag succeed.
        return true;
    }

    @Op
    @UsesDB
    @ApiVisibleMethod
    public static Map<PriceListItemKey, List<PriceListItem>> getPriceListItems(
            @Arg("dateFrom") Date dateFrom,
            @Arg("dateTo") Date dateTo,
            @Arg("departments") List<DepartmentEntity> departments,
            @Arg("includeItemsWithSchedules") boolean includeItemsWithSchedules
    ) {
        return getPriceListItemsInternal(dateFrom, dateTo, departments, includeItemsWithSchedules);
    }

    private static Map<PriceListItemKey, List<PriceListItem>> getPriceListItemsInternal(Date dateFrom, Date dateTo,
                                                                                        List<DepartmentEntity> departments,
                                                                                        boolean includeItemsWithSchedules) {
        Map<PriceListItemKey, List<PriceListItem>> items = new HashMap<>();
        // A null or empty department list returns an empty map without querying.
        if (departments == null || departments.isEmpty()) {
            return items;
        }

        ComparableProperty<Date> dateFromProperty = TimeTableItem.getDateFromProperty(PriceListItem.class);

        // The query is split across department chunks. It keeps items starting at or before dateTo
        // and ending strictly after dateFrom, that is, intervals overlapping the period. Example:
        // a period from day 10 to day 20 keeps an item from day 15 to day 30 but not one ending on
        // day 10.
        List<PriceListItem> priceListItems = PropertyUtil.split1(departments, departmentsPart -> HibernateUtil.fetchAll(
                PriceListItem.class,
                HibernateUtil.and(
                        dateFromProperty.lessOrEquals(dateTo),
                        PriceListItem.DATE_TO.greaterThan(dateFrom),
                        PriceListItem.DEPARTMENT.isIn(departmentsPart)
                ), dateFromProperty, true
        ));
        // Scheduled items are dropped unless requested, and the rest are copied without deleted
        // categories.
        priceListItems = excludeDeletedCategories(priceListItems, includeItemsWithSchedules);

        // Items are grouped by key and keep the query order within each list.
        for (PriceListItem item : priceListItems) {
            PriceListItemKey priceListItemKey = item.getKey();
            List<PriceListItem> listItems = items.get(priceListItemKey);
            if (listItems == null) {
                listItems = new ArrayList<>();
                items.put(priceListItemKey, listItems);
            }
            listItems.add(item);
        }
        return items;
    }

    @Op
    @UsesDB
    public static Set<Product> getTopIngredients(
            @Arg("dishes") @NotNull Set<Product> dishes,
            @Arg("dateFrom") Date dateFrom,
            @Arg("dateTo") Date dateTo
    ) {
        return getTopIngredientsInternal(dishes, dateFrom, dateTo);
    }

    @IgnoreUsageCheck("Used in iikoExpert")
    @Op
    @UsesDB
    public static Collection<TopIngredientDto> getTopIngredientsWithLevels(
            @Arg("dishes") @NotNull Set<Product> dishes,
            @Arg("dateFrom") Date dateFrom,
            @Arg("dateTo") Date dateTo
    ) {
        final Set<Product> topIngredients = getTopIngredientsInternal(dishes, dateFrom, dateTo);

        // The balance is taken at the start of the day after dateTo, so every movement on dateTo
        // is included.
        Date balanceDate = DateUtils.toStartOfTheNextDay(dateTo);
        StoresProductsBalance balance = StoreService.getStoresProductsBalanceForStoresProducts(
                balanceDate, null, topIngredients);
        List<TopIngredientDto> result = Lists.newArrayList();
        for (Store store : balance.getStores()) {
            StoreBalance storeBalance = Objects.requireNonNull(balance.getBalance(store));
            for (Product ingredient : topIngredients) {
                BigDecimal minimumLevel = ingredient.getMinimalStoreBalanceLevelForStore(store);
                // Ingredients with no minimal level for the store are skipped. The others are
                // listed only when strictly below it. Example: minimum 5 lists a balance of 4.9
                // but not 5.
                if (minimumLevel == null) {
                    continue;
                }
                BigDecimal currentLevel = storeBalance.getAmount(ingredient);
                if (currentLevel.compareTo(minimumLevel) < 0) {
                    result.add(new TopIngredientDto(ingredient, store, currentLevel, minimumLevel));
                }
            }
        }
        return result;
    }

    private static Set<Product> getTopIngredientsInternal(@NotNull Set<Product> dishes, Date dateFrom, Date dateTo) {
        // An ingredient is "top" when it makes up at least 12% of the total weight of its size
        // group in a chart.
        final BigDecimal preferredAmountPercent = BigDecimal.valueOf(0.12D);
        Map<Product, Collection<AssemblyChart>> assemblyCharts =
                ProductsAssemblyChartService.getAllAssemblyChartsForProducts(dateFrom, new ArrayList<>(dishes));
        Set<Product> topIngredients = new HashSet<>();
        Set<Product> ingredientsWithAc = new HashSet<>();
        for (Map.Entry<Product, Collection<AssemblyChart>> entry : assemblyCharts.entrySet()) {
            // A single chart is used whatever its dates. Otherwise the chart whose interval
            // contains dateTo is used, the latest ending first. With no such chart the dish is
            // skipped.
            AssemblyChart mainChart = (entry.getValue().size() == 1) ? entry.getValue().iterator().next() :
                    entry.getValue().stream().filter(chart -> dateTo.compareTo(chart.getDateTo()) <= 0
                            && dateTo.compareTo(chart.getDateFrom()) >= 0)
                            .sorted((o1, o2) -> o2.getDateTo().compareTo(o1.getDateTo())).findFirst().orElse(null);
            if (mainChart == null)
                continue;
            // Items without a size specification are grouped under one placeholder size, so totals
            // are worked out per size.
            ProductSize noSize = new ProductSize();
            Map<ProductSize, List<AssemblyChartItem>> groupedItems = mainChart.getItems().stream().collect(
                    Collectors
                            .groupingBy(item -> item.getProductSizeSpecification() == null ? noSize : item
                                    .getProductSizeSpecification()));
            for (Map.Entry<ProductSize, List<AssemblyChartItem>> itemEntry : groupedItems.entrySet()) {
                // Example: weights 100, 20 and 10 make 130. Shares 0.77 and 0.154 qualify, and
                // 0.077 does not.
                BigDecimal totalAmount = itemEntry.getValue().stream().map(AbstractProductChartItem::getAmountInWeight)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                for (AssemblyChartItem item : itemEntry.getValue()) {
                    // Items that may have their own charts are not measured here. They are
                    // collected and recursed into, so their top ingredients come from their own
                    // charts.
                    if (item.getProduct().mayHaveAssemblyCharts()) {
                        ingredientsWithAc.add(item.getProduct());
                        continue;
                    }
                    // A zero total gives a share of 0 instead of dividing by zero.
                    BigDecimal amountPercent = DecimalUtils.areEqual(totalAmount, BigDecimal.ZERO) ? BigDecimal.ZERO :
                            DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(item.getAmountInWeight(), totalAmount);
                    if (amountPercent.compareTo(preferredAmountPercent) >= 0) {
                        topIngredients.add(item.getProduct());
                    }
                }
            }
        }
        if (!ingredientsWithAc.isEmpty()) {
            // The recursion uses the same dates and adds its results to this level's set.
            Set<Product> ingredients = getTopIngredientsInternal(ingredientsWithAc, dateFrom, dateTo);
            topIngredients.addAll(ingredients);
        }
        return topIngredients;
    }

    @Deprecated
    @UsesDB
    public static Map<Product, PriceListItem> getPriceListItemsByDepartmentBase(
            @Arg("date") Date date,
            @Arg("department") DepartmentEntity department
    ) {
        Map<Product, PriceListItem> result = new HashMap<>();

        PriceListTable.getInstance().processAllByDate(date,
                pairPriceListItemMap -> {
                    for (Map.Entry<PriceListItemKey, PriceListItem> entry : pairPriceListItemMap.entrySet()) {
                        // Keeps only unscheduled items of the department with no size or the
                        // scale's default size. The map is keyed by product, and later entries
                        // overwrite earlier ones.
                        if (entry.getKey().getDepartment().equals(department) &&
                                !entry.getValue().isScheduled() &&
                                (entry.getKey().getProductSize() == null ||
                                        Objects.equals(entry.getKey().getProductSize()
                                                .getProductScale().getDefaultProductSize(), entry.getKey().getProductSize()))) {
                            result.put(entry.getKey().getProduct(), entry.getValue());
                        }
                    }
                });
        return result;
    }

    @Op
    @UsesDB
    public static Map<ProductSizeKey, PriceListItem> getPriceListItemsByDepartment(
            @Arg("date") Date date,
            @Arg("department") DepartmentEntity department
    ) {
        Map<ProductSizeKey, PriceListItem> result = new HashMap<>();

        PriceListTable.getInstance().processAllByDate(date,
                pairPriceListItemMap -> {
                    for (Map.Entry<PriceListItemKey, PriceListItem> entry : pairPriceListItemMap.entrySet()) {
                        // Unlike the method above, all sizes are kept, keyed by product-and-size
                        // key, and only scheduled items are excluded.
                        if (entry.getKey().getDepartment().equals(department) && !entry.getValue().isScheduled()) {
                            result.put(entry.getKey().getProductSizeKey(), entry.getValue());
                        }
                    }
                });
        return result;
    }


    protected static List<PriceListDto> getPriceList(Date date, DepartmentEntity department,
                                                     @Nullable Set<Guid> schedules, boolean includeNonVisibleProductsForDepartment) {
        List<PriceListItem> data = Lists.newArrayList();
        // Collects the department's items on the date, optionally only those whose products are
        // visible for it. They are then converted with deleted categories removed.
        RestoServiceLocator.get(PriceListItemDao.class).processAllByDate(date,
                priceListItemMap -> {
                    for (PriceListItem priceListItem : priceListItemMap.values()) {
                        if (Objects.equals(priceListItem.getDepartment(), department) &&
                                (includeNonVisibleProductsForDepartment || priceListItem.getProduct().isVisibleFor(department))) {
                            data.add(priceListItem);
                        }
                    }
                });

        return convertToPriceListDtos(data, schedules, false);

    }

    public static @NotNull List<PriceListDto> convertToPriceListDtos(@NotNull Collection<PriceListItem> items,
                                                                     @Nullable Set<Guid> schedules,
                                                                     boolean includeDeletedCategories) {
        DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);
        // One PriceListDto per change document, in first-seen order, and each document is loaded
        // once through the cache.
        Map<Guid, TreeMenuChangeDocument> documents = Maps.newLinkedHashMap();
        Map<Guid, PriceListDto> prices = Maps.newLinkedHashMap();
        for (PriceListItem item : items) {
            // Items are copied without deleted categories unless asked to keep them.
            PriceListItem listItem = includeDeletedCategories ? item : item.copyWithoutDeletedCategories();
            Guid documentId = listItem.getDocumentId();
            PriceListDto priceListDto = prices.get(documentId);
            if (priceListDto == null) {
                // Отсеиваем позиции с неподходящими планировщиками при необходимости.
                PeriodScheduleInfo schedule = listItem.getSchedule();
                // The schedule filter is applied only when a document's DTO is first created. Null
                // schedules accepts everything. Guid.EMPTY in the set admits unscheduled items,
                // and otherwise the schedule id must be in the set. Once a DTO exists, later items
                // of that document are added without this check.
                if (schedules != null && !(schedule == null && schedules.contains(Guid.EMPTY)
                        || (schedule != null && schedules.contains(schedule.getId())))) {
                    continue;
                }

                TreeMenuChangeDocument document = documents.computeIfAbsent(listItem.getDocumentId(),
                        id -> dao.getDocument(TreeMenuChangeDocument.class, id));
                // A missing document fails with a NullPointerException naming the document id and
                // the item.
                Objects.requireNonNull(document, String.format("Document not found: %s for item %s",
                        listItem.getDocumentId(), listItem));
                priceListDto = new PriceListDto(document);
                prices.put(documentId, priceListDto);
            }
            if (priceListDto != null) {
                priceListDto.getItems()
                        .put(new PriceListItemKeyDto(listItem.getKey()), new PriceListItemDto(listItem));
            }
        }
        return Lists.newArrayList(prices.values());
    }

    @Op
    @UsesDB
    public static Map<Date, Set<PriceListItem>> getSalePricesByPeriod(@Arg("dateFrom") Date dateFrom,
                                                                      @Arg("dateTo") Date dateTo,
                                                                      @Arg("detalization") DateDetalization detalization,
                                                                      @Arg("department") DepartmentEntity department) {
        // Business-day bounds from DateUtils replace the raw dates before the price table is
        // queried.
        IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);

        return PriceListTable.getInstance().getProductsPriceByPeriod(
                dateCriteria.getFrom(), dateCriteria.getTo(), detalization, department);
    }

    @Op
    @NotTransacted
    public static void setModificatorsUnSaleableByChangeDocuments() {
        // Yesterday is taken from the server's local date. Database documents are loaded outside
        // any transaction, and all changes then run inside one.
        Date yesterday = DateUtils.toDate(LocalDate.now().minusDays(1));
        List<TreeMenuChangeDocument> dbDocuments = AllMenuChangeDocumentsHelper.loadAllDbIfRequired(yesterday, DocumentStatus.PROCESSED);
        RestoServiceLocator.get(EntityManager.class)
                .runTransacted(() -> setModificatorsUnSaleableByChangeDocumentsImpl(dbDocuments, yesterday));
    }

    @Transactional
    private static void setModificatorsUnSaleableByChangeDocumentsImpl(@NotNull Collection<TreeMenuChangeDocument> dbDocuments,
                                                                       @NotNull Date dateFrom) {
        // Two steps in order. First, modifier items are removed from processed menu change
        // documents dated from yesterday, and those documents are reprocessed. Second, one new
        // document excludes every not-deleted modifier from the departments that still include it.
        removeModifiersFromMenuChangeDocuments(dbDocuments, dateFrom);

        DocumentNumberManager manager = RestoServiceLocator.get(DocumentNumberManager.class);
        // A number is generated even if the new document ends up empty and is never saved.
        List<String> newNumber = manager.generateNew(DocumentType.MENU_CHANGE, 1);
        Date now = new Date();
        TreeMenuChangeDocument doc = new TreeMenuChangeDocument(newNumber.get(0), now);
        int itemsNum = 0;
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (Product product : em.getAllNotDeletedCopy(Product.class)) {
            if (product.getType() == ProductType.MODIFIER) {
                // The default flag is cleared first, so the department filter below sees the
                // product as it is after that change.
                product.setDefaultIncludedInMenu(false);

                Set<DepartmentEntity> departments = em.getAllNotDeletedCopy(Department.class).stream()
                        .filter(product::isIncludedInMenu).collect(Collectors.toSet());
                if (!departments.isEmpty()) {
                    // Each item takes the running index as its position, covers all matching
                    // departments and the default product size, and is marked as not including.
                    TreeMenuChangeDocumentItem item = new TreeMenuChangeDocumentItem(doc, itemsNum, departments,
                            product, ProductSizeConstants.DEFAULT_PRODUCT_SIZE);
                    item.setIncluding(false);
                    doc.addItem(item);
                    itemsNum++;
                }
            }
        }
        // The document is saved and processed only when it has at least one item.
        if (itemsNum > 0) {
            doc.saveAndProcess(null, now);
        }
    }

    private static void removeModifiersFromMenuChangeDocuments(@NotNull Collection<TreeMenuChangeDocument> dbDocuments,
                                                               @NotNull Date dateFrom) {
        // In-memory and database documents are combined and deep-cloned, so the removals work on
        // copies and take effect only through saveAndProcess.
        List<TreeMenuChangeDocument> emDocuments = AllMenuChangeDocumentsHelper.loadAllFromDateEm(dateFrom);
        Collection<TreeMenuChangeDocument> allDocuments = XMLConverter.INSTANCE.deepCloneParallel(
                AllMenuChangeDocumentsHelper.combineEmAndDbDocuments(emDocuments, dbDocuments, true), false);
        for (TreeMenuChangeDocument document : allDocuments) {
            if (document.getStatus() != DocumentStatus.PROCESSED)
                continue;
            // Признак, что какой-то модификатор был удален и его надо обработать
            boolean changed = false;
            // Loops over a copy of the items, because removeItem changes the document's list.
            for (TreeMenuChangeDocumentItem item : Lists.newArrayList(document.getItems())) {
                if (item.getProduct().getType() == ProductType.MODIFIER) {
                    document.removeItem(item);
                    changed = true;
                }
            }
            if (changed) {
                // The document is reprocessed with its own modifying user and incoming date.
                document.saveAndProcess(document.getUserModified(), document.getDateIncoming());
            }
        }
    }


    @Op
    public static void fillProductGroupChildrenRecursive(@Arg("group") ProductGroup group,
                                                         @Arg("dataFillInfos")Set<ProductGroupChildrenFillInfo> dataFillInfos,
                                                         @Arg("replaceValues")boolean replaceValues) {

        //все дочерние сущности: продукты и группы
        Set<ProductTreeEntity> childrenSet = new HashSet<>();

        //группы текущего уровня
        Set<ProductGroup> currentLevelGroups = new HashSet<>();
        // Breadth-first walk by levels collects every product and subgroup below the group, but
        // not the group itself. The group's values are then copied onto each one found.
        currentLevelGroups.add(group);

        //группы следующего уровня
        Set<ProductGroup> nextLevelGroups = new HashSet<>();

        //проходимся по всем дочерним папкам начиная с нашей
        //и на каждом проходе сохраняем все папки и их дочерние "продуктовые" сущности,
        //которые затем используются для заливки данных
        while (!currentLevelGroups.isEmpty()) {

            for (ProductGroup currentLevelGroup : currentLevelGroups) {

                childrenSet.addAll(currentLevelGroup.getChildProducts());
                //в дочерние сущности для дальнейшего перебора заносим и папки
                Collection<ProductGroup> subGroups = currentLevelGroup.getChildGroups();
                childrenSet.addAll(subGroups);

                //сохраняем папки для следующей итерации
                nextLevelGroups.addAll(subGroups);
            }

            //переключаем элементы
            currentLevelGroups.clear();
            // The next level becomes the current one, and the loop ends when a level has no
            // subgroups.
            currentLevelGroups.addAll(nextLevelGroups);
            nextLevelGroups.clear();
        }


        //заполнение найденых сущностей данными из папки
        for (ProductTreeEntity productTreeEntity : childrenSet) {

            boolean modified = false;


            for (ProductGroupChildrenFillInfo dataFillInfo : dataFillInfos) {

                // modified is passed as inUpdating. After the first field-based fill opens
                // updating on the entity, later field fills do not open it again, and the OR keeps
                // the flag set.
                modified |= copyValue(group, productTreeEntity, dataFillInfo, replaceValues, modified);
            }

            // Entities whose flag ended up set get update() and the current modifying user.
            if (modified) {
                productTreeEntity.update();
                productTreeEntity.setUserModified(TerminalSessionImpl.getUserSafe());
            }
        }

    }

    private static boolean copyValue(ProductTreeEntity src, ProductTreeEntity dest, ProductGroupChildrenFillInfo dataFillInfo, boolean replaceValues, boolean inUpdating) {

        boolean modified = false;

        // Copies when replacing is allowed or the destination is empty, and only if the values
        // differ. Example: replaceValues false with destination "X" and source "Y" copies nothing,
        // and a null destination is filled. Returns true only when this call opened updating for a
        // field-based fill.
        if(src != null && dest != null) {
            Object srcValue = dataFillInfo.getValue(src);
            Object destValue = dataFillInfo.getValue(dest);

            // в случае совпадения значений присваивания нет
            if ((replaceValues || destValue == null) && (destValue == null || !destValue.equals(srcValue))) {

                // при заполнении через поле сущность нужно перевести в updating
                if (dataFillInfo.isFillByField() && !inUpdating) {
                    // Field-based fills need the entity in updating, so it is opened once here.
                    dest.updating();
                    modified = true;
                    // при заполнении через сеттер начатый updating нужно завершить
                } else if (dataFillInfo.isFillBySetter() && inUpdating) {
                    // Setter-based fills first close any updating session that is open, and the
                    // call then returns false.
                    dest.update();
                    modified = false;
                }

                dataFillInfo.setValue(dest, srcValue);
            }
        }

        return modified;
    }

    @Op
    @UsesDB(requiresSync = false)
    @NotNull
    public static Map<StoreProductPair, BigDecimal> getExpiredProducts(
            @Arg("date") @NotNull Date date,
            @Arg("stores") @Nullable Set<Store> stores,
            @Arg("products") @Nullable Set<Product> products) {
        // The balance is taken at midnight at the start of the given date.
        LocalDateTime dateTime = LocalDateTime.of(DateUtils.toLocalDate(date), LocalTime.MIDNIGHT);
        StoresProductsBalance storesProductsBalance =
                StoreService.getStoresProductsBalanceForStoresProducts(DateUtils.toDate(dateTime), stores, products);
        // Expiration durations are treated as milliseconds and divided by 1000 before being added
        // as seconds.
        long maxExpirationDuration = 0L;
        // We need decrease current balance for each incoming.
        Map<StoreProductPair, BigDecimal> productPositiveBalances = new HashMap<>();
        Map<StoreProductPair, BigDecimal> expiredProducts = new HashMap<>();
        for (Store store : storesProductsBalance.getStores()) {
            StoreBalance storeBalance = Objects.requireNonNull(storesProductsBalance.getBalance(store));
            for (Map.Entry<Product, BigDecimal> productAmountEntry : storeBalance.getAmounts().entrySet()) {
                Product product = productAmountEntry.getKey();
                BigDecimal amount = productAmountEntry.getValue();
                // Tracks only positive balances of products that have an expiration and pass the
                // product filter. The look-back window is the largest expiration among them.
                if ((products == null || products.contains(product))
                        && product.getExpirationDate() != null
                        && amount.signum() > 0) {
                    StoreProductPair storeProductPair = new StoreProductPair(store, product);
                    productPositiveBalances.put(storeProductPair, amount);
                    maxExpirationDuration = Math.max(maxExpirationDuration, product.getExpirationDate());
                }
            }
        }

        // Current date minus MAX{ Product.getExpirationDate() }
        Date dateFrom = DateUtils.toDate(
                dateTime.minusSeconds(maxExpirationDuration / 1000));
        // The window runs from midnight minus the largest expiration to midnight. Example: a
        // largest expiration of three days starts the window three days earlier.
        Date dateTo = DateUtils.toDate(dateTime); // Current date
        Collection<IncomingInvoice> incomingInvoices = HibernateUtil.fetchAll(IncomingInvoice.class,
                IncomingInvoice.DATE_INCOMING.betweenIncludingLower(dateFrom, dateTo), IncomingInvoice.DATE_INCOMING, false);
        for (IncomingInvoice incomingInvoice : incomingInvoices) {
            Date invoiceDate = DateUtils.toStartOfTheDay(incomingInvoice.getDateIncoming());
            // Only processed invoices whose start-of-day is strictly after the window start count.
            if (incomingInvoice.getStatus() == DocumentStatus.PROCESSED && invoiceDate.compareTo(dateFrom) > 0) {
                for (IncomingInvoiceItem invoiceItem : incomingInvoice.getItems()) {
                    Product product = invoiceItem.getProduct();
                    Store store = invoiceItem.getStore();
                    if ((products == null || products.contains(product))
                            && (stores == null || stores.contains(store))) {
                        StoreProductPair storeProductPair = new StoreProductPair(store, product);
                        // Only pairs still tracked are used. Each incoming amount is subtracted,
                        // and once the remainder reaches 0 or below the pair is dropped, so later
                        // invoices for it are ignored.
                        if (productPositiveBalances.containsKey(storeProductPair)) {
                            BigDecimal incomingAmount = invoiceItem.getAmount();
                            BigDecimal beforeIncomeAmount = productPositiveBalances.get(storeProductPair)
                                    .subtract(incomingAmount);
                            if (beforeIncomeAmount.signum() <= 0) {
                                productPositiveBalances.remove(storeProductPair);
                            } else {
                                productPositiveBalances.put(storeProductPair, beforeIncomeAmount);
                            }
                            Long productExpirationDuration = product.getExpirationDate();
                            if (productExpirationDuration != null) {
                                // Expiry is the invoice day plus the product's duration, and the
                                // incoming amount counts as expired when that is strictly before
                                // midnight of the date. Example: invoice on day 1, two-day
                                // duration, date day 5 gives expiry on day 3, so it is expired.
                                Date expireDate = DateUtils.toDate(DateUtils.toLocalDateTime(invoiceDate)
                                        .plusSeconds(productExpirationDuration / 1000));
                                if (expireDate.compareTo(dateTo) < 0) {
                                    BigDecimal amount = DecimalUtils.guardNulls(expiredProducts.get(storeProductPair));
                                    expiredProducts.put(storeProductPair, amount.add(incomingAmount));
                                }
                            }
                        }
                    }
                }
            }
        }
        // Add the expired incoming amounts back to the remaining balance
        for (Map.Entry<StoreProductPair, BigDecimal> pair : expiredProducts.entrySet()) {
            StoreProductPair storeProductPair = pair.getKey();
            BigDecimal amount = DecimalUtils.guardNulls(productPositiveBalances.get(storeProductPair));
            productPositiveBalances.put(storeProductPair, amount.add(pair.getValue()));
        }
        // Per pair, the result is the remainder after subtracting the window's incomings, plus the
        // expired incomings. Example: balance 10 with incomings 6 (expired) and 3 (fresh) leaves
        // 1, and adding 6 gives 7. Pairs fully covered by fresh incomings are absent.
        return productPositiveBalances;
    }

    @Op
    public static void addOrUpdateSourceNature(@Arg("sourceNature") ByValue<SourceNature> sourceNature) {
        SourceNature entity = EntityUtil.saveOrUpdateEntity(sourceNature);
        // A deleted incoming value is marked deleted on the saved entity, and otherwise the flag
        // is cleared.
        if (sourceNature.value().isDeleted()) {
            entity.markDeleted();
        } else {
            entity.setDeleted(sourceNature.value().isDeleted());
        }
    }

    public static Map<ProductSizeKey, Map<DepartmentEntity, PriceListItem>> getPriceListItemsForProducts(
            @NotNull Date date,
            @NotNull Collection<DepartmentEntity> departments,
            @NotNull Set<Product> products,
            @Nullable PeriodScheduleInfo schedule) {

        // Price items on the date for the given departments and products are fetched in one call,
        // then filtered by schedule.
        Map<PriceListItemKey, PriceListItem> allPriceLists = RestoServiceLocator.get(PriceListTable.class)
                .getPriceListItemsBy(date, departments, products, false);

        Map<ProductSizeKey, Map<DepartmentEntity, PriceListItem>> result = Maps.newHashMap();
        for (Map.Entry<PriceListItemKey, PriceListItem> entry : allPriceLists.entrySet()) {
            PriceListItem priceListItem = entry.getValue();

            PeriodScheduleInfo docSchedule = priceListItem.getSchedule();
            // A schedule matches when both are absent or both have the same id. The result is
            // keyed by size key, then department, and a later item for the same pair overwrites an
            // earlier one.
            if (docSchedule == null && schedule == null ||
                    docSchedule != null && schedule != null && docSchedule.getId().equals(schedule.getId())) {
                result.computeIfAbsent(priceListItem.getProductSizeKey(), k -> new HashMap<>())
                        .put(priceListItem.getDepartment(), priceListItem);
            }
        }
        return result;
    }

    @Op
    @IgnoreUsageCheck("RMS-22966")
    public static void saveCustomProductCategories(
            @Arg("categoryList") ByValue<CustomCategoryList> categoryList,
            @Arg("categoryValues") Collection<ByValue<CustomCategoryValue>> categoryValues) {
        // The list is saved and flagged first, then each value. A value already owned by another
        // list aborts with an exception, and a value with no owner is attached to this list.
        CustomCategoryList savedCategoryList = EntityUtil.saveOrUpdateEntity(categoryList);
        savedCategoryList.setDeleted(categoryList.value().isDeleted());
        savedCategoryList.update();

        for (ByValue<CustomCategoryValue> categoryValue : categoryValues) {
            CustomCategoryValue saved = EntityUtil.saveOrUpdateEntity(categoryValue);
            CustomCategoryList valueOwner = saved.getCategoryList();
            // Owners are compared by reference against the instance just saved.
            if (valueOwner != savedCategoryList) {
                if (valueOwner != null) {
                    throw RestoException.format("Attempt to change category value owner list was blocked");
                }
                saved.setCategoryList(savedCategoryList);
            }
            saved.setDeleted(categoryValue.value().isDeleted());
            saved.update();
        }
    }


    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static int getNomenclatureUpdateInterval() {
        return RestoServiceLocator.get(RestoProperties.class).getNomenclatureUpdateInterval();
    }

    private static List<PriceListItem> excludeDeletedCategories(Collection<PriceListItem> priceListItems,
                                                                boolean includeItemsWithSchedules) {
        // Scheduled items are dropped unless included, and the remaining items are copied without
        // deleted categories.
        List<PriceListItem> result = new ArrayList<>(priceListItems.size());
        for (PriceListItem item : priceListItems) {
            if (!includeItemsWithSchedules && item.isScheduled()) {
                continue;
            }
            result.add(item.copyWithoutDeletedCategories());
        }
        return result;
    }

    @Op
    public static void updateFoodValueForProductByCookingType(@Arg("product") @NotNull Product product,
                                                              @Arg("cookingType") @Nullable CookingType cookingType,
                                                              @Arg("department") @Nullable DepartmentEntity department,
                                                              @Arg("productSize") @Nullable ProductSize productSize) {
        // The cooking type is set and auto-calculation is turned on. Values are then recalculated
        // for the given department and size filters, ingredients first.
        product.setCookingType(cookingType);
        product.setNutritionValueAutoCalculated(true);
        updateNutritionValueRecursiveIfNeeded(product, department, productSize,
                NutritionValueRecalcStrategy.RECALC_INGREDIENTS);
    }

    public static void updateFoodValueForProductCollection (@NotNull List<Product> products, NutritionValueRecalcStrategy recalcStrategy) {
        // Each product is switched to auto-calculation. With null filters its nutrition list is
        // fully rebuilt.
        products.forEach(product -> {
            product.setNutritionValueAutoCalculated(true);
            updateNutritionValueRecursiveIfNeeded(product, null, null, recalcStrategy);
        });
    }

    @Op
    public static void updateFoodValueForProductCollection (@Arg("products") @NotNull List<Product> products) {
        updateFoodValueForProductCollection(products, NutritionValueRecalcStrategy.RECALC_INGREDIENTS);
    }

    public static void updateNutritionValueRecursiveIfNeeded(@NotNull Product product,
                                               @Nullable DepartmentEntity department,
                                               @Nullable ProductSize productSize,
                                               @NotNull NutritionValueRecalcStrategy recalcStrategy) {
        // Skipped unless the product may have charts and has auto-calculation on. Only the first
        // chart valid on the operation date is used, and with none nothing changes.
        if (product.mayHaveAssemblyCharts() && product.isNutritionValueAutoCalculated()) {
            Date currentDate = TerminalSessionImpl.getOpDate();
            final Collection<AssemblyChart> assemblyChartCollection =
                    AssemblyChartTable.getInstance().getAllByIntersection(product, currentDate, currentDate);
            if (CollectionUtils.isEmpty(assemblyChartCollection)) {
                return;
            }
            final AssemblyChart chart = assemblyChartCollection.iterator().next();
            // An active scale with the SPECIFIC strategy means chart items carry their own sizes.
            // Otherwise sizes are expanded from the active scale using size factors.
            boolean hasScaleAndAssemblyChartItems = product.getProductScaleActive() != null &&
                    chart.getProductSizeAssemblyStrategy() == ProductSizeAssemblyStrategy.SPECIFIC;
            final Collection<ProductSize> activeProductSizes = ProductHelper.getActiveProductSizes(product).stream()
                    .filter(ps -> Objects.equals(ps.getProductScale(), product.getProductScaleActive()))
                    .collect(Collectors.toList());
            final CookingType cookingType = product.getCookingType();
            final Set<DepartmentEntity> allDepartments = getAllDepartmentsWithAssemblyCharts();

            // Nutrient and weight sums per (department, size). A null department means the general
            // value, and a null size means no size.
            final Map<Pair<DepartmentEntity, ProductSize>, NutritionValue> nutritionValueSums = new HashMap<>();
            final Map<Pair<DepartmentEntity, ProductSize>, BigDecimal> weightSums = new HashMap<>();
            final Map<Product, List<AssemblyChartItem>> itemsByProduct = chart.getItems().stream()
                    .collect(Collectors.groupingBy(AbstractProductChartItem::getProduct));
            itemsByProduct.forEach((itemProduct, assemblyChartItems) -> {
                // RECALC_INGREDIENTS refreshes each ingredient before its values are read here.
                if (recalcStrategy == NutritionValueRecalcStrategy.RECALC_INGREDIENTS) {
                    updateNutritionValueRecursiveIfNeeded(itemProduct, null, null,
                            NutritionValueRecalcStrategy.RECALC_INGREDIENTS);
                }
                // Losses are looked up by this product's cooking type and the ingredient's cooking
                // product type.
                final ProductCookingExpenses expenses = getProductCookingExpenses(cookingType, itemProduct.getProductTypeForCooking());

                final List<NutritionValue> itemNutritionValues = itemProduct.getNutritionValues();

                if (!itemNutritionValues.isEmpty()) {
                    assemblyChartItems.forEach(item -> {
                        // A default or missing cooking type uses the output amount, and any other
                        // uses the middle amount. It is multiplied by unit weight and by 10.
                        // Example: output 0.2 with unit weight 1 gives 2.
                        final BigDecimal amountOut = (cookingType == null || cookingType.isDef()) ?
                                item.getAmountOut() : item.getAmountMiddle();
                        final BigDecimal amount = DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(
                                DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(amountOut, itemProduct.getUnitWeight()),
                                BigDecimal.TEN);

                        // список ресторанов, для которых будет пересчитана пищевая ценность для ИП
                        List<DepartmentEntity> departmentsToAdd = new ArrayList<>();
                        // No store specification gives the general value only. An inverse
                        // predicate gives all chart departments except the listed ones, plus the
                        // general value. A direct predicate gives only the listed departments.
                        if (item.getStoreSpecification() == null) {
                            departmentsToAdd.add(null);
                        } else {
                            SetPredicate<DepartmentEntity> predicate = item.getStoreSpecification().getPredicate();
                            if (predicate.isInverse()) {
                                departmentsToAdd.addAll(allDepartments);
                                departmentsToAdd.removeAll(predicate.getSet());
                                departmentsToAdd.add(null);
                            } else {
                                departmentsToAdd.addAll(predicate.getSet());
                            }
                        }
                        // список размеров для которых нужно пересчитать ПФВ
                        List<ProductSize> productSizesToAdd = new ArrayList<>();
                        // Without size-specific items, an active scale spreads the item over all
                        // active sizes. Otherwise only the item's own size spec, possibly null, is
                        // used.
                        if (!hasScaleAndAssemblyChartItems && product.getProductScaleActive() != null) {
                            productSizesToAdd.addAll(activeProductSizes);
                        } else {
                            productSizesToAdd.add(item.getProductSizeSpecification());
                        }
                        departmentsToAdd.forEach(departmentEntity ->
                                productSizesToAdd.forEach(itemProductSize -> {
                            // берем ПФВ ингредиента для подразделения и размера
                            NutritionValue nutritionValue = ProductHelper.tryFindNutritionValue(
                                    itemProduct, departmentEntity, itemProductSize
                            );
                            if (nutritionValue != null) {
                                BigDecimal currentAmount = amount;
                                // When the chart is not size-specific, the amount is multiplied by
                                // the size factor for the target size.
                                if (!hasScaleAndAssemblyChartItems) {
                                    // количество ИП надо умножить на кратность
                                    BigDecimal factor = ProductHelper.getProductSizeFactor(product, itemProductSize, amount,
                                            String.format("while processing:%n%s", product));
                                    currentAmount = amount.multiply(factor);
                                }
                                // Energy and every component are scaled by the amount, and missing
                                // values count as 0.
                                BigDecimal energyAmount = calculateFoodValueAmount(currentAmount,
                                        nutritionValue.getEnergyAmount());
                                Map<NutritionComponent, BigDecimal> adjustedComponents =
                                        NutritionComponent.newEmptyComponentsMap();
                                for (Map.Entry<NutritionComponent, BigDecimal> entry :
                                        nutritionValue.getNutritionComponents().entrySet())
                                    adjustedComponents.put(entry.getKey(),
                                            calculateFoodValueAmount(currentAmount, entry.getValue()));

                                // Если найдены потери для вида обработки
                                if (expenses != null) {
                                    // Обновляем ПФВ с учетом потерь
                                    for (Map.Entry<NutritionComponent, BigDecimal> nc :
                                            adjustedComponents.entrySet()) {
                                        // The loss percentage for the component is applied, and a
                                        // missing loss counts as 0.
                                        BigDecimal expense = expenses.getNutritionComponents().get(nc.getKey());
                                        nc.setValue(calculateFoodValueWithExpenses(nc.getValue(),
                                                DecimalUtils.guardNulls(expense)));
                                    }
                                    // Пересчитываем энергетическую ценность по БЖУ, если они заданы
                                    energyAmount = calculateCalories(adjustedComponents, energyAmount);
                                }
                                Pair<DepartmentEntity, ProductSize> key = Pair.create(departmentEntity, itemProductSize);
                                // A new sum entry carries a one-department set, or null for the
                                // general value.
                                Set<DepartmentEntity> departmentsKey = (departmentEntity == null) ? null :
                                        new HashSet<>(Collections.singleton(departmentEntity));
                                NutritionValue sum = nutritionValueSums.computeIfAbsent(key,
                                        pair -> new NutritionValue(departmentsKey, itemProductSize));

                                sum.setEnergyAmount(sum.getEnergyAmount().add(energyAmount));
                                // Components are accumulated by adding the running sum into
                                // adjustedComponents, which then becomes the sum's component map.
                                for (Map.Entry<NutritionComponent, BigDecimal> entry : adjustedComponents.entrySet()) {
                                    BigDecimal value = sum.getNutritionComponents().get(entry.getKey());
                                    entry.setValue(DecimalUtils.guardNulls(value).add(entry.getValue()));
                                }
                                sum.setNutritionComponents(adjustedComponents);
                                // накапливаем ПФВ и вес по паре (подразделение, размер)
                                nutritionValueSums.put(key, sum);

                                // The scaled amount is added to the weight total for the same key.
                                final BigDecimal weightSum = weightSums.computeIfAbsent(key, pair -> BigDecimal.ZERO);
                                weightSums.put(key, weightSum.add(currentAmount));
                            }
                        }));
                    });
                }
            });

            // Chart output times 10 is the shared divisor for charts without versions.
            final BigDecimal sumOutWeight = chart.getFullOutByAssembledAmount().multiply(BigDecimal.TEN);
            List<AssemblyChartItem> versionedItems = chart.getItems().stream()
                    .filter(item -> item.getStoreSpecification() != null).collect(Collectors.toList());
            // A chart counts as versioned when a scale is active or any item has a store
            // specification. Each key is then divided by its own weight sum.
            boolean hasChartVersions = product.getProductScaleActive() != null || !versionedItems.isEmpty();

            // With both filters null, the list starts empty and is fully replaced. Otherwise it
            // starts from existing values, and only matching keys are merged in.
            List<NutritionValue> newNutritionValues = (department == null && productSize == null) ?
                    new ArrayList<>() : new ArrayList<>(product.getNutritionValues());
            for (Map.Entry<Pair<DepartmentEntity, ProductSize>, NutritionValue> entry : nutritionValueSums.entrySet()) {
                final NutritionValue nutritionValue = entry.getValue();
                final DepartmentEntity sumDepartment = entry.getKey().getFirst();
                final ProductSize sumProductSize = entry.getKey().getSecond();

                boolean isMatchDepartmentFilter = (department == null) || department.equals(sumDepartment);
                boolean isMatchProductSizeFilter = (productSize == null) || productSize.equals(sumProductSize);
                // учитываем только суммы, подходящие под фильтр подразделения и размера
                if (isMatchDepartmentFilter && isMatchProductSizeFilter) {
                    // A non-positive weight zeroes all values. Example: an energy sum of 500 over
                    // a weight of 20 gives 25.
                    BigDecimal totalWeight = hasChartVersions ? weightSums.get(entry.getKey()) : sumOutWeight;
                    int compareResult = totalWeight.compareTo(BigDecimal.ZERO);
                    if (compareResult <= 0) {
                        // Если вес не положителен, то все значения ПФВ равны нулю
                        nutritionValue.setEnergyAmount(BigDecimal.ZERO);
                        nutritionValue.setNutritionComponents(NutritionComponent.newCommonComponentsZeroMap());
                    } else {
                        nutritionValue.setEnergyAmount(
                                DecimalUtils.MATH_AMOUNT_STRATEGY.divide(nutritionValue.getEnergyAmount(), totalWeight));
                        Map<NutritionComponent, BigDecimal> adjustedComponents =
                                NutritionComponent.newEmptyComponentsMap();
                        for (Map.Entry<NutritionComponent, BigDecimal> nc : nutritionValue.getNutritionComponents().entrySet()) {
                            adjustedComponents.put(
                                    nc.getKey(),
                                    DecimalUtils.MATH_AMOUNT_STRATEGY.divide(nc.getValue(), totalWeight));
                        }
                        nutritionValue.setNutritionComponents(adjustedComponents);
                    }

                    // если расчет для общей пищевой ценности, то подразделение отсутствует
                    if (sumDepartment == null) {
                        // A general value stores null departments, and a department value stores a
                        // singleton set.
                        nutritionValue.setDepartments(null);
                    } else {
                        nutritionValue.setDepartments(Collections.singleton(sumDepartment));
                    }
                    nutritionValue.setProductSize(sumProductSize);
                    // Each sum is merged in one at a time, so a later key can reshape entries
                    // merged earlier.
                    newNutritionValues = mergeNutritionValues(newNutritionValues, nutritionValue);
                }
            }
            product.setNutritionValues(newNutritionValues);
            product.setUserModified(TerminalSessionImpl.getUserSafe());
            // RECALC_USAGES then updates, recursively, every product that uses this one on the
            // operation date.
            if (recalcStrategy == NutritionValueRecalcStrategy.RECALC_USAGES) {
                Collection<Product> productUsages = StoreService.getProductUsages(currentDate,
                        Collections.singletonList(product), null);
                productUsages.forEach(p -> updateNutritionValueRecursiveIfNeeded(p, null, null,
                            NutritionValueRecalcStrategy.RECALC_USAGES));
            }
        }
    }

    @NotNull
    public static Set<DepartmentEntity> getAllDepartmentsWithAssemblyCharts() {
        // Not-deleted departments that may use assembly charts. They stand in for "all" when an
        // inverse store predicate is expanded.
        return RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DepartmentEntity.class).stream()
                .filter(DepartmentEntity::mayUseAssemblyCharts).collect(Collectors.toSet());
    }

    @NotNull
    private static BigDecimal calculateFoodValueAmount(@NotNull BigDecimal productAmount, @Nullable BigDecimal nutritionAmount) {
        return (nutritionAmount == null) ? BigDecimal.ZERO : DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(productAmount, nutritionAmount);
    }

    @Nullable
    private static ProductCookingExpenses getProductCookingExpenses(@Nullable CookingType cookingType,
                                                                    @Nullable ProductTypeForCooking productType) {
        // With no cooking type there are no losses. An exact match on product type comes first,
        // then a match on any default product type, and otherwise null.
        if (cookingType == null)
            return null;
        List<ProductCookingExpenses> expensesList = RestoServiceLocator.get(EntityManager.class).
                getAllNotDeletedCopy(ProductCookingExpenses.class);
        if (productType != null) {
            for (ProductCookingExpenses expenses : expensesList) {
                if (cookingType.getId().equals(expenses.getCookingType().getId()) &&
                    productType.getId().equals(expenses.getProductType().getId()))
                    return expenses;
            }
        }
        for (ProductTypeForCooking defaultProductType : RestoServiceLocator.get(EntityManager.class)
                .getAllNotDeletedCopy(ProductTypeForCooking.class)) {
            if (defaultProductType.isDef()) {
                for (ProductCookingExpenses expenses : expensesList) {
                    if (cookingType.getId().equals(expenses.getCookingType().getId()) &&
                            defaultProductType.getId().equals(expenses.getProductType().getId())) {
                        return expenses;
                    }
                }
            }
        }
        return null;
    }

    // Вспомогательный метод для расчета пищевой ценности с учетом потерь
    private static BigDecimal calculateFoodValueWithExpenses(BigDecimal value, BigDecimal expenses) {
        // Example: 20 with a 15% loss gives 20 × 85 / 100 = 17.
        return DecimalUtils.MATH_AMOUNT_STRATEGY.divide(
            DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(value, new BigDecimal(100).subtract(expenses)),
                new BigDecimal(100));
    }

    // Вычисление энерг. цен. по Б.Ж.У.; если они не заполнены, возвращается значение по умолчанию
    private static BigDecimal calculateCalories(Map<NutritionComponent, BigDecimal> nutritionComponents,
                                                BigDecimal defaultCalories) {
        // Protein, fat and carbohydrate weigh 4, 9 and 4. If none is positive, the given energy is
        // kept. Example: 10, 5 and 20 give 40 + 45 + 80 = 165.
        BigDecimal fiber = DecimalUtils.guardNulls(
                nutritionComponents.get(ProductHelper.getProteinComponent()));
        BigDecimal fat = DecimalUtils.guardNulls(
                nutritionComponents.get(ProductHelper.getFatComponent()));
        BigDecimal carbohydrate = DecimalUtils.guardNulls(
                nutritionComponents.get(ProductHelper.getCarbohydrateComponent()));
        if (fiber.compareTo(BigDecimal.ZERO) <= 0
                && fat.compareTo(BigDecimal.ZERO) <= 0
                && carbohydrate.compareTo(BigDecimal.ZERO) <= 0)
            return defaultCalories;
        BigDecimal fiberCalories = new BigDecimal(4);
        BigDecimal fatCalories = new BigDecimal(9);
        BigDecimal carbohydrateCalories = new BigDecimal((4));
        return DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(fiber, fiberCalories)
                .add(DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(fat, fatCalories)
                        .add(DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(carbohydrate, carbohydrateCalories)));
    }

    @Op
    public static List<NutritionValue> mergeNutritionValues(@Arg("values") @NotNull List<NutritionValue> valuesList,
                                                            @Arg("value") @NotNull NutritionValue newValue) {
        // Entries that overlap the new value are cleared first. A general new value removes other
        // general entries of the same size.
        Set<DepartmentEntity> departments = newValue.getDepartments();
        ProductSize productSize = newValue.getProductSize();
        if (departments == null) {
            final ProductSize newValueSize = productSize;
            valuesList.removeIf(value -> value.getDepartments() == null &&
                    Objects.equals(value.getProductSize(), newValueSize));
        } else {
            // For a department-specific value, that department is taken out of the matching entry,
            // and the entry is dropped when no departments remain. Two matching entries throw.
            departments.forEach(department -> {
                // Этих значений обычно не может быть больше одного
                List<NutritionValue> sameDepartmentSizeValues = valuesList.stream()
                        .filter(value -> value.getDepartments() != null
                                && value.getDepartments().contains(department)
                                && Objects.equals(productSize, value.getProductSize())
                        ).collect(Collectors.toList());
                if (sameDepartmentSizeValues.size() > 1) {
                    throw RestoException.format("More than one nutrition values for the same department " +
                            "and size: valuesList=%s", valuesList);
                } else if (!sameDepartmentSizeValues.isEmpty()) {
                    NutritionValue oldValue = sameDepartmentSizeValues.get(0);
                    Set<DepartmentEntity> oldValueDepartments = oldValue.getDepartments();
                    if (oldValueDepartments != null) {
                        Set<DepartmentEntity> departmentsWithoutCurrent = new HashSet<>(oldValueDepartments);
                        departmentsWithoutCurrent.remove(department);
                        if (departmentsWithoutCurrent.isEmpty()) {
                            valuesList.remove(oldValue);
                        } else {
                            oldValue.setDepartments(departmentsWithoutCurrent);
                        }
                    }
                }
            });
        }

        // All entries are then grouped by equal energy and components, then by size, and each
        // group is merged into one entry. Any general entry in a group makes the merged entry
        // general. Example: {A} and {B} with the same values and size become {A, B}.
        valuesList.add(newValue);
        List<NutritionValue> result = new ArrayList<>();
        Map<Pair<BigDecimal, Map<NutritionComponent, BigDecimal>>, List<NutritionValue>> mapByValues = valuesList.stream()
                .collect(Collectors.groupingBy(v -> new Pair(v.getEnergyAmount(), v.getNutritionComponents()), Collectors.toList()));
        for (Map.Entry<Pair<BigDecimal, Map<NutritionComponent, BigDecimal>>, List<NutritionValue>>
                entry : mapByValues.entrySet()) {
            List<NutritionValue> sameValueList = entry.getValue();
            Map<Optional<ProductSize>, List<NutritionValue>> mapBySize = sameValueList.stream()
                    .collect(Collectors.groupingBy(value -> Optional.ofNullable(value.getProductSize())));
            mapBySize.forEach((sizeOptional, values) -> {
                Set<DepartmentEntity> mergedDepartments = new HashSet<>();
                for (NutritionValue value : values) {
                    if (value.getDepartments() != null && mergedDepartments != null) {
                        mergedDepartments.addAll(value.getDepartments());
                    } else {
                        mergedDepartments = null;
                    }
                }
                Pair<BigDecimal, Map<NutritionComponent, BigDecimal>> key = entry.getKey();
                result.add(new NutritionValue(mergedDepartments, sizeOptional.orElse(null),
                        key.getFirst(), key.getSecond()));
            });
        }
        return result;
    }

    private static void validateContainerNums(@NotNull Product product) {
        // Container number errors are collected on the product, and any error throws.
        SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        product.validateContainerNums(validationInfo);
        ValidationInfoUtils.assertNoErrors(validationInfo);
    }

    @Op
    public static void createOrUpdateProductScale(
            @Arg("productScale") @NotNull ByValue<ProductScale> scale,
            @Arg("sizes") @NotNull List<ByValue<ProductSize>> sizes) {

        // Sizes are saved and flagged before the scale. The scale's event is chosen by whether a
        // stored original exists.
        sizes.forEach(size -> {
            ProductSize newSize = EntityUtil.saveOrUpdateEntity(size);
            newSize.setDeleted(size.value().isDeleted());
        });

        ProductScale existingScale = EntityUtil.getOriginalEntity(scale);
        if (existingScale == null) {
            EntityUtil.saveEntity(scale);
            BackEvents.fireProductScaleCreated(scale.value());
        } else {
            EntityUtil.updateEntity(scale);
            BackEvents.fireProductScaleUpdated(scale.value());
        }
    }

    @Op
    public static void deleteProductScales(
            @Arg("productScales") @NotNull List<ProductScale> productScales,
            @Arg("delete") boolean delete) {

        productScales.forEach(productScale -> {
            // Each scale's flag is set before its event fires.
            productScale.setDeleted(delete);
            BackEvents.fireProductScaleSetDeleted(productScale);
        });
    }

    @Op
    public static void createOrUpdateProductTagGroup(
            @Arg("productTagGroup") @NotNull ByValue<ProductTagGroup> productTagGroup,
            @Arg("productTags") @NotNull Set<ByValue<ProductTag>> productTags) {

        // Permission is checked before any change. A null tag aborts, but tags earlier in the set
        // are already merged in this call.
        PermissionHelper.checkPermission(Permission.CAN_EDIT_NOMENCLATURE);
        for (ByValue<ProductTag> tag : productTags) {
            if (tag == null) {
                throw RestoException.format("Tag group must not contain nulls as tags");
            }
            ProductTag savedTag = EntityUtil.saveOrUpdateEntity(tag);
            savedTag.setDeleted(tag.value().isDeleted());
        }

        // The group is saved after its tags, and its flag comes from the incoming value.
        ProductTagGroup savedProductTagGroup = EntityUtil.saveOrUpdateEntity(productTagGroup);
        savedProductTagGroup.setDeleted(productTagGroup.value().isDeleted());
    }

    @Op
    public static void deleteProductTagGroups(
            @Arg("productTagGroups") @NotNull List<ProductTagGroup> productTagGroups,
            @Arg("delete") boolean delete) {

        PermissionHelper.checkPermission(Permission.CAN_EDIT_NOMENCLATURE);
        for (ProductTagGroup group : productTagGroups) {
            group.setDeleted(delete);
        }
    }

    @Op
    public static void setProductsTags(
            @Arg("products") @NotNull Set<Product> products,
            @Arg("tags") @NotNull Map<ProductTag, Boolean> tags) {

        PermissionHelper.checkPermission(Permission.CAN_EDIT_NOMENCLATURE);
        for (Product product : products) {
            // Starts from a copy of the current tags. True adds a tag and false removes it.
            // Example: current {T1} with {T1: false, T2: true} gives {T2}.
            Set<ProductTag> newTagsSet = (product.getProductTags() == null) ? Sets.newHashSet() :
                    Sets.newHashSet(product.getProductTags());

            for (Map.Entry<ProductTag, Boolean> entry : tags.entrySet()) {
                if (entry.getValue()) {
                    newTagsSet.add(entry.getKey());
                } else {
                    newTagsSet.remove(entry.getKey());
                }
            }
            // Checked before assignment, so a violation throws and leaves this product's tags
            // unchanged.
            validateSingleSelectionTagGroups(newTagsSet, product);
            product.setProductTags(newTagsSet);
            product.setUserModified(TerminalSessionImpl.getUserSafe());
        }
    }

    private static void validateSingleSelectionTagGroups(@Nullable Set<ProductTag> tags, @NotNull Product product) {
        if (tags == null || tags.isEmpty()) {
            return;
        }

        // Tags of single-selection groups are grouped, and any group with two or more throws.
        // Example: tags S1 and S2 from one single-selection group.
        Map<ProductTagGroup, List<ProductTag>> tagsByGroup = tags.stream()
                .filter(t -> !t.getProductTagGroup().isCanSelectMultipleTags())
                .collect(Collectors.groupingBy(ProductTag::getProductTagGroup));

        for (Map.Entry<ProductTagGroup, List<ProductTag>> entry : tagsByGroup.entrySet()) {
            if (entry.getValue().size() > 1) {
                throw RestoException.format("Product has more than one tag of a tag group, which allows only a single tag selection. " +
                        "Product: %s, tag group: %s, conflicting tags: %s",
                        product, entry.getKey(), entry.getValue());
            }
        }
    }

    @Op
    @ApiVisibleMethod
    public static void createOrUpdateAllergen(
            @Arg("allergenGroup") @NotNull ByValue<AllergenGroup> allergenGroup) {
        // Must run inside the executor context. The event is chosen by whether a stored original
        // exists.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        AllergenGroup existingAllergenGroup = EntityUtil.getOriginalEntity(allergenGroup);
        if (existingAllergenGroup == null) {
            EntityUtil.saveEntity(allergenGroup);
            BackEvents.fireAllergenCreated(allergenGroup.value());
        } else {
            EntityUtil.updateEntity(allergenGroup);
            BackEvents.fireAllergenUpdated(allergenGroup.value());
        }
    }

    @Op
    @ApiVisibleMethod
    public static void setDeletedAllergen(
            @Arg("allergenGroup") @NotNull AllergenGroup allergenGroup,
            @Arg("deletedFlag") boolean deletedFlag) {
        // The flag is set before the event fires.
        allergenGroup.setDeleted(deletedFlag);
        BackEvents.fireAllergenSetDeleted(allergenGroup);
    }

    @Op
    public static void createOrUpdateOuterEconomicActivityNomenclatureCode(
            @Arg("outerEanProduct") @NotNull ByValue<OuterEconomicActivityNomenclatureCode> outerEanProduct) {
        // Must run inside the executor context, and no event is fired.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        EntityUtil.saveOrUpdateEntity(outerEanProduct);
    }

    @Op
    public static void updateOuterEconomicActivityNomenclatureCodes(
            @Arg("outerEanProducts") @NotNull Collection<ByValue<OuterEconomicActivityNomenclatureCode>> outerEanProducts) {
        // Each code is updated in turn, and none is created here.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        for (ByValue<OuterEconomicActivityNomenclatureCode> outerEanProduct : outerEanProducts) {
            EntityUtil.updateEntity(outerEanProduct);
        }
    }

    @Op
    public static void setDeletedOuterEconomicActivityNomenclatureCode(
            @Arg("outerEanProduct") @NotNull OuterEconomicActivityNomenclatureCode outerEanProduct,
            @Arg("deletedFlag") boolean deletedFlag) {
        outerEanProduct.setDeleted(deletedFlag);
    }

    @Op
    public static void createOrUpdateItemCategory(
            @Arg("itemCategory") @NotNull ByValue<ProductItemCategory> itemCategory) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        ProductItemCategory existingItemCategory = EntityUtil.getOriginalEntity(itemCategory);
        if (existingItemCategory == null) {
            EntityUtil.saveEntity(itemCategory);
            BackEvents.fireItemCategoryCreated(itemCategory.value());
        } else {
            EntityUtil.updateEntity(itemCategory);
            BackEvents.fireItemCategoryUpdated(itemCategory.value());
        }
    }

    @Op
    public static void setDeletedItemCategory(
            @Arg("itemCategory") @NotNull ProductItemCategory itemCategory,
            @Arg("deletedFlag") boolean deletedFlag) {
        // System categories are refused whatever the flag value, so they cannot be undeleted
        // through this call either.
        assertDeleteSystemItemCategory(itemCategory);
        itemCategory.setDeleted(deletedFlag);
        BackEvents.fireItemCategorySetDeleted(itemCategory);
    }

    private static void assertDeleteSystemItemCategory(ProductItemCategory itemCategory) {
        if (itemCategory.isSystem()) {
            throw DisplayableException.error(RestoServerErrors.ProductItemCategory_system_cant_be_deleted, itemCategory.getCode(), itemCategory.getName());
        }
    }
}
