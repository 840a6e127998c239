/*
 * Turns changed products, groups, categories, scales and sizes, plus the product hierarchies, into
 * one NomenclatureUploadRequest. The constructor copies every input into the builder's own lists.
 * build(crmId) must run once before getRequest, and the isBuilt flag enforces that order. Each
 * entity is mapped by an overloaded convertToDto. Each external hierarchy becomes a WEB_CLIENT
 * hierarchy, and a DEFAULT hierarchy is derived from the changed groups and products. The price
 * list snapshot drives price, menu inclusion, per-terminal prices and prohibited terminals for
 * every product.
 */
package resto.iikonet.nomenclature;

import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.images.ImageService;
import resto.back.store.NutritionComponent;
import resto.back.store.NutritionValue;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductScale;
import resto.back.store.ProductSize;
import resto.back.store.ProductTreeEntity;
import resto.back.store.api.ExternalHierarchy;
import resto.back.store.api.ExternalHierarchyGroup;
import resto.back.store.api.ExternalHierarchyProduct;
import resto.back.store.api.ExternalHierarchyTreeEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.delivery.terminal.DeliveryTerminal;
import resto.front.ChoiceBinding;
import resto.iikonet.nomenclature.upload.AbstractProductTreeEntityType;
import resto.iikonet.nomenclature.upload.CustomTerminalPriceInfo;
import resto.iikonet.nomenclature.upload.GroupModifierInfoUpload;
import resto.iikonet.nomenclature.upload.HierarchyLevelUpload;
import resto.iikonet.nomenclature.upload.ModifierInfoUpload;
import resto.iikonet.nomenclature.upload.NomenclatureUploadRequest;
import resto.iikonet.nomenclature.upload.NutritionComponentUpload;
import resto.iikonet.nomenclature.upload.ProductCategoryUpload;
import resto.iikonet.nomenclature.upload.ProductHierarchyBindingUpload;
import resto.iikonet.nomenclature.upload.ProductScaleUpload;
import resto.iikonet.nomenclature.upload.ProductSizeUpload;
import resto.iikonet.nomenclature.upload.ProductUpload;
import resto.iikonet.nomenclature.upload.ProductsGroupUpload;
import resto.iikonet.nomenclature.upload.ProductsHierarchyUpload;
import resto.iikonet.nomenclature.upload.ProhibitedTerminalInfo;
import resto.iikonet.nomenclature.upload.SingleImageUpload;
import resto.utils.ProductHelper;

public class NomenclatureUploadRequestBuilder {

    @NotNull
    private final String clientId;

    /**
     * Nullable; handed unchanged to the request constructor together with crmId and forceReload.
     */
    private final UUID knownServerId;

    @NotNull
    private final PriceListSnapshot priceListSnapshot;

    /**
     * False until build finishes; both assertion helpers read it to enforce the call order build,
     * then getRequest.
     */
    private boolean isBuilt;

    /**
     * Revision passed to the image loader in getEntityImage, so images are read as of that
     * revision.
     */
    private final int maxExportedRevision;

    private final boolean forceReload;

    /**
     * Текущое состояние иерархий
     */
    @NotNull
    private final Collection<ExternalHierarchy> hierarchies;

    /**
     * Список изменившихся после последней отправки продуктов
     */
    @NotNull
    private final Collection<Product> changedProducts;

    /**
     * Список изменившиеся после последней отправки групп
     */
    @NotNull
    private final Collection<ProductGroup> changedGroups;

    /**
     * Null until build completes, then holds the request that getRequest returns.
     */
    @Nullable
    private NomenclatureUploadRequest request;

    /**
     * Exposed through getProductsImages and counted by hasImagesToUpload together with
     * levelsImages.
     */
    @NotNull
    private final Collection<SingleImageUpload> productsImages;

    @NotNull
    private final Collection<SingleImageUpload> levelsImages;

    /**
     * Признак должны ли выгружаться картинки в облако.
     */
    private final boolean importImages;

