/*
 * Builds the product XML element for a Product. The constructor always copies names, units,
 * printing flags, sale price, cooking place type, product type, allergen groups and the balance
 * flag. It adds modifiers, category, VAT, containers, nutrition, and scale and sizes only when the
 * ProductReplicatableField collection names them. References to other entities are written as
 * UUIDs through DtoHelper or Guid.toUUID. Any group that was not requested keeps its default: an
 * empty list, a null, or the field's initializer.
 */
package resto.franchise.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Container;
import resto.back.store.NutritionValue;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.db.Guid;
import resto.franchise.ProductReplicatableField;

@XmlRootElement(name = "product")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductDto extends ProductTreeEntityDto {

    @Nullable
    private String fullName;
    @Nullable
    private String nameKitchen;
    @Nullable
    private String nameEnglish;
    @Nullable
    private String fullNameEnglish;
    @Nullable
    private String descriptionEnglish;
    /**
     * Required reference. It is filled with DtoHelper.getOriginalUUID, while optional references
     * use the Nullable variant.
     */
    @NotNull
    private UUID mainUnit;
    /**
     * The ONE and ZERO initializers apply only through the no-argument constructor, when the XML
     * omits these elements. The public constructor always overwrites them from the product.
     */
    @NotNull
    private BigDecimal unitWeight = BigDecimal.ONE;
    @NotNull
    private BigDecimal unitCapacity = BigDecimal.ZERO;

    /**
     * Starts empty and is only appended to. It is filled either with every container, when
     * CONTAINERS is requested, or with the resolved ids from includedContainers.
     */
    @XmlElementWrapper(name = "containers")
    @XmlElement(name = "container")
    @NotNull
    private List<ContainerDto> containers = new ArrayList<>();

    /**
     * Set only when CONTAINERS is requested and the product has a default container id.
     */
    @Nullable
    private UUID defaultContainer;

    /**
     * Filled only when MODIFIERS is requested; otherwise it stays an empty list.
     */
    @XmlElementWrapper(name = "modifiers")
    @XmlElement(name = "modifier")
    @NotNull
    private List<ChoiceBindingDto> modifiers = new ArrayList<>();

    @Nullable
    private UUID modifierSchema;

    /**
     * Unlike modifiers, this stays null when MODIFIERS is not requested or when the product has no
     * redefinitions.
     */
    @XmlElementWrapper(name = "modifiersRedefined")
    @XmlElement(name = "modifierRedefined")
    @Nullable
    private List<ChoiceBindingRedefinitionDto> modifierSchemaRedefinitions;

    @Nullable
    private UUID placeType;
    @NotNull
    private ProductType type;
    @Nullable
    private BigDecimal fatAmount;
    @Nullable
    private BigDecimal fiberAmount;
    @Nullable
    private BigDecimal carbohydrateAmount;
    @Nullable
    private BigDecimal energyAmount;

    /**
     * Copied whatever fields are requested. It is null when the product returns null, and repeated
     * group ids collapse into one entry.
     */
    @Nullable
    private Set<UUID> allergenGroups;

    private boolean useBalanceForSell = false;

    /**
     * This field, productSizeFactors and disabledProductSizes are set only under SCALE_AND_SIZES.
     */
    @Nullable
    private UUID productScale;

    @Nullable
    private ProductSizeFactorsDto productSizeFactors;

    @XmlElementWrapper(name = "disabledSizes")
    @XmlElement(name = "size")
    @Nullable
    private Set<UUID> disabledProductSizes;

    @Nullable
    private UUID itemCategory;

    private boolean prechequePrintable = true;

    private boolean chequePrintable = true;

    private BigDecimal defaultSalePrice = BigDecimal.ZERO;

    /**
     * Used by JAXB. The required mainUnit and type stay null until unmarshalling.
     */
    private ProductDto() {
        this.mainUnit = null;
        this.type = null;
    }

    /**
     * Создает DTO без дополнительно включенных контейнеров
     */
    public ProductDto(
            @NotNull Product product,
            @NotNull Collection<ProductReplicatableField> fields) {
        // Passes null includedContainers, so containers are added only when CONTAINERS is in
        // fields.
        this(product, fields, null);
    }

    /**
     * Создает DTO, включая только указанные в {@link ProductReplicatableField} поля
     */
    public ProductDto(
            @NotNull Product product,
            @NotNull Collection<ProductReplicatableField> fields,
            @Nullable Iterable<Guid> includedContainers) {
        // The superclass constructor runs first. productCategory and taxCategory, assigned below,
        // are inherited fields.
        super(product);

        this.fullName = product.getFullName();
        this.nameKitchen = product.getNameKitchen();
        this.nameEnglish = product.getNameEnglish();
        this.fullNameEnglish = product.getFullNameEnglish();
        this.descriptionEnglish = product.getDescriptionEnglish();
        this.mainUnit = DtoHelper.getOriginalUUID(product.getMainUnit());
        this.unitWeight = product.getUnitWeight();
        this.unitCapacity = product.getUnitCapacity();
        this.itemCategory = DtoHelper.getOriginalUUIDNullable(product.getItemCategory());
        this.prechequePrintable = product.isPrechequePrintable();
        this.chequePrintable = product.isChequePrintable();
        this.defaultSalePrice = product.getDefaultSalePrice();

        // Each binding and redefinition is converted by its own DTO constructor, in the product's
        // order.
        if (fields.contains(ProductReplicatableField.MODIFIERS)) {
            final List<ChoiceBindingDto> bindingDtoList = product.getModifiers().stream()
                    .map(ChoiceBindingDto::new).collect(Collectors.toList());
            this.modifiers.addAll(bindingDtoList);

            this.modifierSchema = DtoHelper.getOriginalUUIDNullable(product.getModifierSchema());

            // The null check keeps the DTO field null instead of failing when the product has no
            // redefinitions.
            if (product.getModifierSchemaRedefinitions() != null) {
                this.modifierSchemaRedefinitions = product.getModifierSchemaRedefinitions().stream()
                        .map(ChoiceBindingRedefinitionDto::new).collect(Collectors.toList());
            }
        }

        if (fields.contains(ProductReplicatableField.CATEGORY)) {
            // When CATEGORY or VAT is absent, these inherited fields keep whatever the superclass
            // constructor left.
            this.productCategory = DtoHelper.getOriginalUUIDNullable(product.getCategory());
        }

        if (fields.contains(ProductReplicatableField.VAT)) {
            this.taxCategory = DtoHelper.getOriginalUUIDNullable(product.getTaxCategory());
        }

        // CONTAINERS takes priority, and when it is present includedContainers is ignored.
        // Otherwise each listed id is looked up on the product, unknown ids are skipped, and a
        // repeated id adds its container again. For example, with ids A and X, where X is not on
        // the product, containers holds only A and defaultContainer stays null.
        if (fields.contains(ProductReplicatableField.CONTAINERS)) {
            final List<ContainerDto> containerDtoList = product.getContainers().stream()
                    .map(ContainerDto::new).collect(Collectors.toList());
            this.containers.addAll(containerDtoList);

            if (product.getDefaultContainerId() != null) {
                this.defaultContainer = product.getDefaultContainerId().toUUID();
            }
        } else if (includedContainers != null) {
            includedContainers.forEach(id -> {
                final Container container = product.getContainerById(id);
                if (container != null) {
                    this.containers.add(new ContainerDto(container));
                }
            });
        }

        // Copied unconditionally, like the fields at the top of the constructor.
        this.placeType = DtoHelper.getOriginalUUIDNullable(product.getCookingPlaceType());
        this.type = product.getType();

        // All four amounts come from the product's main nutrition value.
        if (fields.contains(ProductReplicatableField.ENERGY)) {
            final NutritionValue nutritionValue = product.getMainNutritionValue();
            this.fatAmount = nutritionValue.getFatAmount();
            this.fiberAmount = nutritionValue.getFiberAmount();
            this.carbohydrateAmount = nutritionValue.getCarbohydrateAmount();
            this.energyAmount = nutritionValue.getEnergyAmount();
        }

        if (product.getAllergenGroups() != null) {
            this.allergenGroups = product.getAllergenGroups().stream()
                    .map(ag -> ag.getId().toUUID())
                    .collect(Collectors.toSet());
        }

        this.useBalanceForSell = product.isUseBalanceForSell();

        if (fields.contains(ProductReplicatableField.SCALE_AND_SIZES)) {
            this.productScale = DtoHelper.getOriginalUUIDNullable(product.getProductScale());

            if (product.getProductSizeFactors() != null) {
                this.productSizeFactors = new ProductSizeFactorsDto(product.getProductSizeFactors());
            }

            if (product.getDisabledProductSizes() != null) {
                // The Guid ids are turned into a UUID set, so duplicates collapse.
                this.disabledProductSizes = product.getDisabledProductSizes().stream().map(guid -> guid.toUUID())
                        .collect(Collectors.toSet());
            }
        }
    }

    @Nullable
    public String getFullName() {
        return fullName;
    }

    public String getNameKitchen() {
        return nameKitchen;
    }

    public String getNameEnglish() {
        return nameEnglish;
    }

    public String getFullNameEnglish() {
        return fullNameEnglish;
    }

    public String getDescriptionEnglish() {
        return descriptionEnglish;
    }

    @NotNull
    public UUID getMainUnit() {
        return mainUnit;
    }

    @NotNull
    public BigDecimal getUnitWeight() {
        return unitWeight;
    }

    @NotNull
    public BigDecimal getUnitCapacity() {
        return unitCapacity;
    }

    @Nullable
    public UUID getItemCategory() {
        return itemCategory;
    }

    public boolean isPrechequePrintable() {
        return prechequePrintable;
    }

    public boolean isChequePrintable() {
        return chequePrintable;
    }

    public BigDecimal getDefaultSalePrice() {
        return defaultSalePrice;
    }

    /**
     * Returns the live list, so changes a caller makes here change what is serialized.
     */
    @NotNull
    public List<ContainerDto> getContainers() {
        return containers;
    }

    @Nullable
    public UUID getDefaultContainer() {
        return defaultContainer;
    }

    @NotNull
    public List<ChoiceBindingDto> getModifiers() {
        return modifiers;
    }

    @Nullable
    public UUID getModifierSchema() {
        return modifierSchema;
    }

    @Nullable
    public List<ChoiceBindingRedefinitionDto> getModifierSchemaRedefinitions() {
        return modifierSchemaRedefinitions;
    }

    @Nullable
    public UUID getPlaceType() {
        return placeType;
    }

    @NotNull
    public ProductType getType() {
        return type;
    }

    @Nullable
    public BigDecimal getFatAmount() {
        return fatAmount;
    }

    @Nullable
    public BigDecimal getFiberAmount() {
        return fiberAmount;
    }

    @Nullable
    public BigDecimal getCarbohydrateAmount() {
        return carbohydrateAmount;
    }

    @Nullable
    public BigDecimal getEnergyAmount() {
        return energyAmount;
    }

    @Nullable
    public Set<UUID> getAllergenGroups() {
        return allergenGroups;
    }

    public boolean isUseBalanceForSell() {
        return useBalanceForSell;
    }

    @Nullable
    public UUID getProductScale() {
        return productScale;
    }

    @Nullable
    public ProductSizeFactorsDto getProductSizeFactors() {
        return productSizeFactors;
    }

    @Nullable
    public Set<UUID> getDisabledProductSizes() {
        return disabledProductSizes;
    }
}
