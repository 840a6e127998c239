/*
 * Imports an external menu (RKeeperMenu) into the product catalogue. Categories become
 * ProductCategory, dish and modifier groups become ProductGroup, and dishes and modifiers become
 * Product, each tied to its external code by a MappingElement scoped to a conception. importMenu
 * resolves defaults and replacement chains, then indexes the existing mappings by table and code.
 * It then walks either only the items seen in sales sessions, with their ancestors, or the whole
 * menu, collecting new or changed entities in enitiesToImport and new mappings in newMappings.
 * importUpdates then rebuilds parent links, stamps and saves everything collected, and retires
 * conflicting mappings; productsMap and modifiersMap act as per-run caches so each external code
 * is resolved to one entity.
 */
package resto.transfer.rkeeper;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.store.AccountingCategory;
import resto.back.store.AssemblyChart;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductGroupType;
import resto.back.store.ProductTreeEntity;
import resto.back.store.ProductType;
import resto.back.store.dao.AssemblyChartDao;
import resto.caller.TerminalSessionImpl;
import resto.config.Conception;
import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.ChoiceBinding;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.transfer.ExternalCafeSession;
import resto.transfer.ExternalOrder;
import resto.transfer.ExternalOrderItem;
import resto.transfer.MappingConst;
import resto.transfer.MappingElement;
import resto.transfer.dao.TransferDao;
import resto.transfer.settings.MappingConfig;
import resto.transfer.settings.RkeeperIntegrationConfig;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Mutable, stateful importer: every field below is filled by importMenu and read by the private
 * helpers, so the helpers are only meaningful after initImport and initMappings have run.
 */
public class ImportHelper {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Unbounded date interval, used in checkDuplicated so assembly charts of any period count when
     * choosing between duplicated dishes.
     */
    private static final IntervalCriteria<Date> ALL_DATES = IntervalCriteria.all();

    /**
     * Menu being imported; set at the start of importMenu and read by nearly every helper.
     */
    private @NotNull RKeeperMenu menu;
    /**
     * Stays null when the menu carries no conception code; then mappings are queried for a null
     * conception and number prefixes omit the conception code.
     */
    private @Nullable Conception conception;
    /**
     * First product group of the conception, if any; used as the parent of newly created items and
     * as the parent for items whose external parent key is 0.
     */
    private @Nullable ProductGroup conceptionGroup;
    /**
     * Cooking place matched by name in initImport; used when places are not taken from the menu,
     * or when a dish has stream 0.
     */
    private @Nullable CookingPlaceType defaultCookingPlaceType;
    /**
     * The first non-deleted system accounting category, or the last non-deleted one when none is
     * marked system; given to new dishes and modifiers and to existing ones that have none.
     */
    private @NotNull AccountingCategory defaultAccountingCategory;
    /**
     * Measure unit given to every product created here; chosen in initImport.
     */
    private MeasureUnit measureUnitPortion;

    /**
     * Entity id to mapping, covering both loaded and newly created mappings; addModifiers uses it
     * to tell bindings that came from imported modifier groups apart from bindings added by hand.
     */
    private final Map<Guid, MappingElement> mappingToGuid = Maps.newHashMap();
    /**
     * Mapping table name to external code to mapping; seeded from the database in initMappings and
     * extended by addMappingKey, so lookups in findElement also see mappings created earlier in
     * the same run.
     */
    private final Map<String, Map<Integer, MappingElement>> mappings = Maps.newHashMap();
    // короткий словарь по группе DISH
    private Map<Integer, MappingElement> dishesElements;
    /**
     * Mappings to retire; in importUpdates each one gets its product renamed with the deleted
     * prefix and is then deleted from the database.
     */
    private final Collection<MappingElement> conflictedMappings = Sets.newHashSet();
    /**
     * Entities to save, keyed by id so adding the same entity several times saves it once;
     * findElement also reads it to return the in-memory instance already being changed.
     */
    private final Map<Guid, PersistedEntity> enitiesToImport = Maps.newHashMap();
    /**
     * Mappings created in this run, saved after the entities in importUpdates.
     */
    private final List<MappingElement> newMappings = Lists.newArrayList();
    /**
     * External dish or dish-group code to the entity resolved in this run; deleted codes of a
     * replacement chain are also put here pointing to the surviving product.
     */
    private final Map<Integer, ProductTreeEntity> productsMap = Maps.newHashMap();
    /**
     * External modifier or modifier-group code to the entity resolved in this run;
     * makeMenuItemsHierarhy rebuilds modifier parents from it.
     */
    private final Map<Integer, ProductTreeEntity> modifiersMap = Maps.newHashMap();
    /**
     * Final code of a replacement chain to every deleted code that leads to it, built in
     * initImport and read by processProduct to reuse the product of a replaced dish.
     */
    private final Map<Integer, Set<Integer>> replacesMap = Maps.newHashMap();

    private EntityManager em;
    private RkeeperIntegrationConfig config;

    /**
     * Runs one import: configuration, defaults and replacement chains, then existing mappings,
     * then either the sales-driven path or the full-menu path, and finally the save; any
     * DisplayableException from initImport or processProduct stops the run before anything is
     * saved.
     */
    public void importMenu(@NotNull RKeeperMenu rkMenu, @Nullable List<ExternalCafeSession> sessions) {

        // The configuration is reloaded on every import and must be loaded before the integration
        // settings are read.
        MappingConfig.INSTANCE.load();
        config = MappingConfig.INSTANCE.getRkeeperIntegrationConfig();

        em = RestoServiceLocator.get(EntityManager.class);

        menu = rkMenu;
        // initImport has to come before initMappings because the mappings are queried by the
        // conception it resolves.
        initImport();
        initMappings();
        // With sessions, only sold items and their ancestors are imported; an empty list imports
        // no items but still marks deleted dishes and fixes replacement mappings. Without
        // sessions, categories are loaded first, then modifiers, so that modifier groups are
        // usually already mapped when addModifiers runs for dishes.
        if (sessions != null) {
            loadFromSessions(sessions);
            processDeletedAndReplaces();
        } else {
            loadCategories();
            loadModifiers();
            loadProducts();
        }
        // Nothing has been written to the database before this call, apart from the immediate
        // mapping and name updates done in processDeletedAndReplaces.
        importUpdates();
    }