    /**
     * Список изменившихся после последней отправки категорий продуктов
     */
    @NotNull
    private final Collection<ProductCategory> changedProductCategories;

    /**
     * Список типов размеров
     */
    @NotNull
    private final Collection<ProductScale> productScales;

    /**
     * Список размеров
     */
    @NotNull
    private final Collection<ProductSize> productSizes;

    /**
     * Used only to look up group modifiers by id while converting products.
     */
    private final EntityManager em;

    /**
     * Each collection argument is copied into a fresh list, so later changes to the caller's
     * collections do not reach the builder; the elements themselves are shared, not copied, and
     * the price list snapshot is kept by reference.
     */
    NomenclatureUploadRequestBuilder(
            EntityManager em,
            @NotNull String clientId,
            @Nullable UUID knownServerId,
            int maxExportedRevision,
            boolean forceReload,
            @NotNull Collection<ProductGroup> changedGroups,
            @NotNull Collection<Product> changedProducts,
            @NotNull Collection<ExternalHierarchy> hierarchies,
            @NotNull PriceListSnapshot priceListSnapshot,
            boolean importImages,
            @NotNull Collection<ProductCategory> changedProductCategories,
            @NotNull Collection<ProductScale> productScales,
            @NotNull Collection<ProductSize> productSizes) {

        this.isBuilt = false;
        this.hierarchies = Lists.newArrayList();
        this.changedProducts = Lists.newArrayList();
        this.changedGroups = Lists.newArrayList();
        this.productsImages = Lists.newArrayList();
        this.levelsImages = Lists.newArrayList();
        this.changedProductCategories = Lists.newArrayList();
        this.productScales = Lists.newArrayList();
        this.productSizes = Lists.newArrayList();

        this.em = em;
        this.clientId = clientId;
        this.maxExportedRevision = maxExportedRevision;
        this.knownServerId = knownServerId;
        this.forceReload = forceReload;
        this.hierarchies.addAll(hierarchies);
        this.changedGroups.addAll(changedGroups);
        this.changedProducts.addAll(changedProducts);
        this.priceListSnapshot = priceListSnapshot;
        this.importImages = importImages;
        this.changedProductCategories.addAll(changedProductCategories);
        this.productScales.addAll(productScales);
        this.productSizes.addAll(productSizes);
    }

    /**
     * The flag is set only after the request is created, so if creation throws, isBuilt stays
     * false and build can be called again; a second successful call is rejected.
     */
    public void build(@NotNull String crmId) {
        assertNotIsBuilt();
        this.request = createHierarchyUploadRequest(crmId);

        this.isBuilt = true;
    }

    /**
     * Throws before build; after build it returns the object created there, which in this code is
     * never null.
     */
    @Nullable
    public NomenclatureUploadRequest getRequest() {
        assertIsBuilt();
        return request;
    }


    private void assertNotIsBuilt() {
        if (isBuilt) {
            throw RestoException.format("Builder can be used only once");
        }
    }

    private void assertIsBuilt() {
        if (!isBuilt) {
            throw RestoException.format("Builder not processed yet");
        }
    }

    /**
     * Products and groups are sent first as flat entities; the hierarchy section follows, then
     * categories, and then every scale and size passed in.
     */
    @Nullable
    private NomenclatureUploadRequest createHierarchyUploadRequest(@NotNull String crmId) {
        NomenclatureUploadRequest result = new NomenclatureUploadRequest(
                crmId,
                knownServerId,
                forceReload
        );

        for (Product product : changedProducts) {
            result.addProducts(convertToDto(product));
        }

        for (ProductGroup group : changedGroups) {
            result.addGroups(convertToDto(group));
        }

        result.addProductHierarchies(getExternalHierarchyUploads(hierarchies));

        // The DEFAULT hierarchy is added only when at least one product or group changed, so an
        // upload with no such changes carries just the WEB_CLIENT hierarchies.
        if (!changedProducts.isEmpty() || !changedGroups.isEmpty()) {
            result.addProductHierarchies(getDefaultHierarchy(changedProducts, changedGroups));
        }

        for (ProductCategory productCategory : changedProductCategories) {
            result.addProductCategory(convertToDto(productCategory));
        }

        for (ProductScale productScale : productScales) {
            result.addProductScale(convertToDto(productScale));
        }

        for (ProductSize productSize : productSizes) {
            result.addProductSize(convertToDto(productSize));
        }

        return result;
    }

