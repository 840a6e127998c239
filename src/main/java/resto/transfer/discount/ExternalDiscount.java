/*
 * Converts discount types between database entities and the flat form used for import and export.
 * On import, toInternal resolves or creates a DiscountCardType by external id through the
 * ImportResolvingStrategy. It copies only the flags that are present, links or clears a discount
 * period, fills category percentages in the chosen import mode and finally reports the entity
 * through onInitialized. On export, toExternal builds the flat form from a DiscountCardType and
 * returns null for other types or when no external key exists. setDefaultValues fills mode flags
 * that are still unset; flags left null when toInternal runs keep the entity's current values.
 */
package resto.transfer.discount;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.back.store.ProductCategory;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableValue;
import resto.db.PersistedEntity;
import resto.front.card.DiscountCardType;
import resto.front.order.discount.DiscountPeriod;
import resto.front.order.discount.DiscountType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.transfer.ExportContext;
import resto.transfer.ExportNotFoundBehavior;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.MappingConst;
import resto.transfer.mappings.EntityMappingElementIdentifier;
import resto.transfer.mappings.MappingArgs;
import resto.transfer.menu.ExternalProductCategory;

/**
 * Flat transfer form of one discount; the static converters read and write its fields directly
 * rather than through accessors.
 */
@DataClass
public class ExternalDiscount {

    /**
     * External key of the discount: the lookup id when resolving the entity on import, and taken
     * from the export context on export.
     */
    private String discountId;

    private String name;
    private String checkName;
    // процент скидки
    private BigDecimal discountValue;

    /**
     * External key of a discount period; on import it is linked only when the mapping flag is set,
     * and it also decides the isAutomatic default.
     */
    private String discountPeriodId;

    /**
     * Null leaves the entity's deleted state untouched on import.
     */
    private Boolean deleted;

    // тип скидки: MappingConst.DISCOUNT_TYPE_CARD или MappingConst.DISCOUNT_TYPE_IIKONET
    private int discountType;

    private String mask;

    /**
     * Null means "not provided": toInternal skips the matching setter so the entity keeps its
     * value, and setDefaultValues may fill these flags first.
     */
    @DefaultNull
    private Boolean isManual;
    @DefaultNull
    private Boolean isCard;
    @DefaultNull
    private Boolean isAutomatic;
    @DefaultNull
    private Boolean isCombinable;

    // скидки на категории
    private Map<String, BigDecimal> discountByCategory;
    // каким образом импортировать скидки на категории
    private Integer categorisedDiscountImportType;
    // идентификаторы игнорируемых категорий
    @Nullable
    private List<Integer> ignoredProductCategories;
    /**
     * Null keeps the entity's value; a freshly created card type starts with true.
     */
    private Boolean canBeAppliedSelectively;
    /**
     * Copied even when null, so a missing value clears the entity's minimum sum.
     */
    private BigDecimal minOrderSum;

    @Nullable
    public static DiscountCardType tryGetDiscountCardType(@NotNull String id,
        @NotNull ImportResolvingStrategy resolvingStrategy) {
        // Only looks up and never creates, so callers get null for a type that has not been
        // imported.
        return resolvingStrategy.tryGetEntity(DiscountCardType.class, id);
    }

    @NotNull
    public static DiscountType getOrCreateDiscountType(@NotNull String id,
                                                       @NotNull ImportResolvingStrategy resolvingStrategy,
                                                       @NotNull Class<? extends DiscountType> typeClass) {

        // DiscountCardType is the only supported class; any other class throws.
        if (typeClass.equals(DiscountCardType.class)) {
            return resolvingStrategy.getOrCreateCachedEntity(DiscountCardType.class, id, () -> {
                // The supplier builds a blank card type with a new Guid, an empty name and a zero
                // percent; toInternal overwrites these fields afterwards.
                DiscountCardType result = new DiscountCardType(Guid.next(), "", BigDecimal.ZERO);
                result.setCanBeAppliedSelectively(true);
                return result;
            });
        } else {
            throw new DisplayableException("Unknown discount type: " + typeClass);
        }
    }