    /**
     * Сохраняем изменения
     */
    private void importUpdates() {
        // The count logged here excludes entities that makeMenuItemsHierarhy adds when it changes
        // parents.
        LOG.info("Created/updated: " + enitiesToImport.size());

        // Runs before the save loop because setParent adds the entities whose parent changed to
        // enitiesToImport, and those must be saved in the same pass.
        makeMenuItemsHierarhy();

        // One timestamp and one user are shared by all saved entities, so a whole import carries
        // the same modification time.
        final Date currentDate = new Date();
        final User currentUser = TerminalSessionImpl.getUserSafe();
        for (PersistedEntity entity : enitiesToImport.values()) {
            if (entity instanceof ProductTreeEntity) {
                ((ProductTreeEntity) entity).setUserModified(currentUser);
            }
            entity.setModified(currentDate);
            entity.mergeSaveOrUpdate();
        }
        LOG.info("created external keys: " + newMappings.size());
        // Mappings are saved after their entities, so each mapping's native id refers to an entity
        // that has already been stored.
        for (MappingElement element : newMappings) {
            element.mergeSaveOrUpdate();
        }

        // newMappings is saved first, so a mapping created and then superseded within this same
        // run already exists when it is deleted here.
        if (!conflictedMappings.isEmpty()) {
            LOG.warn.format("Find conflicted mappings: %s", conflictedMappings.size());
            for (MappingElement element : conflictedMappings) {
                markNameAsConflicted(element);
                em.delete(em.getStrict(MappingElement.class, element.getId()));
            }
        }
        LOG.info("Import finished");
    }

    /**
     * Заполнить собранными из продаж элементами
     *
     * @param sessions - продажи
     */
    private void loadFromSessions(@NotNull List<ExternalCafeSession> sessions) {

        // Sets collapse repeated sales of the same code, so each code is processed once regardless
        // of how often it was sold.
        final Set<Integer> modifiersInSales = Sets.newHashSet();
        final Set<Integer> dishesInSales = Sets.newHashSet();
        for (ExternalCafeSession session : sessions) {
            for (ExternalOrder order : session.getOrders()) {
                for (ExternalOrderItem item : order.getItems()) {
                    // модификатор 1-го порядка или включенный в тело блюда
                    if (item.isModifier() || item.getSoldWithItemNumber() != null) {
                        // Modifiers and items sold together with another item are both resolved
                        // against the modifier list, not the dish list.
                        modifiersInSales.add(item.getDishId());
                    } else {
                        dishesInSales.add(item.getDishId());
                    }
                }
            }
        }
        final Set<Integer> dishesNotExist = Sets.newHashSet();
        final Set<Integer> modifiersNotExist = Sets.newHashSet();
        RKeeperItem item;

        // An active entry that is a group, or a code missing from the active list, falls back to
        // the deleted list; a code absent from both is only counted.
        for (int dish : dishesInSales) {
            item = menu.getMenuItems().get(dish);
            if (item == null || item.isGroup()) { // меню неполное: добавляем из удаленных
                item = menu.getMenuItemsDeleted().get(dish);
                if (item == null) {
                    dishesNotExist.add(dish);
                } else { // используется удаленное блюдо
                    processDeletedProductDeep(item);
                }
            } else { // используется обычное блюдо
                processProductDeep(item);
            }
        }
        // Modifiers are looked up only among active modifiers; a code that resolves to a modifier
        // group counts as missing.
        for (int modifier : modifiersInSales) {
            item = menu.getModifiers().get(modifier);
            if (item == null || item.isModifierGroup()) {
                modifiersNotExist.add(modifier);
            } else {
                    processModifierDeep(item);
                }
            }
            // Missing codes are only logged as counts; the import continues with whatever could be
            // resolved.
            if (!dishesNotExist.isEmpty() || !modifiersNotExist.isEmpty()) {
                LOG.error.format("Munu not full: dishesNotExist=%d, modifiersNotExist=%d", dishesNotExist.size(), modifiersNotExist.size());
            }
        }


    /**
     * Deleted categories are skipped unless the menu asks to load deleted items.
     */
    private void loadCategories() {
        for (RKeeperItem category : menu.getCategories().values()) {
            if (menu.isLoadDeleted() || !category.isDeleted()) {
                processCategory(category);
            }
        }
    }

    /**
     * Returns the mapped category, creating it when no mapping exists. Because && binds tighter
     * than ||, a change in the deleted flag triggers an update even when renaming is off; the name
     * is only rewritten when renaming is on. An unchanged category is returned without being added
     * to the import.
     */
    private ProductCategory processCategory(@NotNull RKeeperItem category) {
        ProductCategory productCategory = findElement(ProductCategory.class, category.getSifr(), false);
        if (productCategory == null) {
            productCategory = new ProductCategory(Guid.next(), category.getName());
            productCategory.setDeleted(category.isDeleted());
            addToImport(productCategory, category.getSifr());
        } else if (config.isRenameProductCategory() && !Objects.equal(productCategory.getName(), category.getName())
                || productCategory.isDeleted() != category.isDeleted()
                ) {
            if (config.isRenameProductCategory()) {
                productCategory.setNameLocal(category.getName());
            }
            productCategory.setDeleted(category.isDeleted());
            addToImport(productCategory, category.getSifr());
        }
        return productCategory;
    }

    private void loadModifiers() {
        for (RKeeperItem item : menu.getModifiers().values()) {
            if (!item.isDeleted() || menu.isLoadDeleted()) {
                if (item.isModifierGroup()) {
                    processModifierGroup(item);
                } else {
                    processModifier(item);
                }
            }
        }
    }

    /**
     * Обработать группу модификаторов
     *
     * @param item - элемент
     * @return - группа модификаторов
     */
    private ProductGroup processModifierGroup(@NotNull RKeeperItem item) {

        // A cached Product under the same code is not returned here; processing continues and the
        // cache entry is overwritten with the group.
        final ProductTreeEntity productTreeEntity = modifiersMap.get(item.getSifr());
        if (productTreeEntity != null && productTreeEntity instanceof ProductGroup) {
            return (ProductGroup) productTreeEntity;
        }

        // Modifier groups use the same localized group prefix as dish groups, so num depends only
        // on the code and conception.
        final String num = getModifierGroupPrefix(item.getSifr());

        // isModifier true makes findElement search the modifier table, so a dish group with the
        // same external code is not found here.
        ProductGroup group = findElement(ProductGroup.class, item.getSifr(), true);
        if (group == null) {
            // New groups hang under the conception group, which may be null; makeMenuItemsHierarhy
            // sets the final parent later.
            group = new ProductGroup(conceptionGroup, item.getName(), null, false);
            group.setUserCreated(TerminalSessionImpl.getUserSafe());
            group.setNum(num);
            group.setType(ProductGroupType.MODIFIERS);
            group.setLocalId(item.getSifr());
            group.setDeleted(item.isDeleted());
            addToImport(group, item.getSifr());
        } else if (!Objects.equal(group.getName(), item.getName())
                || !Objects.equal(group.getNum(), num)
                || group.isDeleted() != item.isDeleted()
                || group.getType() != ProductGroupType.MODIFIERS) {
            // All tracked fields are overwritten together, so one differing field rewrites all of
            // them.
            group.setDeleted(item.isDeleted());
            group.setNameLocal(item.getName());
            group.setNum(num);
            group.setType(ProductGroupType.MODIFIERS);
            addToImport(group, item.getSifr());
        }
        // Cached even when nothing changed, so later calls for this code return immediately and
        // makeMenuItemsHierarhy can place it.
        modifiersMap.put(item.getSifr(), group);
        return group;
    }