    /**
     * Each ExternalHierarchy yields exactly one WEB_CLIENT upload, and its entries are handled one
     * by one in iteration order, so an empty hierarchy still produces an empty upload.
     */
    @NotNull
    private Collection<ProductsHierarchyUpload> getExternalHierarchyUploads(@NotNull Iterable<ExternalHierarchy> hierarchies) {
        List<ProductsHierarchyUpload> result = Lists.newLinkedList();

        for (ExternalHierarchy hierarchy : hierarchies) {
            final ProductsHierarchyUpload hierarchyUpload = new ProductsHierarchyUpload(ProductsHierarchyType.WEB_CLIENT);
            for (ExternalHierarchyTreeEntity entry : hierarchy.getHierarchy()) {

                createHierarhyItem(hierarchyUpload, entry);
            }

            result.add(hierarchyUpload);
        }
        return result;
    }

    /**
     * A null parent id leaves the item at the root level. Entries that are neither product nor
     * group entries are skipped without error.
     */
    private void createHierarhyItem(ProductsHierarchyUpload hierarchyUpload, ExternalHierarchyTreeEntity entry) {
        Guid parentGuid = entry.getParentId();
        UUID parentId = parentGuid == null ? null : toUuid(parentGuid);
        if (entry instanceof ExternalHierarchyProduct) {
            Product product = ((ExternalHierarchyProduct) entry).getProduct();

            // A product entry is emitted only if the price list puts it in the menu and it has no
            // modifier schema. For example, a product missing from the price list with
            // isDefaultIncludedInMenu true and no schema is bound, while the same product with a
            // price list item that excludes it is dropped.
            if (isIncludedInMenu(product) && product.getModifierSchema() == null) {
                // The binding gets the entry's own id, while the product id is a separate field,
                // so one product can appear under several entries.
                ProductHierarchyBindingUpload productHierarchyUpload = new ProductHierarchyBindingUpload(
                        entry.getId().toUUID(),
                        toUuid(product.getId()),
                        parentId,
                        entry.getOrder(),
                        entry.getName(),
                        entry.getAdditionalInfo(),
                        entry.getTags(),
                        entry.getSeoDescription(),
                        entry.getSeoText(),
                        entry.getSeoKeywords(),
                        entry.getSeoTitle(),
                        entry.getDescription()
                );
                hierarchyUpload.addProducts(
                        productHierarchyUpload
                );

            }
        } else if (entry instanceof ExternalHierarchyGroup group) {

            // The level id comes from the group entry's id, not from a ProductGroup; the name and
            // order come from the entry too.
            HierarchyLevelUpload levelUpload =
                    new HierarchyLevelUpload(
                            toUuid(group.getId()),
                            group.getName(),
                            group.getOrder());
            levelUpload.setParentLevelId(parentId);
            levelUpload.setAdditionalInfo(entry.getAdditionalInfo());
            levelUpload.setTags(entry.getTags());
            levelUpload.setDescription(group.getDescription());
            levelUpload.setSeoDescription(group.getSeoDescription());
            levelUpload.setSeoKeywords(group.getSeoKeywords());
            levelUpload.setSeoText(group.getSeoText());
            levelUpload.setSeoTitle(group.getSeoTitle());

            hierarchyUpload.addLevels(levelUpload);
        }
    }