    /**
     * When mapping is false, any period is cleared even if discountPeriodId is set. An unknown
     * discountType id throws before anything is resolved.
     */
    public static DiscountType toInternal(ExternalDiscount extDiscount, ImportResolvingStrategy resolvingStrategy, boolean mapping) {
        Class<? extends DiscountType> typeClass = extDiscount.getDiscountType();
        DiscountType entityType = getOrCreateDiscountType(extDiscount.discountId, resolvingStrategy, typeClass);

        entityType.setNameLocal(extDiscount.name);
        entityType.setShortName(new LocalizableValue(extDiscount.checkName));
        if(extDiscount.deleted != null){
            entityType.setDeleted(extDiscount.deleted);
        }


        if (extDiscount.isManual != null) {
            entityType.setManual(extDiscount.isManual);
        }

        if (extDiscount.isCard != null) {
            entityType.setCard(extDiscount.isCard);
        }

        if (extDiscount.isAutomatic != null) {
            entityType.setAutomatic(extDiscount.isAutomatic);
        }

        // Example: discountPeriodId "5" with mapping true links period 5 and restricts the
        // discount to it; a null, empty or whitespace-only id, or mapping false, detaches whatever
        // period the entity had.
        if (StringUtils.hasText(extDiscount.discountPeriodId) && mapping) {
            DiscountPeriod period = ExternalDiscountPeriod.getOrCreateDiscountPeriod(extDiscount.discountPeriodId, resolvingStrategy);
            entityType.setDiscountPeriod(period);
            entityType.setApplyOnlyInPeriod(true);
        } else {
            entityType.setDiscountPeriod(null);
            entityType.setApplyOnlyInPeriod(false);
        }

        if (entityType instanceof DiscountCardType cardDiscount) {
            // Set unconditionally, so a missing discountValue clears the percent.
            cardDiscount.setPercent(extDiscount.discountValue);
            if (extDiscount.isCombinable != null) {
                cardDiscount.setCombinable(extDiscount.isCombinable);
            }
            applayCategorisedDiscount(extDiscount, cardDiscount, resolvingStrategy);

            if (extDiscount.canBeAppliedSelectively != null) {
                cardDiscount.setCanBeAppliedSelectively(extDiscount.canBeAppliedSelectively);
            }

            cardDiscount.setMinOrderSum(extDiscount.minOrderSum);
        }

        // Called only after every field has been set, so the strategy receives a fully populated
        // entity.
        resolvingStrategy.onInitialized(entityType);
        return entityType;
    }

