/*
 * Builds the API representation of a stock product from a Product entity, and serves as a plain
 * data holder that Jackson fills and writes field by field, since getters and setters are hidden
 * from its detection. The product constructor copies the fields shared by the product tree into
 * inherited fields, converts entity references to UUIDs, and then fills the product-specific
 * fields. Minimum and maximum store balance levels arrive as two separate maps and are merged into
 * one entry per store. Lombok supplies most accessors, and a few hand-written ones keep particular
 * Boolean-style names.
 */
package resto.api.v2.entities.product.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.Guid;

@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ProductDto extends ProductTreeEntityDto {
    @Getter
    @Setter
    private UUID mainUnit;

    @Getter
    @Setter
    private Set<UUID> excludedSections = null;

    @Getter
    @Setter
    private BigDecimal defaultSalePrice = BigDecimal.ZERO;

    @Getter
    @Setter
    private UUID placeType = null;

    @Getter
    @Setter
    private boolean defaultIncludedInMenu = false;

    @Getter
    @Setter
    private ProductTypeDto type;

    @NotNull
    @Getter
    @Setter
    private BigDecimal unitWeight = BigDecimal.ONE;

    @NotNull
    @Getter
    @Setter
    private BigDecimal unitCapacity = BigDecimal.ZERO;

    @Getter
    @JsonProperty("notInStoreMovement")
    private boolean isNotInStoreMovement;

    @NotNull
    @Getter
    @Setter
    private List<StoreBalanceLevelDto> storeBalanceLevels = Lists.newLinkedList();

    @Nullable
    @Setter
    private Boolean useBalanceForSell;

    @NotNull
    @Getter
    @Setter
    private List<ContainerDto> containers = new ArrayList<>();

    @Nullable
    private UUID modifierSchemaId;

    @Nullable
    @Getter
    @Setter
    private UUID productScaleId;

    @Getter
    @Setter
    @Nullable
    private List<BarcodeContainerDto> barcodes;

    @NotNull
    @Getter
    @Setter
    private BigDecimal coldLossPercent = BigDecimal.ZERO;

    @NotNull
    @Getter
    @Setter
    private BigDecimal hotLossPercent = BigDecimal.ZERO;

    /**
     * Instances made by the no-arg constructor start with Guid.EMPTY's UUID here, whereas the
     * product constructor sets null when the product has no code.
     */
    @Nullable
    @Getter
    private UUID outerEconomicActivityNomenclatureCode = Guid.EMPTY.toUUID();

    @Nullable
    @Getter
    @Setter
    private Set<UUID> allergenGroups;

    @Nullable
    @Getter
    @Setter
    private BigDecimal estimatedPurchasePrice;

    @Nullable
    @Getter
    private Boolean canSetOpenPrice;

    /**
     * Each entity reference is reduced to its UUID, and optional references become null rather
     * than failing, so the DTO never holds live entities.
     */
    public ProductDto(@NotNull Product product) {
        this.id = Guid.toUuidNullable(product);
        this.deleted = product.isDeleted();
        this.name = product.getName();
        this.description = product.getDescription();
        this.num = product.getNum();
        this.code = product.getCode();
        this.parent = Guid.toUuidNullable(product.getParent());
        // Every choice binding is converted together with its child modifiers, so nested modifier
        // choices stay in the DTO.
        this.modifiers = product.getModifiers()
                .stream()
                .map(choiceBinding -> new ChoiceBindingDto(choiceBinding, choiceBinding.getChildModifiers()))
                .collect(Collectors.toList());
        this.taxCategory = Guid.toUuidNullable(product.getTaxCategory());
        this.category = Guid.toUuidNullable(product.getCategory());
        this.accountingCategory = Guid.toUuidNullable(product.getAccountingCategory());
        this.color = (product.getColor() == null) ? null : new RGBColorDto(product.getColor());
        this.fontColor = (product.getFontColor() == null) ? null : new RGBColorDto(product.getFontColor());
        this.frontImageId = (product.getFrontImage() == null) ? null : Guid.toUUID(product.getFrontImage().getImageId());
        this.position = product.getPosition();
        this.mainUnit = Guid.toUuidNullable(product.getMainUnit());
        // Null is kept distinct from an empty set, so a product with no exclusion list stays null
        // rather than becoming empty.
        this.excludedSections = (product.getExcludedSections() == null) ? null :
                Sets.newHashSet(Iterators.transform(product.getExcludedSections().iterator(), Guid::toUuidNullable));
        this.defaultSalePrice = product.getDefaultSalePrice();
        this.placeType = Guid.toUuidNullable(product.getCookingPlaceType());
        this.defaultIncludedInMenu = product.isDefaultIncludedInMenu();
        this.type = ProductTypeDto.valueOf(product.getType());
        this.unitWeight = product.getUnitWeight();
        // When the product's barcode map is null, barcodes stays null; otherwise each barcode
        // carries its container's UUID only when it is bound to a container.
        if (product.getBarcodes() != null) {
            this.barcodes = product.getBarcodes().values().stream()
                    .map(barcode -> barcode.getContainer() != null
                            ? new BarcodeContainerDto(barcode.getBarcode(), barcode.getContainer().getId().toUUID())
                            : new BarcodeContainerDto(barcode.getBarcode()))
                    .collect(Collectors.toList());
        }
        this.unitCapacity = product.getUnitCapacity();
        this.isNotInStoreMovement = product.isNotInStoreMovement();

        // One DTO per store id collects both limits: computeIfAbsent reuses the entry made by the
        // minimum pass when the maximum pass meets the same store. For example, if store S has an
        // assigned minimum of 5 and an unassigned maximum, S gets min 5 and the product's default
        // maximum. A store found in only one map gets only that limit set.
        Map<Guid, StoreBalanceLevelDto> storeBalanceLevels = new HashMap<>();
        product.getAllMinimumStoreBalanceLevels().forEach((key, value) -> {
            StoreBalanceLevelDto storeBalanceLevelDto = storeBalanceLevels
                    .computeIfAbsent(key.getId(), k -> new StoreBalanceLevelDto(key.getId()));
            // A null or unassigned per-store value falls back to the product-wide default minimum.
            storeBalanceLevelDto.setMinBalanceLevel(value != null && value.isValueAssigned()
                    ? value.getValue()
                    : product.getDefaultMinimumStoreBalanceLevel());
        });
        product.getAllMaximumStoreBalanceLevels().forEach((key, value) -> {
            StoreBalanceLevelDto storeBalanceLevelDto = storeBalanceLevels
                    .computeIfAbsent(key.getId(), k -> new StoreBalanceLevelDto(key.getId()));
            // Same fallback as above, using the product-wide default maximum.
            storeBalanceLevelDto.setMaxBalanceLevel(value != null && value.isValueAssigned()
                    ? value.getValue()
                    : product.getDefaultMaximumStoreBalanceLevel());
        });
        // The list follows HashMap iteration, so the order of stores is not defined.
        this.storeBalanceLevels = Lists.newArrayList(storeBalanceLevels.values());

        this.useBalanceForSell = product.isUseBalanceForSell();

        this.containers = product.getContainers().stream().map(ContainerDto::new).collect(Collectors.toList());

        this.modifierSchemaId = product.getModifierSchema() == null ? null : product.getModifierSchema().getId().toUUID();
        this.productScaleId = product.getProductScale() == null ? null : product.getProductScale().getId().toUUID();

        // Loss percentages are converted from the entity's own numeric type into BigDecimal.
        this.coldLossPercent = product.getColdLossPercent().toBigDecimal();
        this.hotLossPercent = product.getHotLossPercent().toBigDecimal();

        this.outerEconomicActivityNomenclatureCode = product.getOuterEconomicActivityNomenclatureCode() == null
                ? null : product.getOuterEconomicActivityNomenclatureCode().getId().toUUID();

        this.allergenGroups = product.getAllergenGroups() == null
                ? null : product.getAllergenGroups().stream().map(g -> g.getId().toUUID()).collect(Collectors.toSet());

        this.estimatedPurchasePrice = product.getEstimatedPurchasePrice();

        this.canSetOpenPrice = product.isCanSetOpenPrice();
    }

    public void setIsNotInStoreMovement(boolean isNotInStoreMovement) {
        this.isNotInStoreMovement = isNotInStoreMovement;
    }

    /**
     * Written by hand to give the nullable Boolean an "is" getter, which Lombok would name
     * getUseBalanceForSell for a wrapper type.
     */
    @Nullable
    public Boolean isUseBalanceForSell() {
        return useBalanceForSell;
    }

    public void setCanSetOpenPrice(@NotNull Boolean canSetOpenPrice) {
        this.canSetOpenPrice = canSetOpenPrice;
    }
}