    /**
     * Returns null when no saved image exists for imageId at maxExportedRevision. When an image is
     * found, product entries map to PRODUCT_LEVEL and group entries map to PRODUCTS_GROUP, and any
     * other entity type throws; the type is checked only after the image has loaded.
     */
    public SingleImageUpload getEntityImage(ExternalHierarchyTreeEntity entity, Guid entityId, Guid imageId) {
        String savedImage = ImageService.loadImageAsBase64(imageId, maxExportedRevision);
        if (savedImage != null) {
            AbstractProductTreeEntityType entityType;

            if (entity instanceof ExternalHierarchyProduct)
                entityType = AbstractProductTreeEntityType.PRODUCT_LEVEL;
            else if (entity instanceof ExternalHierarchyGroup)
                entityType = AbstractProductTreeEntityType.PRODUCTS_GROUP;
            else
                throw RestoException.format("Not supported AbstractProductTreeEntityType %s.", entity.getClass().getName());

            SingleImageUpload imageUpload = new SingleImageUpload(imageId.toUUID(), entityId.toUUID(), entityType, clientId, savedImage);
            return imageUpload;
        }
        return null;
    }


    /**
     * Groups and products go into separate deleted lists or live lists. Unlike the web-client
     * bindings, each product binding here gets a new random id on every call, and all descriptive
     * fields are null.
     */
    @NotNull
    private ProductsHierarchyUpload getDefaultHierarchy(@NotNull Iterable<Product> changedProducts, @NotNull Iterable<ProductGroup> changedGroups) {
        final ProductsHierarchyUpload result = new ProductsHierarchyUpload(ProductsHierarchyType.DEFAULT);

        for (ProductGroup group : changedGroups) {
            if (group.isDeleted()) {
                result.addDeletedLevels(toUuid(group.getId()));
            } else {
                // A null position becomes order 0, so groups without a position sort together at
                // the start.
                int order = group.getPosition() == null ? 0 : group.getPosition();
                final HierarchyLevelUpload levelUpload =
                        new HierarchyLevelUpload(toUuid(group.getId()), group.getName(), order);

                // A group without a parent is left as a root level.
                if (group.getParent() != null) {
                    levelUpload.setParentLevelId(toUuid(group.getParent().getId()));
                }

                result.addLevels(levelUpload);
            }
        }

        for (Product product : changedProducts) {
            // A product that is deleted, or that isIncludedInMenu rejects, is listed as a deleted
            // product instead of being bound.
            if (product.isDeleted() || !isIncludedInMenu(product))
                result.addDeletedProducts(toUuid(product.getId()));
            else {
                // A live product whose parent group is deleted is left out entirely: it is neither
                // bound nor listed as deleted.
                if (product.getParent() != null && product.getParent().isDeleted()) {
                    continue;
                }
                Guid parentId = product.getParent() == null ? null : product.getParent().getId();
                int order = product.getPosition() == null ? 0 : product.getPosition();

                result.addProducts(new ProductHierarchyBindingUpload(
                                UUID.randomUUID(),
                                toUuid(product.getId()),
                                (parentId == null) ? null : toUuid(parentId),
                                order,
                                null, null, null, null, null, null, null, null
                        )
                );
            }
        }

        return result;
    }