    /**
     * Обработать модификатор
     *
     * @param item - элемент
     * @return - модификатор
     */
    @NotNull
    private Product processModifier(@NotNull RKeeperItem item) {

        // Same cache rule as for groups: only a Product entry short-circuits.
        final ProductTreeEntity productTreeEntity = modifiersMap.get(item.getSifr());
        if (productTreeEntity != null && productTreeEntity instanceof Product) {
            return (Product) productTreeEntity;
        }

        final String num = getModifierPrefix(item.getSifr());

        Product product = findElement(Product.class, item.getSifr(), true);
        if (product == null) {
            product = new Product(Guid.next(), ProductType.MODIFIER, item.getName(), measureUnitPortion, num);
            product.setUserCreated(TerminalSessionImpl.getUserSafe());
            product.setParent(conceptionGroup);
            // Modifiers take their price from getRealPrice, while dishes use getPrice; the update
            // check below compares against the same getRealPrice value.
            product.setDefaultSalePrice(item.getRealPrice());
            // Modifiers are never left in the menu by default; the update branch below forces the
            // flag back to false whenever it is set.
            product.setDefaultIncludedInMenu(false);
            product.setLocalId(item.getSifr());
            product.setDeleted(item.isDeleted());
            product.setAccountingCategory(this.defaultAccountingCategory);
            addToImport(product, item.getSifr());
        } else {
            // An existing modifier is rewritten when any tracked field differs, when it sits in
            // the menu, has another type, or lacks an accounting category; an existing accounting
            // category is kept.
            if (!Objects.equal(product.getName(), item.getName())
                    || !Objects.equal(product.getNum(), num)
                    || product.isDeleted() != item.isDeleted()
                    || !DecimalUtils.areEqual(product.getDefaultSalePrice(), item.getRealPrice())
                    || product.isDefaultIncludedInMenu()
                    || product.getType() != ProductType.MODIFIER
                    || product.getAccountingCategory() == null) {

                product.setDeleted(item.isDeleted());
                product.setNameLocal(item.getName());
                product.setNum(num);
                product.setDefaultSalePrice(item.getRealPrice());
                product.setDefaultIncludedInMenu(false);
                product.setType(ProductType.MODIFIER);
                if (product.getAccountingCategory() == null) {
                    product.setAccountingCategory(this.defaultAccountingCategory);
                }
                addToImport(product, item.getSifr());
            }
        }
        // Cached whether it was created, updated or unchanged.
        modifiersMap.put(item.getSifr(), product);
        return product;
    }

    /**
     * Обработать блюда и группы
     */
    private void loadProducts() {
        // активные
        for (RKeeperItem item : menu.getMenuItems().values()) {
            // Every active menu item is processed, without a deleted-flag check; groups and dishes
            // are told apart by isGroup.
            if (item.isGroup()) {
                processProductGroup(item);
            } else {
                processProduct(item);
            }
        }
        // удаленные
        if (menu.isLoadDeleted()) {
            // Deleted items are loaded only on request, and their group status is decided by
            // isDeletedMenuItemIsGroup, because the deleted list mixes groups and dishes.
            for (RKeeperItem item : menu.getMenuItemsDeleted().values()) {
                if (isDeletedMenuItemIsGroup(item)) {
                    processProductGroup(item);
                } else {
                    processDeletedProduct(item);
                }
            }
        }
        // Runs after all products, so replacement conflicts are checked against mappings created
        // in this run as well.
        processDeletedAndReplaces();
    }

    private boolean isDeletedMenuItemIsGroup(@NotNull RKeeperItem item) {
        // A deleted item with category 0 and no replacement is treated as a group, unless its code
        // already has a dish mapping; then the mapped entity decides. Example: category 0, no
        // replacement, mapped to a Product gives false.
        boolean isGroup = item.getCateg() == 0 && item.getReplace() == null;
        final MappingElement el = dishesElements.get(item.getSifr());
        if (el != null) {
            // если элемент уже сопоставлен, решает тип сопоставленной сущности
            final PersistedEntity entity = em.get(PersistedEntity.class, el.getNativeElementId());
            isGroup = entity instanceof ProductGroup;
        }
        return isGroup;
    }

    private void processDeletedAndReplaces() {
        // отключаем удаленные блюда/группы
        final Map<Integer, MappingElement> groups = mappings.get(MappingConst.R_KEEPER_DISH_GROUP.getName());

        // Runs over all deleted items regardless of isLoadDeleted, since it only changes entities
        // that are already mapped.
        for (RKeeperItem item : menu.getMenuItemsDeleted().values()) {
            final MappingElement mappingElement = dishesElements.get(item.getSifr());
            // Without a replacement, the mapped dish entity is marked deleted; when there is no
            // dish mapping, the group mapping under the same code is tried.
            if (item.getReplace() == null) {
                checkDeleted(ProductTreeEntity.class, mappingElement);
                if (mappingElement == null && groups != null) {
                    checkDeleted(ProductGroup.class, groups.get(item.getSifr()));
                }
            } else {
                // замена сопоставлена с другим продуктом: пишем ERROR и переназначаем на продукт удаленного блюда
                final MappingElement replaceMapingElement = dishesElements.get(item.getReplace());
                // Acts only when both codes are mapped to different entities and the replacement
                // is not itself deleted. Example: deleted 10 with replacement 20, 10 mapped to A
                // and 20 to B: B is renamed with the deleted prefix and mapping 20 is repointed to
                // A and saved immediately.
                if (replaceMapingElement != null && mappingElement != null
                        && !Objects.equal(replaceMapingElement.getNativeElementId(), mappingElement.getNativeElementId())) {

                    if (!menu.getMenuItemsDeleted().containsKey(item.getReplace())) {
                        LOG.error.format("Deleted menu item %d map to %s with replace %d map to another product %s",
                                item.getSifr(),
                                em.get(ProductTreeEntity.class, mappingElement.getNativeElementId()),
                                item.getReplace(),
                                em.get(ProductTreeEntity.class, replaceMapingElement.getNativeElementId()));
                        markNameAsConflicted(replaceMapingElement);
                        replaceMapingElement.setNativeElementId(mappingElement.getNativeElementId());
                        replaceMapingElement.mergeSaveOrUpdate();
                    }
                }
            }
        }
    }

    /**
     * Пометить сопоставленный элемент удаленным, если он еще не удален
     *
     * @param mappingElement - элемент сопоставление
     */
    private <T extends ProductTreeEntity> void checkDeleted(@NotNull Class<T> cls,
                                                            @Nullable MappingElement mappingElement) {
        // A missing mapping, a missing entity or an already deleted entity leaves everything
        // unchanged.
        if (mappingElement == null) {
            return;
        }
        final T product = em.get(cls, mappingElement.getNativeElementId());
        if (product != null && !product.isDeleted()) {
            product.setDeleted(true);
            // Put straight into enitiesToImport instead of addToImport, so no mapping is created
            // or checked for it.
            enitiesToImport.put(product.getId(), product);
        }
    }

