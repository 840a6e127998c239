/*
 * Converts menu items (products) between this flat, externally keyed form and Product entities.
 * On import, toInternal resolves or creates the product through the ImportResolvingStrategy by a
 * composite key of external id, guid and article, copies only the values that differ and reports
 * whether anything changed; items of the card payment system types (activation, replenishment)
 * are registered with that payment system. Modifiers are set in a second pass by setModifiers,
 * once every item of the import is known. On export, toExternal reads integer keys for the
 * product, its group, cooking place and category from the ExportContext.
 */
package resto.transfer.menu;

import static com.google.common.base.Objects.equal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.back.store.AccountingCategory;
import resto.back.store.MeasureUnitHelper;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductType;
import resto.back.store.SystemMeasureUnit;
import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.ChoiceBinding;
import resto.front.payment.PaymentSystem;
import resto.transfer.ExportContext;
import resto.transfer.ExportNotFoundBehavior;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.MappingConst;
import resto.transfer.mappings.EntityMappingElementIdentifier;
import resto.transfer.mappings.GuidIdentifier;
import resto.transfer.mappings.MappingArgs;
import resto.transfer.mappings.ProductArticleIdentifier;
import resto.utils.ProductHelper;
import resto.utils.RGBColor;

/**
 * One product in the exchange format. Import reads every field except dishOfDay, flyerProgram,
 * ndsPercent, externalMappingId and externalType. Export fills every field except those two flags.
 */
@DataClass
public class ExternalMenuItem {
    /**
     * This is the integer external key. On import it is turned into a string, so 42 becomes "42",
     * and it is resolved as the Product mapping-element key together with guid and article.
     */
    private int id;
    private String name;
    /**
     * Тип элемента меню (константа EXTERNAL_MENU_ITEM_TYPE_* из MappingConst).
     */
    private int type;
    /**
     * The article is the product number (getNum). It is a second lookup key on import, and when it
     * is null the product's current number stays.
     */
    private String article;
    /**
     * Export sets fastCode only when the product's code has text. On import, null leaves the code
     * unchanged.
     */
    @DefaultNull
    private String fastCode;
    /**
     * Группа элемента; null - элемент в корне.
     */
    @DefaultNull
    private Integer groupId;
    /**
     * groupGuid and groupArticle identify the group together with groupId. Import resolves or
     * creates a group only if at least one of the three is given; otherwise the product's parent
     * is set to null.
     */
    @DefaultNull
    private Guid groupGuid;
    @DefaultNull
    private String groupArticle;
    @DefaultNull
    private Guid guid;
    /**
     * Price is compared with compareTo, so 10.0 against a stored 10.00 counts as no change. A null
     * price keeps the current default sale price.
     */
    @DefaultNull
    private BigDecimal price;
    /**
     * includedInMenu starts as true, so an item that does not carry this value is included in the
     * menu on import.
     */
    private boolean includedInMenu = true;
    private boolean dishOfDay;
    private boolean flyerProgram;
    /**
     * The cooking place id is exported as null when the place type has no external key
     * (RETURN_NULL). On import, null keeps the product's current place type.
     */
    @DefaultNull
    private Integer cookingPlaceId;
    /**
     * The category id follows the same rules as cookingPlaceId: it is null on export without a
     * key, and a null value keeps the current category on import.
     */
    @DefaultNull
    private Integer productCategoryId;
    /**
     * The VAT percent stays null on export when tax categories come from the price list.
     */
    @DefaultNull
    private BigDecimal ndsPercent;
    /**
     * deleted is boxed. Import treats null as not deleted, so a product marked deleted is restored
     * when the item omits the flag.
     */
    @DefaultNull
    private Boolean deleted;
    @DefaultNull
    private Integer position;
    /**
     * color and fontColor hold web strings produced by toWebString and are parsed back by
     * getColor. On import, null keeps the current color.
     */
    @DefaultNull
    private String color;
    @DefaultNull
    private String fontColor;
    @DefaultNull
    private String externalMappingId;
    @DefaultNull
    private String externalType;
    /**
     * Null means the item does not tell its modifiers, so setModifiers leaves them as they are.
     */
    @DefaultNull
    private List<ExternalModifier> modifiers;