    /**
     * The name is the full name when it is non-empty, otherwise the short name; for example, full
     * name "" and name "Soup" give "Soup".
     */
    @NotNull
    private ProductUpload convertToDto(@NotNull Product product) {

        final String productName = Strings.isNullOrEmpty(product.getFullName()) ? product.getName() : product.getFullName();
        ProductUpload result = new ProductUpload(
                toUuid(product.getId()),
                productName,
                getType(product)
        );

        // Deleted is true only for a deleted product or one whose price list item excludes it. A
        // product missing from the price list stays non-deleted here even when
        // isDefaultIncludedInMenu is false.
        result.setDeleted(product.isDeleted() || isExcludedFromMenuByPriceList(product));
        result.setPrice(getPrice(product));

        // Main-amount nutrition comes from the product itself, and the full amounts come from
        // ProductHelper.getFullNutritionValue; both go through the same map-to-list conversion.
        NutritionValue mainNutritionValue = product.getMainNutritionValue();
        result.setNutritionComponents(convertComponentsToDto(mainNutritionValue.getNutritionComponents()));
        result.setEnergyAmount(mainNutritionValue.getEnergyAmount());

        result.setMeasureUnit(product.getMainUnit().getName());
        result.setWeight(product.getUnitWeight());

        NutritionValue fullNutritionValue = ProductHelper.getFullNutritionValue(product);
        result.setNutritionComponentsFullAmounts(convertComponentsToDto(fullNutritionValue.getNutritionComponents()));
        result.setEnergyFullAmount(fullNutritionValue.getEnergyAmount());

        result.setCode(product.getNum());
        result.setDifferentPricesOn(getCustomPrices(product));
        result.setProhibitedToSaleOn(getProhibitedTerminals(product));
        result.setDescription(product.getDescription());
        result.setDoNotPrintInCheque(!product.isChequePrintable());
        result.setUseBalanceForSell(product.isUseBalanceForSell());

        if (product.getParent() != null) {
            result.setGroupId(toUuid(product.getParent().getId()));
        }

        if (product.getCategory() != null) {
            result.setProductCategoryId(toUuid(product.getCategory().getId()));
        }

        if (product.getProductScaleActive() != null) {
            result.setProductScaleId(toUuid(product.getProductScaleActive().getId()));
        }

        // Each binding is handled by the type of its modifier: a product becomes a plain modifier,
        // a group becomes a group modifier with child entries, and anything else is ignored.
        if (product.getModifiers() != null) {
            for (ChoiceBinding binding : product.getModifiers()) {
                ProductTreeEntity modifier = binding.getModifier();
                // A product bound as its own modifier is not exported.
                if ((modifier instanceof Product) && !modifier.equals(product)) {
                    result.addModifiers(createModifierInfoUpload(binding, modifier, null));
                } else if (modifier instanceof ProductGroup) {
                    // The group passed on is the instance the entity manager returns for the
                    // modifier's id, and its child products are read from it.
                    ProductGroup groupModifier = em.get(ProductGroup.class, modifier.getId());
                    result.addGroupModifiers(createGroupModifierInfoUpload(product, binding, groupModifier));
                }
            }
        }

        return result;
    }

    /**
     * Produces one upload per map entry, in the map's iteration order; an empty map gives an empty
     * list.
     */
    private static List<NutritionComponentUpload> convertComponentsToDto(Map<NutritionComponent, BigDecimal> nutritionComponents) {
        return nutritionComponents.entrySet().stream().map(e -> NutritionComponentUpload.of(e.getKey(), e.getValue())).collect(Collectors.toList());
    }

    /**
     * The group's limits and required flag are copied from its binding. Then every child product
     * except the owning product gets a child modifier entry.
     */
    private static GroupModifierInfoUpload createGroupModifierInfoUpload(Product product,
                                                                         ChoiceBinding binding,
                                                                         ProductGroup groupModifier) {
        GroupModifierInfoUpload modifierInfo = new GroupModifierInfoUpload(toUuid(groupModifier.getId()));

        modifierInfo.setMaxAmount(binding.getMaximumAmount());
        modifierInfo.setMinAmount(binding.getMinimumAmount());
        modifierInfo.setDefaultAmount(binding.getDefaultAmount());
        modifierInfo.setRequired(binding.isRequired());
        modifierInfo.setChildModifiersHaveMinMaxRestrictions(binding.isChildModifiersHaveMinMaxRestrictions());

        for (Product child : groupModifier.getChildProducts()) {
            if (!child.equals(product)) {
                ChoiceBinding childBinding;
                if (binding.getChildModifiers() != null) {
                    // The child binding is the one whose modifier equals this child. None means
                    // the child falls back to the group limits, exactly one is used as is, and
                    // more than one throws.
                    Collection<ChoiceBinding> equalModifiers =
                            Collections2.filter(binding.getChildModifiers(), candidate -> candidate.getModifier().equals(child));
                    if (equalModifiers.isEmpty()) {
                        childBinding = null;
                    } else if (equalModifiers.size() == 1) {
                        childBinding = equalModifiers.iterator().next();
                    } else {
                        throw RestoException.format("Product has duplicated modifiers. Product: %s, modifiers: %s", product, equalModifiers);
                    }

                } else {
                    childBinding = null;
                }

                // The group binding is passed as the fallback, so a child without its own binding
                // still gets the group's maximum.
                modifierInfo.getChildModifiers().add(createModifierInfoUpload(childBinding, child, binding));
            }
        }
        return modifierInfo;
    }