    /**
     * Обработать группу.
     *
     * @param item - элемент
     * @return - группа блюд
     */
    @NotNull
    private ProductGroup processProductGroup(@NotNull RKeeperItem item) {

        // Only a cached ProductGroup short-circuits; a cached Product under the same code is
        // replaced by the group at the end.
        final ProductTreeEntity productTreeEntity = productsMap.get(item.getSifr());
        if (productTreeEntity instanceof ProductGroup) {
            return (ProductGroup) productTreeEntity;
        }

        // Deletion is decided by presence in the deleted list, not by the item's own flag, so a
        // code listed as both active and deleted ends up marked deleted.
        final RKeeperItem deletedGroup = menu.getMenuItemsDeleted().get(item.getSifr());
        boolean isDeleted = deletedGroup != null;

        final String num = getDishGroupPrefix(item.getSifr());

        // isModifier false searches the dish-group table, keeping dish groups apart from modifier
        // groups with the same code.
        ProductGroup group = findElement(ProductGroup.class, item.getSifr(), false);
        if (group == null) {
            group = new ProductGroup(conceptionGroup, item.getName(), null, false);
            group.setUserCreated(TerminalSessionImpl.getUserSafe());
            group.setNum(num);
            group.setCode(item.getCode());
            group.setType(ProductGroupType.PRODUCTS);
            group.setLocalId(item.getSifr());
            // New groups also carry the external code as local id, like dishes and modifiers.
            group.setDeleted(isDeleted);
            addToImport(group, item.getSifr());
        } else if (!Objects.equal(group.getName(), item.getName())
                || !Objects.equal(group.getNum(), num)
                || !Objects.equal(group.getCode(), item.getCode())
                || group.getType() != ProductGroupType.PRODUCTS
                || group.isDeleted() != isDeleted) {
            group.setNameLocal(item.getName());
            group.setNum(num);
            group.setCode(item.getCode());
            group.setType(ProductGroupType.PRODUCTS);
            group.setDeleted(isDeleted);
            addToImport(group, item.getSifr());
        }

        // Cached even when unchanged, so loadGroup calls from several dishes under the same group
        // resolve it once.
        productsMap.put(item.getSifr(), group);

        return group;
    }

    /**
     * Обработать блюдо и все не обработанные категории вверх
     *
     * @param item - элемент
     */
    @NotNull
    private Product processProductDeep(@NotNull RKeeperItem item) {
        // Walks up the parent keys, creating or updating each ancestor group; loadGroup returns 0
        // for the root or for an unknown key, which ends the loop.
        int key = item.getParent();
        while (key != 0) {
            key = loadGroup(key);
        }
        // загружаем привязанный модификатор
        if (item.getLink() != 0 && menu.getModifiers().get(item.getLink()) != null) {
            processModifierGroup(menu.getModifiers().get(item.getLink()));
        }
        return processProduct(item);
    }

    /**
     * Обработать удаленное блюдо и все не обработанные категории вверх
     *
     * @param item - элемент
     */
    @NotNull
    private Product processDeletedProductDeep(@NotNull RKeeperItem item) {
        // Ancestors of a deleted dish are resolved the same way as for active dishes; no linked
        // modifier group is loaded here.
        int key = item.getParent();
        while (key != 0) {
            key = loadGroup(key);
        }
        return processDeletedProduct(item);
    }

    /**
     * Обработать модификатор и все не обработанные категории вверх
     *
     * @param item - элемент
     */
    @NotNull
    private Product processModifierDeep(@NotNull RKeeperItem item) {
        // Modifier parents are resolved only among modifier groups, never among dish groups.
        int key = item.getParent();
        while (key != 0) {
            key = loadModifierGroup(key);
        }
        return processModifier(item);
    }

    /**
     * Обработать группу и вернуть её родительскую группу
     *
     * @param key - ключ
     * @return - ключ родительской группы
     */
    private int loadGroup(int key) {
        // An active entry is accepted only when it is a group; otherwise the deleted list is
        // tried, and any deleted entry with that key is taken as a group.
        RKeeperItem item = menu.getMenuItems().get(key);
        // обработка предка
        if (item != null && item.isGroup()) {
            processProductGroup(item);
            return item.getParent();
        }
        item = menu.getMenuItemsDeleted().get(key);
        if (item != null) {
            processProductGroup(item);
            return item.getParent();
        }
        // An unknown key is logged and reported as the root, so the walk stops without failing the
        // import.
        LOG.warn.format("Failed find group: %s", key);
        return 0;
    }

    /**
     * Обработать группу и вернуть её родительскую группу
     *
     * @param key - ключ
     * @return - ключ родительской группы
     */
    private int loadModifierGroup(int key) {
        // Unlike loadGroup, the deleted list is not consulted for modifier groups.
        final RKeeperItem item = menu.getModifiers().get(key);
        // обработка предка
        if (item != null && item.isModifierGroup()) {
            processModifierGroup(item);
            return item.getParent();
        }
        LOG.warn.format("Failed find modifier group: %s", key);
        return 0;
    }

    /**
     * Picks between two products when a dish's own code and a deleted code it replaces are mapped
     * to different products. The one that is not deleted wins; when both share the same deletion
     * state, the other product wins only if it is used in assembly charts and this one is not.
     * Example: product deleted, the other active, returns the other.
     */
    @NotNull
    private Product checkDuplicated(@NotNull Product product, int itemSifr, int deletedSifr) {
        final MappingElement mappingItem = dishesElements.get(itemSifr);
        final MappingElement deletedMappingItem = dishesElements.get(deletedSifr);
        if (deletedMappingItem != null && mappingItem != null &&
                !Objects.equal(mappingItem.getNativeElementId(), deletedMappingItem.getNativeElementId())) {
            final PersistedEntity itemDuplicated = em.get(PersistedEntity.class, mappingItem.getNativeElementId());
            if (itemDuplicated != null && itemDuplicated instanceof Product) {
                LOG.error.format("Find duplicated %s, id1=%s, id2=%s, key=%d", product, product.getId(), itemDuplicated.getId(), itemSifr);
                if (!product.isDeleted() && itemDuplicated.isDeleted()) {
                    return product;
                } else if (product.isDeleted() && !itemDuplicated.isDeleted()) {
                    return (Product) itemDuplicated;
                } else {
                    final AssemblyChartDao assemblyChartDao = RestoServiceLocator.get(AssemblyChartDao.class);
                    final Product itemDuplicatedProduct = (Product) itemDuplicated;
                    final Collection<AssemblyChart> duplicatedCharts = assemblyChartDao.searchByContainedProduct(ALL_DATES, itemDuplicatedProduct);
                    final Collection<AssemblyChart> productCharts = assemblyChartDao.searchByContainedProduct(ALL_DATES, product);
                    if (!duplicatedCharts.isEmpty() && productCharts.isEmpty()) {
                        LOG.error.format("Set duplicated dishes with AssemblyChart: %s, id=%s", itemDuplicatedProduct, itemDuplicatedProduct.getId());
                        LOG.error.format("Without AssemblyChart %s, id=%s", product, product.getId());
                        return itemDuplicatedProduct;
                    }
                }
            }
        }
        return product;
    }