    /**
     * The mode comes from categorisedDiscountImportType. Null or APPLAY uses the received map,
     * SKIP changes nothing, ALL turns categorisation off, and NOT_APPLAY gives every known
     * category the overall percent except the ignored ones. Any other value throws a localized
     * error.
     */
    private static void applayCategorisedDiscount(ExternalDiscount extDiscount, DiscountCardType cardDiscount, ImportResolvingStrategy resolvingStrategy) {

        // The null check comes first because comparing the Integer with an int unboxes it and
        // would throw on null; after that the comparison is by value.
        if (extDiscount.categorisedDiscountImportType == null || extDiscount.categorisedDiscountImportType == MappingConst.CATEGORISED_DISCOUNT_APPLAY.getId()) {
            // без указанного способа импорта применяются пришедшие скидки на категории
            if (extDiscount.discountByCategory != null && !extDiscount.discountByCategory.isEmpty()) {

                Map<ProductCategory, BigDecimal> categoryDiscounts = Maps.newHashMap();
                for (Map.Entry<String, BigDecimal> categoryDiscount : extDiscount.discountByCategory.entrySet()) {
                    // Map keys are external category ids, resolved or created through the same
                    // strategy.
                    ProductCategory category = ExternalProductCategory.getOrCreateProductCategory(categoryDiscount.getKey(), resolvingStrategy);
                    categoryDiscounts.put(category, categoryDiscount.getValue());
                }

                cardDiscount.setCategorisedDiscount(true);
                cardDiscount.setCategoryToPercent(categoryDiscounts);
            } else {
                // A missing or empty map only switches categorisation off; the stored category map
                // is left as it was.
                cardDiscount.setCategorisedDiscount(false);
            }

        } else if (extDiscount.categorisedDiscountImportType == MappingConst.CATEGORISED_DISCOUNT_SKIP.getId()) {
            // SKIP keeps both the categorised flag and the existing category map.
            return;

        } else if (extDiscount.categorisedDiscountImportType == MappingConst.CATEGORISED_DISCOUNT_ALL.getId()) {
            // ALL makes the single discountValue apply everywhere; the category map is not
            // cleared.
            cardDiscount.setCategorisedDiscount(false);

        } else if (extDiscount.categorisedDiscountImportType == MappingConst.CATEGORISED_DISCOUNT_NOT_APPLAY.getId()) {
            cardDiscount.setCategorisedDiscount(true);

            Map<ProductCategory, BigDecimal> categoryToPercent = Maps.newHashMap();

            // сначала добавляем все категории, которые есть в базе
            for (ProductCategory category : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(ProductCategory.class)) {
                // Every category gets the same overall discountValue, not a per-category value.
                categoryToPercent.put(category, extDiscount.discountValue);
            }

            // потом добавляем только что созданные неудалённые категории
            for (PersistedEntity entity : resolvingStrategy.getCreatedPersistedEntities()) {
                if (entity instanceof ProductCategory category && !category.isDeleted()) {
                    categoryToPercent.put(category, extDiscount.discountValue);
                }
            }

            // убираем игнорируемые категории
            if (extDiscount.ignoredProductCategories != null && !extDiscount.ignoredProductCategories.isEmpty()) {
                // Example: discountValue 10, categories A, B and C, and ignored [2] resolving to B
                // gives {A:10, C:10}. Integer ids are turned into external keys with
                // String.valueOf.
                for (Integer extCategoryId : extDiscount.ignoredProductCategories) {
                    ProductCategory category = ExternalProductCategory.getOrCreateProductCategory(String.valueOf(extCategoryId), resolvingStrategy);
                    categoryToPercent.remove(category);
                }
            }

            cardDiscount.setCategoryToPercent(categoryToPercent);

        } else {
            // The localized message is formatted with the unrecognised mode value.
            throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.UnknownTypeOfImportRebate), extDiscount.categorisedDiscountImportType));
        }
    }

    @Nullable
    public static ExternalDiscount toExternal(@NotNull DiscountType discountType, @NotNull ExportContext mapping) {
        ExternalDiscount extDiscount = new ExternalDiscount();

        // Only card discounts are exported, and the type id is always written as
        // DISCOUNT_TYPE_CARD, even for a discount imported under the other accepted id.
        if (discountType instanceof DiscountCardType) {
            extDiscount.discountType = MappingConst.DISCOUNT_TYPE_CARD.getId();

            DiscountCardType cardDiscount = (DiscountCardType) discountType;
            extDiscount.discountValue = cardDiscount.getPercent();
            extDiscount.canBeAppliedSelectively = cardDiscount.isCanBeAppliedSelectively();
            extDiscount.minOrderSum = cardDiscount.getMinOrderSum();
        } else {
            return null;
        }

        // RETURN_NULL makes an unmapped discount be skipped instead of failing the export.
        String key = mapping.getExternalKey(discountType, ExportNotFoundBehavior.RETURN_NULL);
        if (key == null) {
            return null;
        }
        extDiscount.discountId = key;

        extDiscount.deleted = discountType.isDeleted();
        extDiscount.name = discountType.getName();
        extDiscount.checkName = discountType.getShortNameLocal();
        DiscountPeriod period = discountType.getDiscountPeriod();

        if (period != null) {
            extDiscount.discountPeriodId = mapping.getExternalKey(period);
        }

        return extDiscount;
    }

    public Class<? extends DiscountType> getDiscountType() {
        // Both accepted ids map to DiscountCardType; any other value throws, so toInternal and
        // isNew fail early on bad input.
        if (discountType == MappingConst.DISCOUNT_TYPE_CARD.getId() || discountType == MappingConst.DISCOUNT_TYPE_IIKONET.getId()) {
            return DiscountCardType.class;
        } else {
            throw new DisplayableException("Unknown discount type: " + discountType);
        }
    }

    public boolean isNew(ImportResolvingStrategy resolvingStrategy) {
        Class<? extends DiscountType> cls = getDiscountType();
        // True when the strategy holds no entity of this class under the discount id.
        return resolvingStrategy.tryGetEntity(cls, String.valueOf(discountId)) == null;
    }

    public static <T extends PersistedEntity> MappingArgs getMappingArgs(Class<T> cls, String id) {
        return MappingArgs.create(EntityMappingElementIdentifier.add(cls, id));
    }

    /**
     * Example: with discountPeriodId "7" and hasCards false, unset flags become automatic true,
     * manual true and card false; flags that were already provided are never overwritten.
     */
    public void setDefaultValues(boolean hasCards) {
        // автоматическая, если задан период действия; при наличии карт - карточная, иначе ручная
        if(isAutomatic == null){
            isAutomatic = discountPeriodId != null && !discountPeriodId.isEmpty();
        }
        if(isManual == null){
            isManual = !hasCards;
        }
        if(isCard == null){
            isCard = hasCards;
        }
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getDiscountId() {
        return discountId;
    }

    public void setDiscountId(String discountId) {
        this.discountId = discountId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDiscountValue(BigDecimal discountValue) {
        this.discountValue = discountValue;
    }

    public void setDiscountType(int discountType) {
        this.discountType = discountType;
    }

    public void setCard(Boolean card) {
        isCard = card;
    }

    public void setAutomatic(Boolean automatic) {
        isAutomatic = automatic;
    }

    public void setCombinable(Boolean combinable) {
        isCombinable = combinable;
    }
}