    /**
     * The item's own binding takes priority. Otherwise the group binding supplies only the
     * maximum, with minimum 0, default 0 and hide false; for example, a group maximum of 3 gives a
     * child with max 3, min 0 and default 0. With neither binding, only the id is set.
     */
    private static ModifierInfoUpload createModifierInfoUpload(@Nullable ChoiceBinding binding,
                                                               @NotNull ProductTreeEntity modifier,
                                                               @Nullable ChoiceBinding groupModifiers) {
        ModifierInfoUpload modifierInfo = new ModifierInfoUpload(toUuid(modifier.getId()));
        if (binding != null) {
            modifierInfo.setMaxAmount(binding.getMaximumAmount());
            modifierInfo.setMinAmount(binding.getMinimumAmount());
            modifierInfo.setDefaultAmount(binding.getDefaultAmount());
            modifierInfo.setRequired(binding.isRequired());
            modifierInfo.setHideIfDefaultAmount(binding.isHideIfDefaultAmount());
        } else if (groupModifiers != null) {
            modifierInfo.setMaxAmount(groupModifiers.getMaximumAmount());
            modifierInfo.setMinAmount(0);
            modifierInfo.setHideIfDefaultAmount(false);
            modifierInfo.setDefaultAmount(0);
        }
        return modifierInfo;
    }

    /**
     * Only DISH and MODIFIER map one to one; every other product type is sent as GOOD.
     */
    private static ProductType getType(@NotNull Product product) {
        switch (product.getType()) {
            case DISH:
                return ProductType.DISH;
            case MODIFIER:
                return ProductType.MODIFIER;
            default:
                return ProductType.GOOD;
        }
    }

    /**
     * True only when the snapshot holds an item for the product and that item excludes it from the
     * menu; a missing item never counts as exclusion.
     */
    private boolean isExcludedFromMenuByPriceList(@NotNull Product product) {
        return priceListSnapshot.getItems().containsKey(product) && !priceListSnapshot.getItems().get(product).isIncludedInMenu();
    }

    /**
     * A price list item, when present, decides on its own. Only when the product has no item does
     * the product's default-inclusion flag apply.
     */
    private boolean isIncludedInMenu(@NotNull Product product) {
        final boolean containsInPriceList = priceListSnapshot.getItems().containsKey(product);
        return (containsInPriceList && priceListSnapshot.getItems().get(product).isIncludedInMenu())
                || (!containsInPriceList && product.isDefaultIncludedInMenu());
    }

    /**
     * Uses the price list item's price, or the product's default sale price when the snapshot has
     * no item for it.
     */
    @NotNull
    private BigDecimal getPrice(@NotNull Product product) {
        final IikoNetPriceListSnapshotItem item = priceListSnapshot.getItems().get(product);
        if (item == null)
            return product.getDefaultSalePrice();
        else
            return item.getPrice();
    }

    /**
     * Цены продукта, при продаже на разных терминалах
     *
     * @param product Продукт
     * @return Массив, где каждый элемент — это цена с привязкой к какому-то терминалу.
     */
    @NotNull
    private CustomTerminalPriceInfo[] getCustomPrices(@NotNull Product product) {
        final IikoNetPriceListSnapshotItem item = priceListSnapshot.getItems().get(product);

        if (item == null)
            return new CustomTerminalPriceInfo[0];
        else
            return item.getCustomTerminalPrices().keySet().stream()
                    .map(terminal ->
                            new CustomTerminalPriceInfo(
                                    terminal.getId(),
                                    item.getCustomTerminalPrices().get(terminal),
                                    terminal.getClientPriceCategory() == null ?
                                            null :
                                            terminal.getClientPriceCategory().getId())
                    )
                    .toArray(CustomTerminalPriceInfo[]::new);
    }