    /**
     * Resolves an active dish to a product, reusing the product of a deleted dish it replaces, and
     * creates or updates it. Every code it covers gets a mapping, even when nothing changed.
     */
    @NotNull
    private Product processProduct(@NotNull RKeeperItem item) {

        // A cached group under this code does not short-circuit; the dish is processed and
        // replaces it in the cache.
        final ProductTreeEntity productTreeEntity = productsMap.get(item.getSifr());
        if (productTreeEntity != null && productTreeEntity instanceof Product) {
            return (Product) productTreeEntity;
        }

        Product product = null;
        // ищем замену если она существует
        final Set<Integer> deletes = replacesMap.get(item.getSifr());
        if (deletes != null) {
            for (int deletedSifr : deletes) {
                product = findElement(Product.class, deletedSifr, false);
                if (product != null) {
                    product = checkDuplicated(product, item.getSifr(), deletedSifr);
                    break;
                }
            }
        }

        // With no replaced product found, the dish's own mapping is used.
        if (product == null) {
            product = findElement(Product.class, item.getSifr(), false);
        }

        // When places come from the menu, the stream code is looked up in the cooking-place
        // mappings; otherwise the default is used for every dish.
        CookingPlaceType cookingPlaceType = this.menu.isLoadCookingPlaceFromMenu()
                ? findElement(CookingPlaceType.class, item.getStream(), false)
                : defaultCookingPlaceType;
        // Stream 0 means no place in the menu, so the default applies even when places come from
        // the menu.
        if (cookingPlaceType == null && item.getStream() == 0) {
            cookingPlaceType = defaultCookingPlaceType;
        }

        final String num = getDishPrefix(item.getSifr());

        // если категория не сопоставлена, обрабатываем ее из категорий меню
        ProductCategory category = findElement(ProductCategory.class, item.getCateg(), false);
        // An unmapped category that exists in the menu is created on demand, so a dish never waits
        // for loadCategories.
        if (category == null && menu.getCategories().containsKey(item.getCateg())) {
            category = processCategory(menu.getCategories().get(item.getCateg()));
        }

        // An unmapped non-zero stream stops the whole import with a displayable error; nothing has
        // been saved at this point, because saving happens only in importUpdates.
        if(cookingPlaceType == null && item.getStream() != 0 && menu.isLoadCookingPlaceFromMenu()) {
            throw new DisplayableException(String.format(
                    LocalizationUtil.getMessage(RestoServerErrors.FoundAPlacePrint), item.getStream()));
        }

        // New dishes take the menu price, code, alt name and category, plus the included-in-menu
        // flag only when the config imports it.
        if (product == null) {
            product = new Product(Guid.next(), ProductType.DISH, item.getName(), measureUnitPortion, num);
            product.setUserCreated(TerminalSessionImpl.getUserSafe());
            product.setParent(conceptionGroup);
            product.setPlaceType(cookingPlaceType);
            product.setCode(item.getCode());
            product.setFullName(item.getAltName());
            product.setDefaultSalePrice(item.getPrice());
            if (config.isImportIncludedInMenu()) {
                product.setDefaultIncludedInMenu(item.isIncludedInMenu());
            }
            product.setCategory(category);
            product.setLocalId(item.getSifr());
            // Modifiers are attached before addToImport, so the saved product already carries its
            // binding.
            addModifiers(product, item);
            product.setAccountingCategory(this.defaultAccountingCategory);
            addToImport(product, item.getSifr());
        } else {
            // The addModifiers call in this condition changes the product when it is reached; it
            // is skipped when an earlier clause is already true, which is why the body calls
            // addModifiers again. The place-type clause reads (reassign and from menu, or no
            // place) and different place. A deleted product is always undeleted.
            if (!Objects.equal(product.getName(), item.getName())
                    || !Objects.equal(product.getNum(), num)
                    || !Objects.equal(product.getFullName(), item.getAltName())
                    || (config.isImportIncludedInMenu() && product.isDefaultIncludedInMenu() != item.isIncludedInMenu())
                    || !DecimalUtils.areEqual(product.getDefaultSalePrice(), item.getPrice())
                    || !Objects.equal(product.getCode(), item.getCode())
                    || addModifiers(product, item)
                    || product.getType() != ProductType.DISH
                    || (config.isReAssignCookingPlace() && this.menu.isLoadCookingPlaceFromMenu()
                    || product.getPlaceType() == null) && !Objects.equal(product.getPlaceType(), cookingPlaceType)
                    || !Objects.equal(product.getCategory(), category)
                    || product.isDeleted()
                    || product.getAccountingCategory() == null) {

                // The whole set of tracked fields is rewritten once any one of them differs.
                product.setNameLocal(item.getName());
                product.setNum(num);
                product.setFullName(item.getAltName());
                if (config.isImportIncludedInMenu()) {
                    product.setDefaultIncludedInMenu(item.isIncludedInMenu());
                }
                product.setDefaultSalePrice(item.getPrice());
                product.setCode(item.getCode());
                product.setType(ProductType.DISH);
                product.setCategory(category);
                product.setDeleted(false);
                addModifiers(product, item);
                // назначаем место печати, если разрешено переназначение из меню или оно не задано
                // при таком подходе нельзя вручную удалить место печати, оно будет добавляться (автоматически) опять
                if ((config.isReAssignCookingPlace() && this.menu.isLoadCookingPlaceFromMenu() || product.getPlaceType() == null)
                        && cookingPlaceType != null) {
                    product.setPlaceType(cookingPlaceType);
                }
                if (product.getAccountingCategory() == null) {
                    product.setAccountingCategory(this.defaultAccountingCategory);
                }
                addToImport(product, item.getSifr());
            }
        }
        // Cached under its own code; addMappingKey also runs for unchanged products, so a dish
        // reached through a replaced code gains a mapping for its current code.
        productsMap.put(item.getSifr(), product);

        addMappingKey(product, item.getSifr());
        // Each deleted code that leads here is pointed at this product, both in the cache and in
        // the mappings.
        if (deletes != null) {
            for (int key : deletes) {
                productsMap.put(key, product);
                addMappingKey(product, key);
            }
        }

        return product;
    }