    public ExternalMenuItem() {
    }

    // ---- export ----

    /**
     * @return элемент меню или null, если у продукта нет внешнего ключа или его тип не выгружается
     */
    @Nullable
    public static ExternalMenuItem toExternal(@NotNull Product product, @NotNull ExportContext mapping, boolean isTaxCategoryFromPriceListLicensed) {
        // A product without an integer external key, or with a type that has no exchange type, is
        // skipped entirely and gives null, not an exception.
        Integer key = mapping.getIntegerExternalKey(product, ExportNotFoundBehavior.RETURN_NULL);
        // checkPaymentSystems is true, so the card payment system's activation and replenish
        // products are exported with those item types rather than their own product type.
        MappingConst itemType = convert(product, true);
        if (key == null || itemType == null) {
            return null;
        }
        ExternalMenuItem item = new ExternalMenuItem();
        item.id = key;
        item.name = product.getName();
        item.type = itemType.getId();
        item.article = product.getNum();
        if (StringUtils.hasText(product.getCode())) {
            item.fastCode = product.getCode();
        }
        item.guid = product.getId();
        ProductGroup parent = product.getParent();
        // A chain-root parent exports no group fields, so the item reads as a root item. Unlike
        // the place and category lookups below, the parent's key is fetched with THROW_EXCEPTION.
        if (parent != null && !parent.isChainRoot()) {
            item.groupId = mapping.getIntegerExternalKey(parent, ExportNotFoundBehavior.THROW_EXCEPTION);
            item.groupGuid = parent.getId();
            item.groupArticle = parent.getNum();
        }
        item.price = product.getDefaultSalePrice();
        item.includedInMenu = product.isDefaultIncludedInMenu();
        if (product.getPlaceType() != null) {
            item.cookingPlaceId = mapping.getIntegerExternalKey(product.getPlaceType(), ExportNotFoundBehavior.RETURN_NULL);
        }
        if (product.getCategory() != null) {
            item.productCategoryId = mapping.getIntegerExternalKey(product.getCategory(), ExportNotFoundBehavior.RETURN_NULL);
        }
        // При лицензии на налоговые категории в прайс-листе ставка НДС задаётся прайс-листом.
        if (!isTaxCategoryFromPriceListLicensed) {
            item.ndsPercent = ProductHelper.getVatPercent(product);
        }
        item.deleted = product.isDeleted();
        item.position = product.getPosition();
        item.color = product.getColor() != null ? product.getColor().toWebString() : null;
        item.fontColor = product.getFontColor() != null ? product.getFontColor().toWebString() : null;
        item.externalMappingId = mapping.getMappingDescription(product);
        item.externalType = mapping.getMappingExternalType(product);
        // The modifier list is always non-null on export, though it may be empty. Bindings whose
        // modifier has no external key are dropped from it.
        item.modifiers = new ArrayList<>();
        for (ChoiceBinding binding : product.getModifiers()) {
            ExternalModifier modifier = ExternalModifier.toExternal(binding, mapping);
            if (modifier != null) {
                item.modifiers.add(modifier);
            }
        }
        return item;
    }

    /**
     * Тип элемента меню для продукта. С checkPaymentSystems продукты активации и пополнения карт
     * платёжной системы получают свои типы. Для типа продукта без соответствия возвращает null.
     */
    @Nullable
    public static MappingConst convert(@NotNull Product product, boolean checkPaymentSystems) {
        // The payment system checks run before the type switch, so a product that is the replenish
        // product gets the replenish type whatever its ProductType is. The activation list may be
        // null and is checked first.
        if (checkPaymentSystems) {
            PaymentSystem paymentSystem = ExternalMenu.getPlastekPaymentSystem();
            if (product.equals(paymentSystem.getReplenishProduct())) {
                return MappingConst.EXTERNAL_MENU_ITEM_TYPE_PLASTEK_REPLENISH;
            }
            if (paymentSystem.getActivationProducts() != null && paymentSystem.getActivationProducts().contains(product)) {
                return MappingConst.EXTERNAL_MENU_ITEM_TYPE_PLASTEK_ACTIVATION;
            }
        }
        switch (product.getType()) {
            case DISH:
                return MappingConst.EXTERNAL_MENU_ITEM_TYPE_DISH;
            case MODIFIER:
                return MappingConst.EXTERNAL_MENU_ITEM_TYPE_MODIFIER;
            case GOODS:
                return MappingConst.EXTERNAL_MENU_ITEM_TYPE_GOODS;
            case PREPARED:
                return MappingConst.EXTERNAL_MENU_ITEM_TYPE_PREPARED;
            case SERVICE:
                return MappingConst.EXTERNAL_MENU_ITEM_TYPE_SERVICE;
            case OUTER:
                return MappingConst.EXTERNAL_MENU_ITEM_TYPE_OUTER;
            case PETROL:
                return MappingConst.EXTERNAL_MENU_ITEM_TYPE_PETROL;
            // Product types not listed here give null, and toExternal then skips the product.
            default:
                return null;
        }
    }

