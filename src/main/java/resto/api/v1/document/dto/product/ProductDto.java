/*
 * Carries a product's catalogue attributes (units, containers, barcodes, prices, print and cooking
 * flags, nutrition values and English names) as a mutable bean that JAXB and Jackson both bind
 * straight to its fields. Most accessors only read or replace a field, and setters store the
 * caller's object without copying, so collections stay shared with whoever passed them in. The one
 * piece of coupled state is the nutrition list: the setters for the deprecated per-nutrient
 * amounts also push the new amount into an entry of nutritionComponents through
 * resetNutritionComponent. Callers must set mainUnit and type after construction, since the
 * constructor leaves them null.
 */
package resto.api.v1.document.dto.product;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.v1.dto.IdCodeDto;
import resto.back.store.ProductType;
import resto.db.ConstructorWithoutArgs;
import resto.utils.ProductHelper;

@XmlRootElement(name = "product")
@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ProductDto extends ProductTreeEntityDto {
    @XmlElement
    @Nullable
    private String fullName;

    @XmlElement
    @NotNull
    private IdCodeDto mainUnit;

    @XmlElementWrapper(name = "additionalUnits")
    @XmlElement(name = "additionalUnit")
    @NotNull
    private List<AdditionalUnitDto> additionalUnits = new ArrayList<>();

    /**
     * Held in a HashSet, so entries equal under IdCodeDto's equals and hashCode collapse into one,
     * and the order of iteration and of serialized elements is not fixed.
     */
    @XmlElementWrapper(name = "excludedSections")
    @XmlElement(name = "excludedSection")
    private Set<IdCodeDto> excludedSections = new HashSet<>();

    @XmlElementWrapper(name = "containers")
    @XmlElement(name = "container")
    @NotNull
    private List<ContainerDto> containers = new ArrayList<>();

    @XmlElementWrapper(name = "images")
    @XmlElement(name = "imageItem")
    private List<ProductImageDto> images = new ArrayList<>();

    @XmlElementWrapper(name = "barcodes")
    @XmlElement(name = "barcode")
    private List<BarcodeContainerDto> barcodes = new ArrayList<>();

    /**
     * Price and amount fields start at zero rather than null, but their setters accept any value,
     * null included.
     */
    @XmlElement
    private BigDecimal defaultSalePrice = BigDecimal.ZERO;

    @XmlElement
    @Nullable
    private BigDecimal receiptsSum;

    @XmlElement
    private BigDecimal estimatedPurchasePrice = BigDecimal.ZERO;

    @XmlElement
    @Nullable
    private IdCodeDto placeType;
    @XmlElement
    private Integer inventoryPeriodDays = 0;

    /***ENGLISH FIELDS***/
    @XmlElement
    @Nullable
    private String nameEnglish;

    @XmlElement
    @Nullable
    private String fullNameEnglish;

    @XmlElement
    @Nullable
    private String descriptionEnglish;


    @XmlElement
    private boolean defaultIncludedInMenu = false;

    @XmlElement
    @NotNull
    private ProductType type;

    /**
     * setFatAmount writes this field and a nutrition list entry together, but
     * setNutritionComponents never writes back here, so this value is not derived from the list.
     */
    @Deprecated
    @XmlElement
    private BigDecimal fatAmount = BigDecimal.ZERO;

    @Deprecated
    @XmlElement
    private BigDecimal fiberAmount = BigDecimal.ZERO;

    @Deprecated
    @XmlElement
    private BigDecimal carbohydrateAmount = BigDecimal.ZERO;

    @XmlElement
    private BigDecimal energyAmount = BigDecimal.ZERO;

    /**
     * The constructor starts this as an empty LinkedList; while it is empty the deprecated amount
     * setters change nothing but their own field.
     */
    @XmlElement
    @NotNull
    private List<NutritionComponentDto> nutritionComponents;

    /**
     * Defaults to one, unlike the other numeric fields, which start at zero.
     */
    @XmlElement
    private BigDecimal unitWeight = BigDecimal.ONE;

    @XmlElement
    private BigDecimal unitCapacity = BigDecimal.ZERO;

    @XmlElement
    @Nullable
    private IdCodeDto productTypeForCooking;

    @XmlElement
    @Nullable
    private IdCodeDto cookingType;

    @XmlElement
    private boolean calculateUnitWeight = false;

    @XmlElement
    private boolean dishOfDay = false;

    @XmlElement
    private boolean flyerProgram = false;

    @XmlElement
    private boolean timePayProduct = false;

    /**
     * This flag, chequePrintable and cookWithMainDish are the only booleans that default to true.
     */
    @XmlElement
    private boolean prechequePrintable = true;

    @XmlElement
    private boolean chequePrintable = true;

    @XmlElement
    private boolean useBalanceForSell = false;

    /**
     * Boxed so it can hold null, which is distinct from 0L.
     */
    @XmlElement
    @Nullable
    private Long expirationDate;

    @XmlElement
    private boolean cookWithMainDish = true;

    @XmlElement
    private boolean printOnAdd = false;

    @XmlElement
    private BigDecimal coldLossPercent = BigDecimal.ZERO;

    @XmlElement
    private BigDecimal hotLossPercent = BigDecimal.ZERO;

    @XmlElement
    private boolean amountIndependentOfParentAmount = false;

    /**
     * Has no default and no nullness mark, so it stays null unless set.
     */
    @XmlElement
    private String nameKitchen;

    @ConstructorWithoutArgs
    public ProductDto() {
        this.mainUnit = null;
        this.type = null;
        this.nutritionComponents = new LinkedList<>();
    }

    @Nullable
    public String getFullName() {
        return fullName;
    }

    /**
     * Returns the same live list as getAdditionalUnits, so changes made through either one are
     * shared.
     */
    public List<AdditionalUnitDto> getAdditionalUnitsGetter() {
        return additionalUnits;
    }

    public Set<IdCodeDto> getExcludedSections() {
        return excludedSections;
    }

    @NotNull
    public List<ContainerDto> getContainers() {
        return containers;
    }

    public List<ProductImageDto> getImages() {
        return images;
    }

    public List<BarcodeContainerDto> getBarcodes() {
        return barcodes;
    }

    public BigDecimal getDefaultSalePrice() {
        return defaultSalePrice;
    }

    @Nullable
    public BigDecimal getReceiptsSum() {
        return receiptsSum;
    }

    public BigDecimal getEstimatedPurchasePrice() {
        return estimatedPurchasePrice;
    }

    @Nullable
    public IdCodeDto getPlaceType() {
        return placeType;
    }

    public Integer getInventoryPeriodDays() {
        return inventoryPeriodDays;
    }

    @Nullable
    public String getNameEnglish() {
        return nameEnglish;
    }

    @Nullable
    public String getFullNameEnglish() {
        return fullNameEnglish;
    }

    @Nullable
    public String getDescriptionEnglish() {
        return descriptionEnglish;
    }

    public boolean isDefaultIncludedInMenu() {
        return defaultIncludedInMenu;
    }
    @NotNull
    public ProductType getType() {
        return type;
    }

    @Deprecated
    public BigDecimal getFatAmount() {
        return fatAmount;
    }

    @Deprecated
    public BigDecimal getFiberAmount() {
        return fiberAmount;
    }

    @Deprecated
    public BigDecimal getCarbohydrateAmount() {
        return carbohydrateAmount;
    }

    public BigDecimal getEnergyAmount() {
        return energyAmount;
    }

    /**
     * Returns a read-only view, not a copy: it rejects add and remove, yet reflects updates from
     * resetNutritionComponent and from whoever holds the list passed to setNutritionComponents,
     * and the entries inside stay mutable.
     */
    public List<NutritionComponentDto> getNutritionComponents() { return Collections.unmodifiableList(nutritionComponents); }
    public BigDecimal getUnitWeight() {
        return unitWeight;
    }

    public BigDecimal getUnitCapacity() {
        return unitCapacity;
    }

    public boolean isCalculateUnitWeight() {
        return calculateUnitWeight;
    }

    @Nullable
    public IdCodeDto getProductTypeForCooking() {
        return productTypeForCooking;
    }

    @Nullable
    public IdCodeDto getCookingType() {
        return cookingType;
    }

    public boolean isDishOfDay() {
        return dishOfDay;
    }

    public boolean isFlyerProgram() {
        return flyerProgram;
    }

    public boolean isPrechequePrintable() {
        return prechequePrintable;
    }

    public boolean isChequePrintable() {
        return chequePrintable;
    }

    public boolean isUseBalanceForSell() {
        return useBalanceForSell;
    }

    public boolean isTimePayProduct() {
        return timePayProduct;
    }

    @Nullable
    public Long getExpirationDate() {
        return expirationDate;
    }

    public boolean isCookWithMainDish() {
        return cookWithMainDish;
    }

    public boolean isPrintOnAdd() {
        return printOnAdd;
    }

    public BigDecimal getColdLossPercent() {
        return coldLossPercent;
    }

    public BigDecimal getHotLossPercent() {
        return hotLossPercent;
    }

    public boolean isAmountIndependentOfParentAmount() {
        return amountIndependentOfParentAmount;
    }

    public String getNameKitchen() {
        return nameKitchen;
    }

    @NotNull
    public IdCodeDto getMainUnit() {
        return mainUnit;
    }

    @NotNull
    public List<AdditionalUnitDto> getAdditionalUnits() {
        return additionalUnits;
    }

    public void setFullName(@Nullable String fullName) {
        this.fullName = fullName;
    }

    /**
     * Stores the given list itself, so later changes by the caller show through this object and
     * its serialized output.
     */
    public void setAdditionalUnits(@NotNull List<AdditionalUnitDto> additionalUnits) {
        this.additionalUnits = additionalUnits;
    }

    public void setExcludedSections(Set<IdCodeDto> excludedSections) {
        this.excludedSections = excludedSections;
    }

    public void setContainers(@NotNull List<ContainerDto> containers) {
        this.containers = containers;
    }

    public void setImages(List<ProductImageDto> images) {
        this.images = images;
    }

    public void setBarcodes(List<BarcodeContainerDto> barcodes) {
        this.barcodes = barcodes;
    }

    public void setDefaultSalePrice(BigDecimal defaultSalePrice) {
        this.defaultSalePrice = defaultSalePrice;
    }

    public void setReceiptsSum(@Nullable BigDecimal receiptsSum) {
        this.receiptsSum = receiptsSum;
    }

    public void setEstimatedPurchasePrice(BigDecimal estimatedPurchasePrice) {
        this.estimatedPurchasePrice = estimatedPurchasePrice;
    }

    public void setPlaceType(@Nullable IdCodeDto placeType) {
        this.placeType = placeType;
    }

    /**
     * Accepts null, which then replaces the default of 0 and is returned as is by
     * getInventoryPeriodDays.
     */
    public void setInventoryPeriodDays(Integer inventoryPeriodDays) {
        this.inventoryPeriodDays = inventoryPeriodDays;
    }

    public void setNameEnglish(@Nullable String nameEnglish) {
        this.nameEnglish = nameEnglish;
    }

    public void setFullNameEnglish(@Nullable String fullNameEnglish) {
        this.fullNameEnglish = fullNameEnglish;
    }

    public void setDescriptionEnglish(@Nullable String descriptionEnglish) {
        this.descriptionEnglish = descriptionEnglish;
    }

    public void setDefaultIncludedInMenu(boolean defaultIncludedInMenu) {
        this.defaultIncludedInMenu = defaultIncludedInMenu;
    }

    public void setType(@NotNull ProductType type) {
        this.type = type;
    }

    /**
     * Updates the field, then the list entry whose id equals the fat component's id; for example,
     * with such an entry at amount 2, setFatAmount(5) leaves both the field and that entry at 5,
     * while with no matching entry only the field changes.
     */
    public void setFatAmount(BigDecimal fatAmount) {
        this.fatAmount = fatAmount;

        resetNutritionComponent(NutritionComponentDto.of(ProductHelper.getFatComponent(), fatAmount));
    }

    public void setFiberAmount(BigDecimal fiberAmount) {
        this.fiberAmount = fiberAmount;

        resetNutritionComponent(NutritionComponentDto.of(ProductHelper.getProteinComponent(), fiberAmount));
    }

    /**
     * Same two-step update as setFatAmount, keyed on the carbohydrate component.
     */
    public void setCarbohydrateAmount(BigDecimal carbohydrateAmount) {
        this.carbohydrateAmount = carbohydrateAmount;

        resetNutritionComponent(NutritionComponentDto.of(ProductHelper.getCarbohydrateComponent(), carbohydrateAmount));
    }

    /**
     * Unlike the deprecated amount setters, this touches only its own field and leaves
     * nutritionComponents unchanged.
     */
    public void setEnergyAmount(BigDecimal energyAmount) {
        this.energyAmount = energyAmount;
    }
    /**
     * Replaces the list reference without copying or checking it, and the deprecated amount fields
     * are not recalculated from the new entries; a null here makes getNutritionComponents throw
     * NullPointerException, since Collections.unmodifiableList rejects null.
     */
    public void setNutritionComponents(@NotNull List<NutritionComponentDto> nutritionComponents) {
        this.nutritionComponents = nutritionComponents;
    }

    public void setUnitWeight(BigDecimal unitWeight) {
        this.unitWeight = unitWeight;
    }

    public void setUnitCapacity(BigDecimal unitCapacity) {
        this.unitCapacity = unitCapacity;
    }

    public void setCalculateUnitWeight(boolean calculateUnitWeight) {
        this.calculateUnitWeight = calculateUnitWeight;
    }

    public void setProductTypeForCooking(@Nullable IdCodeDto productTypeForCooking) {
        this.productTypeForCooking = productTypeForCooking;
    }

    public void setCookingType(@Nullable IdCodeDto cookingType) {
        this.cookingType = cookingType;
    }

    public void setDishOfDay(boolean dishOfDay) {
        this.dishOfDay = dishOfDay;
    }

    public void setFlyerProgram(boolean flyerProgram) {
        this.flyerProgram = flyerProgram;
    }

    public void setPrechequePrintable(boolean prechequePrintable) {
        this.prechequePrintable = prechequePrintable;
    }

    public void setChequePrintable(boolean chequePrintable) {
        this.chequePrintable = chequePrintable;
    }

    public void setUseBalanceForSell(boolean useBalanceForSell) {
        this.useBalanceForSell = useBalanceForSell;
    }

    public void setTimePayProduct(boolean timePayProduct) {
        this.timePayProduct = timePayProduct;
    }

    public void setExpirationDate(@Nullable Long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setCookWithMainDish(boolean cookWithMainDish) {
        this.cookWithMainDish = cookWithMainDish;
    }

    public void setPrintOnAdd(boolean printOnAdd) {
        this.printOnAdd = printOnAdd;
    }

    /**
     * No range is enforced, so values outside 0 to 100 are stored as given.
     */
    public void setColdLossPercent(BigDecimal coldLossPercent) {
        this.coldLossPercent = coldLossPercent;
    }

    public void setHotLossPercent(BigDecimal hotLossPercent) {
        this.hotLossPercent = hotLossPercent;
    }

    public void setAmountIndependentOfParentAmount(boolean amountIndependentOfParentAmount) {
        this.amountIndependentOfParentAmount = amountIndependentOfParentAmount;
    }

    public void setNameKitchen(String nameKitchen) {
        this.nameKitchen = nameKitchen;
    }

    public void setMainUnit(@NotNull IdCodeDto mainUnit) {
        this.mainUnit = mainUnit;
    }

    /**
     * Walks the whole list and overwrites the amount of every entry whose id equals the given
     * one's, so duplicate ids all receive it; no entry is ever added when none matches, and each
     * entry's id must be non-null because equals is called on it.
     */
    private void resetNutritionComponent(NutritionComponentDto nutritionComponentDto) {
        for (NutritionComponentDto entry : this.nutritionComponents) {
            if (entry.getId().equals(nutritionComponentDto.getId())) {
                entry.setAmount(nutritionComponentDto.getAmount());
            }
        }
    }
}