    @NotNull
    private Product processDeletedProduct(@NotNull RKeeperItem item) {

        // Cached products are returned at once, including ones cached under a deleted code by
        // processProduct.
        final ProductTreeEntity productTreeEntity = productsMap.get(item.getSifr());
        if (productTreeEntity != null && productTreeEntity instanceof Product) {
            return (Product) productTreeEntity;
        }

        final Set<Integer> replaces = Sets.newHashSet();
        // Follows the replacement chain through deleted items, collecting the codes of deleted
        // items that are followed by another deleted item. Example: 5 replaced by 7, 7 deleted
        // with no replacement: replaceSifr becomes 7, item becomes item 7 and replaces is {5}, so
        // the product is built from item 7 and code 5 is mapped to it.
        if (item.getReplace() != null) {
            // сохраняем и переходим к цепочке замен
            replaces.add(item.getSifr());
            // двигаемся по цепочке
            int replaceSifr = item.getReplace();
            RKeeperItem replaceItem = menu.getMenuItemsDeleted().get(item.getReplace());
            while (replaceItem != null && replaceItem.getReplace() != null) {
                replaceSifr = replaceItem.getReplace();
                replaceItem = menu.getMenuItemsDeleted().get(replaceItem.getReplace());
                if (replaceItem != null) {
                    replaces.add(replaceItem.getSifr());
                }
            }

            // A chain that ends at an active dish is handed over to processProduct, which already
            // knows the chain through replacesMap.
            if (menu.getMenuItems().containsKey(replaceSifr)) {
                return processProduct(menu.getMenuItems().get(replaceSifr));
            } else if (replaceItem != null) {
                item = replaceItem;
            } else {
                // A replacement found in neither list is logged, and the original deleted item is
                // imported as is.
                LOG.error.format("deleted item=%d contain replace=%d", item.getSifr(), item.getReplace());
            }
        }

        final String num = getDishPrefix(item.getSifr());

        ProductCategory category = findElement(ProductCategory.class, item.getCateg(), false);
        if (category == null && menu.getCategories().containsKey(item.getCateg())) {
            category = processCategory(menu.getCategories().get(item.getCateg()));
        }

        // The product is looked up by the code of the item in hand, which after a chain is the
        // last deleted item, not the original one.
        Product product = findElement(Product.class, item.getSifr(), false);
        if (product == null) {
            // Deleted dishes are created already deleted, with the default cooking place and
            // without modifiers or an accounting category.
            product = new Product(Guid.next(), ProductType.DISH, item.getName(), measureUnitPortion, num);
            product.setUserCreated(TerminalSessionImpl.getUserSafe());
            product.setParent(conceptionGroup);
            product.setCode(item.getCode());
            product.setCategory(category);
            product.setDeleted(true);
            product.setLocalId(item.getSifr());
            product.setDefaultSalePrice(item.getPrice());
            product.setPlaceType(defaultCookingPlaceType);
            addToImport(product, item.getSifr());
        } else {
            // An existing product is rewritten when a tracked field differs, when it has no place
            // while a default exists, or when it is still active; an existing place is never
            // replaced.
            if (!Objects.equal(product.getName(), item.getName())
                    || !Objects.equal(product.getNum(), num)
                    || !Objects.equal(product.getCode(), item.getCode())
                    || product.getType() != ProductType.DISH
                    || !Objects.equal(product.getCategory(), category)
                    || product.getPlaceType() == null && defaultCookingPlaceType != null
                    || !product.isDeleted()) {

                product.setNameLocal(item.getName());
                product.setNum(num);
                product.setCode(item.getCode());
                product.setType(ProductType.DISH);
                product.setCategory(category);
                product.setDeleted(true);
                if (product.getPlaceType() == null) {
                    product.setPlaceType(defaultCookingPlaceType);
                }
                addToImport(product, item.getSifr());
            }
        }
        productsMap.put(item.getSifr(), product);

        // обновляем, даже если product не менялся
        for (int key : replaces) {
            // Cache entries and mappings are added even for codes whose product did not change, so
            // every code in the chain resolves to the same product.
            productsMap.put(key, product);
            addMappingKey(product, key);
        }

        return product;
    }

    /**
     * Выстраиваем иерархию блюд по иерархии из R-Keeper
     */
    private void makeMenuItemsHierarhy() {
        // активные блюда/группы
        final Set<ProductTreeEntity> notDeletedProducts = Sets.newHashSet();
        // First pass places only entities whose code is in the active list, remembering them so
        // the deleted pass below does not move them again under a deleted code's parent.
        for (Map.Entry<Integer, ProductTreeEntity> p : productsMap.entrySet()) {
            final RKeeperItem item = menu.getMenuItems().get(p.getKey());
            if (item != null) {
                setParent(p.getKey(), item.getParent(), p.getValue(), productsMap);
                notDeletedProducts.add(p.getValue());
            }
        }
        // только для удаленных блюд/групп, активных раньше не было
        for (Map.Entry<Integer, ProductTreeEntity> p : productsMap.entrySet()) {
            // Deleted codes only place entities not already placed by an active code; several
            // deleted codes of one chain can still each set the parent in turn.
            final RKeeperItem item = menu.getMenuItemsDeleted().get(p.getKey());
            if (item != null && !notDeletedProducts.contains(p.getValue())) {
                setParent(p.getKey(), item.getParent(), p.getValue(), productsMap);
            }
        }
        // модификаторы
        for (Map.Entry<Integer, ProductTreeEntity> p : modifiersMap.entrySet()) {
            // Every key here came from an item of getModifiers, so the lookup finds the item.
            final RKeeperItem item = menu.getModifiers().get(p.getKey());
            setParent(p.getKey(), item.getParent(), p.getValue(), modifiersMap);
        }
    }

    /**
     * Устанавливаем необходимое родительское значение
     *
     * @param parentKey     - ключ к основному словарю
     * @param persistedItem - объект которого нужно установить
     */
    private void setParent(int key, int parentKey, @NotNull ProductTreeEntity persistedItem,
                           Map<Integer, ProductTreeEntity> itemsMap) {

        // Parent groups are looked up only among the items resolved in this run; a non-group entry
        // or a missing key yields null, which leaves the entity's parent unchanged.
        ProductTreeEntity group = null;
        if (parentKey != 0) {
            group = itemsMap.get(parentKey);
        }
        setParent(key, parentKey, persistedItem, group instanceof ProductGroup ? (ProductGroup) group : null);
    }

    /**
     * Устанавливаем необходимое родительское значение
     *
     * @param parentKey     - ключ к основному словарю
     * @param persistedItem - объект которого нужно установить
     * @param parentGroup   - группа которая будет установлена
     */
    private void setParent(int key, int parentKey, @NotNull ProductTreeEntity persistedItem,
                           @Nullable ProductGroup parentGroup) {
        // Parent key 0 means the root, so the conception group is used, possibly null; a non-zero
        // key that did not resolve keeps the current parent.
        ProductGroup parent = conceptionGroup;
        if (parentKey != 0) {
            // не загружена/ошибка - не назначаем концепцию
            parent = parentGroup;
            if (parent == null) {
                return;
            }
        }
        // Only a real change is saved, and addToImport also makes sure the key's mapping points to
        // this entity.
        if (!Objects.equal(persistedItem.getParent(), parent)) {
            persistedItem.setParent(parent);
            addToImport(persistedItem, key);
        }
    }