    // ---- import ----

    /**
     * Each field is written only when it differs from the resolved product's value. For article,
     * fastCode, price, position and colors, null means keep the current value.
     */
    @NotNull
    public Product toInternal(@NotNull ImportResolvingStrategy resolvingStrategy) {
        // changed records whether any setter ran. It is passed to onInitialized at the end, even
        // when only the accounting category was filled in.
        boolean changed = false;
        Product product = getOrCreateProduct(String.valueOf(id), guid, article, resolvingStrategy);

        boolean newDeleted = deleted != null && deleted;
        if (newDeleted != product.isDeleted()) {
            changed = true;
            product.setDeleted(newDeleted);
        }
        // The name is compared even when it is null, so an item with a null name clears the
        // product's name through setNameLocal.
        if (!equal(name, product.getName())) {
            changed = true;
            product.setNameLocal(name);
        }
        if (article != null && !equal(article, product.getNum())) {
            changed = true;
            product.setNum(article);
        }
        if (fastCode != null && !equal(fastCode, product.getCode())) {
            changed = true;
            product.setCode(fastCode);
        }
        if (position != null && !equal(position, product.getPosition())) {
            changed = true;
            product.setPosition(position);
        }

        // Any type id that toProductType does not recognize becomes DISH, so an unknown id turns a
        // stored GOODS product into a DISH.
        ProductType productType = toProductType(type);
        if (productType != product.getType()) {
            changed = true;
            product.setType(productType);
        }

        ProductGroup group = null;
        // A group is resolved only when groupId, groupGuid or a non-blank groupArticle is present.
        // If none is, group stays null and the parent comparison below moves the product to the
        // root.
        if (groupId != null || groupGuid != null || StringUtils.hasText(groupArticle)) {
            group = ExternalMenuGroup.getOrCreateProductGroup(String.valueOf(groupId), groupGuid, groupArticle, resolvingStrategy);
        }
        if (!equal(group, product.getParent())) {
            changed = true;
            product.setParent(group);
        }

        if (price != null && (product.getDefaultSalePrice() == null || price.compareTo(product.getDefaultSalePrice()) != 0)) {
            changed = true;
            product.setDefaultSalePrice(price);
        }
        if (includedInMenu != product.isDefaultIncludedInMenu()) {
            changed = true;
            product.setDefaultIncludedInMenu(includedInMenu);
        }

        // A non-null cookingPlaceId is resolved through getEntity as the string key, so 3 becomes
        // "3". Whatever getEntity returns replaces the current place type if it differs.
        if (cookingPlaceId != null) {
            CookingPlaceType placeType = resolvingStrategy.getEntity(CookingPlaceType.class, String.valueOf(cookingPlaceId));
            if (!equal(placeType, product.getPlaceType())) {
                changed = true;
                product.setPlaceType(placeType);
            }
        }
        if (productCategoryId != null) {
            ProductCategory category = resolvingStrategy.getEntity(ProductCategory.class, String.valueOf(productCategoryId));
            if (!equal(category, product.getCategory())) {
                changed = true;
                product.setCategory(category);
            }
        }

        // The accounting category is only filled in when missing and never replaced, because the
        // item carries no category of its own. It can remain null if getDefaultAccountingCategory
        // finds none.
        if (product.getAccountingCategory() == null) {
            changed = true;
            product.setAccountingCategory(getDefaultAccountingCategory());
        }

        if (color != null) {
            RGBColor newColor = getColor(color);
            if (!equal(newColor, product.getColor())) {
                changed = true;
                product.setColor(newColor);
            }
        }
        if (fontColor != null) {
            RGBColor newFontColor = getColor(fontColor);
            if (!equal(newFontColor, product.getFontColor())) {
                changed = true;
                product.setFontColor(newFontColor);
            }
        }

        // Payment system registration depends on the item's type field, not on the ProductType
        // chosen above, and it runs for every item, changed or not.
        registerPaymentSystemProduct(product, resolvingStrategy);

        resolvingStrategy.onInitialized(product, changed);
        return product;
    }