    @NotNull
    private ProhibitedTerminalInfo[] getProhibitedTerminals(@NotNull Product product) {
        final IikoNetPriceListSnapshotItem item = priceListSnapshot.getItems().get(product);
        if (item == null)
            return new ProhibitedTerminalInfo[0];
        else {
            ArrayList<ProhibitedTerminalInfo> terminals = new ArrayList<>(item.getProhibitedTerminals().length);
            for (DeliveryTerminal terminal : item.getProhibitedTerminals()) {
                terminals.add(new ProhibitedTerminalInfo(terminal.getId()));
            }

            return terminals.toArray(new ProhibitedTerminalInfo[terminals.size()]);
        }
    }

    /**
     * Цена для конкретного терминала
     *
     * @param product  Продукт
     * @param terminal Конкретный терминал
     * @return Цена на терминале
     */
    @NotNull
    private BigDecimal getPrice(@NotNull Product product, DeliveryTerminal terminal) {
        final IikoNetPriceListSnapshotItem item = priceListSnapshot.getItems().get(product);
        if (item == null)
            return product.getDefaultSalePrice();
        else {
            BigDecimal price = item.getCustomTerminalPrices().containsKey(terminal) ? item.getCustomTerminalPrices().get(terminal) : item.getPrice();
            return price;
        }
    }

    @NotNull
    private static ProductsGroupUpload convertToDto(@NotNull ProductGroup group) {
        ProductsGroupUpload result = new ProductsGroupUpload(
                toUuid(group.getId()),
                group.getName()
        );

        result.setDeleted(group.isDeleted());
        result.setCode(group.getNum());
        // A null position becomes order 0, matching the level order used in getDefaultHierarchy.
        int order = group.getPosition() == null ? 0 : group.getPosition();
        result.setOrder(order);

        return result;
    }

    @NotNull
    private static ProductCategoryUpload convertToDto(@NotNull ProductCategory category) {
        ProductCategoryUpload result = new ProductCategoryUpload(
                toUuid(category.getId()),
                category.getName()
        );

        result.setDeleted(category.isDeleted());

        return result;
    }

    @NotNull
    private static ProductScaleUpload convertToDto(@NotNull ProductScale scale) {
        ProductScaleUpload result = new ProductScaleUpload(
                toUuid(scale.getId()),
                scale.getName(),
                scale.isDeleted(),
                scale.getDefaultProductSize()
        );

        return result;
    }

    /**
     * Each size carries its scale's id, so a size refers to a scale by id rather than being nested
     * inside it.
     */
    @NotNull
    private static ProductSizeUpload convertToDto(@NotNull ProductSize size) {
        ProductSizeUpload result = new ProductSizeUpload(
                toUuid(size.getId()),
                size.getName(),
                size.isDeleted(),
                toUuid(size.getProductScale().getId()),
                size.getShortName().getValue(),
                size.getPriority()
        );

        return result;
    }

    /**
     * Conversion goes through the text form, so Guid.toString must yield standard UUID text;
     * otherwise UUID.fromString throws IllegalArgumentException.
     */
    @NotNull
    private static UUID toUuid(@NotNull Guid guid) {
        return UUID.fromString(guid.toString());
    }

    /**
     * Returns the internal list itself, not a copy, so callers can change the builder's state
     * through it; getLevelsImages and getHierarchies do the same.
     */
    public @NotNull Collection<SingleImageUpload> getProductsImages() {
        return this.productsImages;
    }

    public @NotNull Collection<SingleImageUpload> getLevelsImages() {
        return this.levelsImages;
    }

    public @NotNull Collection<ExternalHierarchy> getHierarchies() {
        return this.hierarchies;
    }

    /**
     * True if either image list holds at least one upload.
     */
    public boolean hasImagesToUpload() {
        return !this.productsImages.isEmpty() || !this.levelsImages.isEmpty();
    }
}