    /**
     * @return - изменились ли модификаторы продукта
     */
    private boolean addModifiers(@NotNull ProductTreeEntity product, @NotNull RKeeperItem menuItem) {

        // Dishes without a positive link keep their bindings unchanged and report no change.
        if (menuItem.getLink() > 0) {
            // Looks for the mapped modifier group first, then builds it from the menu if the menu
            // has it.
            ProductGroup modifierGroup = findElement(ProductGroup.class, menuItem.getLink(), true);
            if (modifierGroup == null) {
                RKeeperItem modifierGroupItem = menu.getModifiers().get(menuItem.getLink());
                if (modifierGroupItem != null) {
                    modifierGroup = processModifierGroup(modifierGroupItem);
                }
            }
            if (modifierGroup == null) {
                return false;
            }

            // Only bindings whose modifier is a mapped entity are considered import-owned;
            // bindings to other modifiers are kept.
            final List<ChoiceBinding> toDelete = Lists.newArrayList();
            for (ChoiceBinding choiceBinding : product.getModifiers()) {
                if (mappingToGuid.containsKey(choiceBinding.getModifier().getId())) {
                    toDelete.add(choiceBinding);
                }
            }
            // The bindings are unchanged only when exactly one owned binding exists and it points
            // to the same group. Example: two owned bindings are both removed, one new binding is
            // added and true is returned.
            if (toDelete.size() != 1 || !Objects.equal(toDelete.get(0).getModifier(), modifierGroup)) {
                product.removeModifiers(toDelete);
                product.addModifiers(Arrays.asList(new ChoiceBinding(modifierGroup, menuItem.isRequiredModirier())));
                return true;
            }
        }

        return false;
    }

    /**
     * Инициализация необходимых данных для итмпорта
     */
    private void initImport() {
        // Matches the conception by code among non-deleted conceptions, stopping at the first
        // match; an unknown code stops the import with a displayable error.
        String conceptionCode = menu.getConception();
        if (conceptionCode != null) {
            for (Conception c : em.getAllNotDeletedCopy(Conception.class)) {
                if (conceptionCode.equals(c.getCode())) {
                    conception = c;
                    break;
                }
            }
            if (conception == null) {
                throw new DisplayableException(
                        String.format(LocalizationUtil.getMessage(RestoServerErrors.FoundConcept), menu.getConception()));
            }

            final List<ProductGroup> groups = conception.getProductGroups();
            // A conception without product groups leaves conceptionGroup null, so new items get no
            // parent until the hierarchy pass.
            if (!groups.isEmpty()) {
                conceptionGroup = groups.get(0);
            }
        }
        //Выставляем цех, в который будут уходить все блюда, у которых цех требуется определить вручную
        String defaultCookingPlaceName = menu.getDefaultCookingPlaceTypeName();
        if (defaultCookingPlaceName != null) {
            for (CookingPlaceType c : em.getAllNotDeletedCopy(CookingPlaceType.class)) {
                if (defaultCookingPlaceName.equals(c.getName())) {
                    defaultCookingPlaceType = c;
                    break;
                }
            }
        }
        // A default place is required only when places are not read from the menu; the error
        // message includes the configured name, which may be null.
        if (!menu.isLoadCookingPlaceFromMenu() && defaultCookingPlaceType == null) {
            throw new DisplayableException(
                    String.format(LocalizationUtil.getMessage(RestoServerErrors.FoundBeenWrittenOff), defaultCookingPlaceName));
        }
        // The loop keeps the last unit seen unless one matches the name literal, so the chosen
        // unit is null only when no units exist at all.
        for (MeasureUnit item : em.getAll(MeasureUnit.class)) {
            measureUnitPortion = item;
            if ("порц".equals(item.getName())) {
                break;
            }
        }
        if (measureUnitPortion == null) {
            LOG.error.format("Не определена единица измерений для порций");
        }
        // The same last-or-first-match pattern: the loop stops at the first system category,
        // otherwise the last non-deleted one remains.
        for (AccountingCategory item : em.getAllNotDeletedCopy(AccountingCategory.class)) {
            this.defaultAccountingCategory = item;
            if (item.isSystem()) {
                break;
            }
        }
        // заполняем мапу и холдим ее у себя в памяти
        for (RKeeperItem item : menu.getMenuItemsDeleted().values()) {
            if (item.getReplace() != null) {
                // двигаемся по цепочке
                int key = item.getReplace();
                final Set<Integer> replaces = Sets.newHashSet(item.getSifr());
                RKeeperItem replaceItem = menu.getMenuItemsDeleted().get(item.getReplace());
                while (replaceItem != null) {
                    replaces.add(replaceItem.getSifr());
                    if (replaceItem.getReplace() == null) {
                        break;
                    }
                    key = replaceItem.getReplace();
                    replaceItem = menu.getMenuItemsDeleted().get(replaceItem.getReplace());
                }
                // put returns the previous set, so chains from different starting items that end
                // at the same code are merged instead of overwritten.
                final Set<Integer> old = replacesMap.put(key, replaces);
                if (old != null) {
                    // если к id заменяющего блюда, уже мапились другие блюда
                    // на случай двух последовательностей ключ1 -> id и ключ2 -> id
                    replaces.addAll(old);
                    replacesMap.put(key, replaces);
                }
            }
        }
    }

    /**
     * Словарь для хранения сопоставления R-keeper с id блюд и продуктов
     */
    private void initMappings() {
        // Loads the mappings of this integration type for the current conception, which may be
        // null, indexing them both by entity id and by table and external code.
        for (MappingElement element : RestoServiceLocator.get(TransferDao.class)
                .getMappingElements(MappingConst.R_KEEPER_TRANSFER_TYPE.getName(), null, Collections.singleton(conception))) {
            mappingToGuid.put(element.getNativeElementId(), element);
            final String tableName = MappingConst.getRKeeperTableName(element.getElementType());
            Map<Integer, MappingElement> map = mappings.get(tableName);
            if (map == null) {
                map = Maps.newHashMap();
                mappings.put(tableName, map);
            }
            // External ids are parsed as integers; a non-numeric id makes Integer.valueOf throw
            // and stops the import.
            final int key = Integer.valueOf(element.getExternalElementId());
            // The first mapping for a code is kept in the map; later ones go through the conflict
            // check.
            if (!map.containsKey(key)) {
                map.put(key, element);
            } else {
                addToConflicted(element, map, false);
            }
        }
        // The dish table always exists after this, and dishesElements is the same map instance
        // stored in mappings, so mappings added later under that table name are visible through
        // it.
        dishesElements = mappings.get(MappingConst.R_KEEPER_DISH.getName());
        if (dishesElements == null) {
            dishesElements = Maps.newHashMap();
            mappings.put(MappingConst.R_KEEPER_DISH.getName(), dishesElements);
        }
    }