    /**
     * Продукты активации и пополнения карт передаются платёжной системе после сохранения импорта.
     */
    private void registerPaymentSystemProduct(@NotNull Product product, @NotNull ImportResolvingStrategy resolvingStrategy) {
        // One replenish product is kept per payment system, so a later replenish item replaces an
        // earlier one. Activation items accumulate in a list that computeIfAbsent creates for the
        // first of them. Items of other types are not registered.
        PaymentSystem paymentSystem = ExternalMenu.getPlastekPaymentSystem();
        if (type == MappingConst.EXTERNAL_MENU_ITEM_TYPE_PLASTEK_REPLENISH.getId()) {
            resolvingStrategy.getPaymentSystemReplenishProduct().put(paymentSystem, product);
        } else if (type == MappingConst.EXTERNAL_MENU_ITEM_TYPE_PLASTEK_ACTIVATION.getId()) {
            resolvingStrategy.getPaymentSystemActivationProducts().computeIfAbsent(paymentSystem, ps -> new ArrayList<>()).add(product);
        }
    }

    @NotNull
    private static ProductType toProductType(int itemType) {
        // This mapping is not the exact inverse of convert. Activation and replenish types of both
        // payment systems become SERVICE, so a GOODS product exported as the replenish type comes
        // back as SERVICE. The DISH id and any unlisted id fall through to DISH.
        if (itemType == MappingConst.EXTERNAL_MENU_ITEM_TYPE_MODIFIER.getId()) {
            return ProductType.MODIFIER;
        } else if (itemType == MappingConst.EXTERNAL_MENU_ITEM_TYPE_GOODS.getId()) {
            return ProductType.GOODS;
        } else if (itemType == MappingConst.EXTERNAL_MENU_ITEM_TYPE_PREPARED.getId()) {
            return ProductType.PREPARED;
        } else if (itemType == MappingConst.EXTERNAL_MENU_ITEM_TYPE_SERVICE.getId()
                || itemType == MappingConst.EXTERNAL_MENU_ITEM_TYPE_PLASTEK_ACTIVATION.getId()
                || itemType == MappingConst.EXTERNAL_MENU_ITEM_TYPE_PLASTEK_REPLENISH.getId()
                || itemType == MappingConst.EXTERNAL_MENU_ITEM_TYPE_IIKONET_ACTIVATION.getId()
                || itemType == MappingConst.EXTERNAL_MENU_ITEM_TYPE_IIKONET_REPLENISH.getId()) {
            return ProductType.SERVICE;
        } else if (itemType == MappingConst.EXTERNAL_MENU_ITEM_TYPE_OUTER.getId()) {
            return ProductType.OUTER;
        } else if (itemType == MappingConst.EXTERNAL_MENU_ITEM_TYPE_PETROL.getId()) {
            return ProductType.PETROL;
        }
        return ProductType.DISH;
    }

    /**
     * Находит продукт по ключу, guid или артикулу или создаёт пустое блюдо (в порциях) с этими guid и артикулом.
     */
    @NotNull
    public static Product getOrCreateProduct(@NotNull String id, @Nullable Guid guid, @Nullable String article,
                                             @NotNull ImportResolvingStrategy resolvingStrategy) {
        // A product is created only when no product matches. It gets the item's guid, or a fresh
        // Guid.next() when guid is null, the DISH type, an empty name, the portion unit and the
        // article. toInternal then overwrites the name, type and other values.
        return resolvingStrategy.getOrCreateCachedEntity(Product.class, getMappingArgs(id, guid, article),
                () -> new Product(guid != null ? guid : Guid.next(), ProductType.DISH, "",
                        MeasureUnitHelper.getSystemMeasureUnitStrict(SystemMeasureUnit.PORTION), article),
                true);
    }