    /**
     * Анализ конфликтов
     */
    private void addToConflicted(@NotNull MappingElement element, @NotNull Map<Integer, MappingElement> dicMain, boolean created) {
        // Compares the mapping already indexed under the element's code with the element itself.
        // When the indexed one points to a group and the new one to a product, the roles are
        // swapped, so the group mapping is the one recorded as conflicted.
        final int key = Integer.valueOf(element.getExternalElementId());
        MappingElement oldElement = dicMain.get(key);
        PersistedEntity oldEntity = em.get(PersistedEntity.class, oldElement.getNativeElementId());
        PersistedEntity entity = em.get(PersistedEntity.class, element.getNativeElementId());
        if (oldEntity instanceof ProductGroup && entity instanceof Product) {
            MappingElement e = oldElement;
            oldElement = element;
            element = e;
            created = false;
        }

        // With created true, the conflict is ignored unless the swap above cleared the flag.
        if (created) {
            return;
        }
        // The same mapping met twice is not a conflict.
        if (element.getId().equals(oldElement.getId())) {
            return; // одинаковые сопоставления не конфликтуют
        }
        LOG.warn.format("Conflict found:");
        LOG.warn.format("Entity 1: %s, %s", oldElement, oldEntity);
        LOG.warn.format("Entity 2: %s, %s", entity, element);
        // Only the set is changed here; the map keeps its entry, and the flagged mapping is
        // retired in importUpdates.
        conflictedMappings.add(element);
    }

    /**
     * Найти элемент из БД по словарям или по сопоставлениям
     *
     * @param <T>        - класс сущности
     * @param cls        - класс сущности
     * @param sifr       - id объекта
     * @param isModifier - искать среди модификаторов
     * @return -  элемент базы или null
     */
    @Nullable
    private <T extends PersistedEntity> T findElement(@NotNull Class<T> cls, int sifr, boolean isModifier) {
        // The table name depends on the class and the modifier flag, so the same code can map to
        // different entities in dish and modifier tables.
        final String tableName = MappingConst.getRKeeperTableName(cls, isModifier);
        final Map<Integer, MappingElement> dic = mappings.get(tableName);
        if (dic == null) {
            return null;
        }
        final MappingElement element = dic.get(sifr);
        if (element == null) {
            return null;
        }
        // сначала ищем среди уже подготовленных к импорту
        final PersistedEntity imported = enitiesToImport.get(element.getNativeElementId());
        if (imported != null) {
            // Classes are compared exactly, not with instanceof, so a subclass instance does not
            // match the requested class.
            if (imported.getClass() != cls) {
                LOG.error.format("Request type: %s, find type: %s, id: %s, name: %s",
                        cls.getName(), imported.getClass(), imported.getId(), imported);
                return null;
            }
            return (T) imported;
        }
        // иначе загружаем из БД
        final PersistedEntity entity = em.get(PersistedEntity.class, element.getNativeElementId());
        if (entity == null) {
            return null;
        }
        if (entity.getClass() == cls) {
            return (T) entity;
        }
        // A mapped entity of another class goes to the conflict check and is treated as not found.
        addToConflicted(element, dic, false);
        return null;
    }

    /**
     * Добавить к импортируемым со всесторонней проверкой
     *
     * @param entity - объект
     */
    private void addToImport(@NotNull PersistedEntity entity, int key) {
        // Adding the mapping here ensures every entity queued for saving has a mapping for its
        // external code.
        enitiesToImport.put(entity.getId(), entity);
        addMappingKey(entity, key);
    }

    /**
     * Добавить в сопоставления
     *
     * @param entity - объект
     * @param key    - внешний код
     */
    private void addMappingKey(@NotNull PersistedEntity entity, int key) {
        // Table and type name are derived from the entity itself, so the same key can be mapped
        // separately in different tables.
        final String tableName = MappingConst.getRKeeperTableName(entity);
        final String elementType = MappingConst.getTypeName(entity, MappingConst.R_KEEPER_TRANSFER_TYPE.getName());
        Map<Integer, MappingElement> map = mappings.get(tableName);
        if (map == null) {
            map = Maps.newHashMap();
            mappings.put(tableName, map);
        }
        // A missing key gets a new mapping. An existing one that has another type or points to
        // another entity is flagged conflicted and replaced in memory by a new one. Example: code
        // 42 mapped to A and now resolved to B gives a new mapping for B, while A is renamed and
        // the old mapping deleted at save.
        if (!map.containsKey(key)) {
            MappingElement mappingElement = new MappingElement(Guid.next(), MappingConst.R_KEEPER_TRANSFER_TYPE.getName(),
                    elementType, entity.getId(), String.valueOf(key), conception);
            map.put(key, mappingElement);
            newMappings.add(mappingElement);
            mappingToGuid.put(entity.getId(), mappingElement);
        } else {
            // проверяем что сопоставление правильное (тип и сущность совпадают)
            final MappingElement element = map.get(key);
            if (!element.getElementType().equals(elementType) || !element.getNativeElementId().equals(entity.getId())) {
                MappingElement mappingElement = new MappingElement(Guid.next(), MappingConst.R_KEEPER_TRANSFER_TYPE.getName(),
                        elementType, entity.getId(), String.valueOf(key), conception);
                LOG.error.format("Find conflicted: %s", element);
                LOG.error.format("Map to %s, id=%s", entity, entity.getId());
                conflictedMappings.add(element);
                map.put(key, mappingElement);
                newMappings.add(mappingElement);
                mappingToGuid.put(entity.getId(), mappingElement);
            }
        }
    }

    /**
     * Указать у продукта что он связан с конфликтом
     *
     * @param element - элемент из связки
     */
    private void markNameAsConflicted(@NotNull MappingElement element) {
        // Only Products are renamed; the prefix is added once, and the change is saved immediately
        // rather than through enitiesToImport.
        final PersistedEntity entity = em.get(PersistedEntity.class, element.getNativeElementId());
        if (entity != null && entity instanceof Product) {
            final Product product = (Product) entity;
            if (!product.getName().startsWith(LocalizationUtil.getMessage(RestoServerErrors.DELETED_PREFIX))) {
                product.setNameLocal(LocalizationUtil.getMessage(RestoServerErrors.DELETED_PREFIX) + " " + product.getName());
                product.mergeSaveOrUpdate();
            }
        }
    }

    /**
     * Number for a dish code, built from the localized dish prefix by getEntityPrefix.
     */
    @NotNull
    public String getDishPrefix(int id) {
        return getEntityPrefix(LocalizationUtil.getMessage(RestoServerResources.DishPrefix), id);
    }

    /**
     * Dish groups and modifier groups share the same localized prefix, so both produce the same
     * number for the same code.
     */
    @NotNull
    public String getDishGroupPrefix(int id) {
        return getEntityPrefix(LocalizationUtil.getMessage(RestoServerResources.GroupPrefix), id);
    }

    /**
     * Number for a modifier code, built from its own localized prefix.
     */
    @NotNull
    public String getModifierPrefix(int id) {
        return getEntityPrefix(LocalizationUtil.getMessage(RestoServerResources.ModifierPrefix), id);
    }

    /**
     * Uses GroupPrefix, the same resource as getDishGroupPrefix.
     */
    @NotNull
    public String getModifierGroupPrefix(int id) {
        return getEntityPrefix(LocalizationUtil.getMessage(RestoServerResources.GroupPrefix), id);
    }

    @NotNull
    private String getEntityPrefix(@NotNull String prefix, int id) {
        // The conception code sits between the prefix and the id. Example: prefix P, code C1, id
        // 15 gives "PC1_15"; without a conception, "P_15".
        return  conception != null ? prefix + conception.getCode() + "_" + id : prefix + "_" + id;
    }
}