    @NotNull
    public static MappingArgs getMappingArgs(@Nullable String id, @Nullable Guid guid, @Nullable String article) {
        // This single composite key (mapping-element id, article, guid) is shared by
        // getOrCreateProduct, setModifiers and ExternalModifier.toInternal, so all three look up
        // the same product.
        return MappingArgs.create(EntityMappingElementIdentifier.add(Product.class, id))
                .add(ProductArticleIdentifier.add(article))
                .add(GuidIdentifier.add(guid));
    }

    /**
     * Задаёт модификаторы продукта элемента (второй проход импорта, когда все элементы уже известны).
     */
    public static void setModifiers(@NotNull ExternalMenuItem item, @NotNull ImportResolvingStrategy resolvingStrategy) {
        // Null means the item says nothing about modifiers, so the bindings are left alone. A
        // non-null empty list clears every binding.
        if (item.modifiers == null) {
            return;
        }
        // getEntity is used here instead of getOrCreate, so this pass must run after toInternal
        // for every item. Otherwise a product, or a modifier that points to an item later in the
        // import, may not be resolvable yet.
        Product product = resolvingStrategy.getEntity(Product.class, getMappingArgs(String.valueOf(item.id), item.guid, item.article));
        setModifiers(product, item.modifiers, resolvingStrategy);
    }

    /**
     * Заменяет привязки модификаторов продукта загруженными.
     */
    public static void setModifiers(@NotNull Product product, @NotNull List<ExternalModifier> modifiers,
                                    @NotNull ImportResolvingStrategy resolvingStrategy) {
        // All new bindings are built before the old ones are removed, so resolving the modifiers
        // happens before the product is touched.
        List<ChoiceBinding> bindings = new ArrayList<>();
        for (ExternalModifier modifier : modifiers) {
            bindings.add(modifier.toInternal(resolvingStrategy));
        }
        // removeModifiers receives a snapshot of the current bindings rather than the list
        // returned by getModifiers.
        product.removeModifiers(new ArrayList<>(product.getModifiers()));
        product.addModifiers(bindings);
        // The product is always reported as changed, even when the new bindings equal the old
        // ones.
        resolvingStrategy.onInitialized(product, true);
    }

    /**
     * Категория учёта по умолчанию: первая системная, иначе последняя из неудалённых.
     */
    @Nullable
    public static AccountingCategory getDefaultAccountingCategory() {
        // result moves to each category in turn, and the loop stops at the first system category.
        // For categories [A, B(system), C] the result is B; for [A, C] with no system category it
        // is C; for no categories it is null.
        AccountingCategory result = null;
        for (AccountingCategory category : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(AccountingCategory.class)) {
            result = category;
            if (category.isSystem()) {
                break;
            }
        }
        return result;
    }

    /**
     * Цвет из web-строки вида #RRGGBB; пустая строка - без цвета.
     */
    @Nullable
    public static RGBColor getColor(@Nullable String webColor) {
        if (!StringUtils.hasText(webColor)) {
            return null;
        }
        // Surrounding spaces and a leading # are removed, so "#FF8000" becomes "FF8000", then
        // 0xFF8000, then RGB (255, 128, 0). Text that is not hexadecimal makes Integer.parseInt
        // throw NumberFormatException.
        String hex = webColor.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        int rgb = Integer.parseInt(hex, 16);
        return new RGBColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }

    // ---- properties ----

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    @Nullable
    public Integer getGroupId() {
        return groupId;
    }

    /**
     * A null price set here means toInternal keeps the product's current default sale price.
     */
    public void setPrice(@Nullable BigDecimal price) {
        this.price = price;
    }

    public void setIncludedInMenu(boolean includedInMenu) {
        this.includedInMenu = includedInMenu;
    }

    public void setDishOfDay(boolean dishOfDay) {
        this.dishOfDay = dishOfDay;
    }

    public void setFlyerProgram(boolean flyerProgram) {
        this.flyerProgram = flyerProgram;
    }
}
