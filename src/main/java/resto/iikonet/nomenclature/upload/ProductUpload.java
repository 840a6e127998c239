/*
 * Describes one product as an upload DTO. It is a mutable bean: id, name and type are fixed by the
 * constructor, and everything else is filled in afterwards through setters and add methods.
 * Modifier lists only grow, through varargs or collection overloads that append in argument order.
 * Nutrition data comes as two parallel lists, per-unit and full-amount. Each list setter also
 * refreshes the matching deprecated scalar fields by looking up fixed component ids in that list,
 * so those scalars follow the last list set. Energy values have no such link and are set on their
 * own.
 */
package resto.iikonet.nomenclature.upload;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.iikonet.nomenclature.ProductType;
import resto.utils.ProductHelper;

/**
 * DTO для описания продукта.
 */
public class ProductUpload extends AbstractProductTreeEntityUpload {
    /**
     * Final, so fixed at construction for the object's whole lifetime.
     */
    @NotNull
    private final ProductType type;
    /**
     * Appended to by both addModifiers overloads in call order; duplicates are not filtered out.
     */
    @NotNull
    private final List<ModifierInfoUpload> modifiers = new LinkedList<>();
    @NotNull
    private final List<GroupModifierInfoUpload> groupModifiers = new LinkedList<>();
    /**
     * Starts at zero rather than null, so getPrice can keep its NotNull contract even before
     * setPrice is called.
     */
    @NotNull
    private BigDecimal price = BigDecimal.ZERO;

    /**
     * Deprecated scalar filled by setNutritionComponents; it is null until then, or when the list
     * lacks the matching component.
     */
    @Nullable
    @Deprecated
    private BigDecimal fatAmount;
    @Nullable
    @Deprecated
    private BigDecimal fiberAmount;
    @Nullable
    @Deprecated
    private BigDecimal carbohydrateAmount;
    /**
     * Unlike the deprecated scalars, energy is not derived from nutritionComponents; it changes
     * through setEnergyAmount.
     */
    @Nullable
    private BigDecimal energyAmount;

    /**
     * Holds the caller's list itself, not a copy, so later changes the caller makes show through
     * getNutritionComponents.
     */
    @Nullable
    private List<NutritionComponentUpload> nutritionComponents;

    @Nullable
    @Deprecated
    private BigDecimal fatFullAmount;
    @Nullable
    @Deprecated
    private BigDecimal fiberFullAmount;
    @Nullable
    @Deprecated
    private BigDecimal carbohydrateFullAmount;
    @Nullable
    private BigDecimal energyFullAmount;

    /**
     * Full-amount counterpart of nutritionComponents, stored and exposed the same way by its own
     * setter and getter.
     */
    @Nullable
    private List<NutritionComponentUpload> nutritionComponentsFullAmounts;

    @Nullable
    private BigDecimal weight;
    @Nullable
    private UUID groupId;
    @Nullable
    private String measureUnit;
    @Nullable
    private UUID productCategoryId;
    private boolean doNotPrintInCheque;
    private boolean useBalanceForSell;
    /**
     * The getter returns this array itself, so a caller that changes its elements changes this
     * object.
     */
    @Nullable
    private CustomTerminalPriceInfo[] differentPricesOn;
    @Nullable
    private ProhibitedTerminalInfo[] prohibitedToSaleOn;
    @Nullable
    private UUID productScaleId;

    /**
     * The modifier lists start empty, the nutrition lists and scalars start null, and price starts
     * at zero until the setters run.
     */
    public ProductUpload(@NotNull UUID id, @NotNull String name, @NotNull ProductType type) {
        super(id, name);
        this.type = type;
    }

    /**
     * Varargs form; calling it with no arguments leaves the list unchanged.
     */
    public void addModifiers(ModifierInfoUpload... ms) {
        Collections.addAll(modifiers, ms);
    }

    public void addModifiers(@NotNull Collection<ModifierInfoUpload> modifiersToAdd) {
        modifiers.addAll(modifiersToAdd);
    }

    public void addGroupModifiers(GroupModifierInfoUpload... ms) {
        Collections.addAll(groupModifiers, ms);
    }

    public void addGroupModifiers(@NotNull Collection<GroupModifierInfoUpload> modifiersToAdd) {
        groupModifiers.addAll(modifiersToAdd);
    }

    @NotNull
    public ProductType getType() {
        return type;
    }

    @NotNull
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(@NotNull BigDecimal price) {
        this.price = price;
    }

    @Nullable
    @Deprecated
    public BigDecimal getFatAmount() {
        return fatAmount;
    }

    @Deprecated
    @Nullable
    public BigDecimal getFatFullAmount() {
        return fatFullAmount;
    }

    @Deprecated
    @Nullable
    public BigDecimal getFiberFullAmount() {
        return fiberFullAmount;
    }

    @Deprecated
    @Nullable
    public BigDecimal getCarbohydrateFullAmount() {
        return carbohydrateFullAmount;
    }

    @Nullable
    public BigDecimal getEnergyFullAmount() {
        return energyFullAmount;
    }

    public void setEnergyFullAmount(@Nullable BigDecimal energyFullAmount) {
        this.energyFullAmount = energyFullAmount;
    }

    @Deprecated
    @Nullable
    public BigDecimal getFiberAmount() {
        return fiberAmount;
    }

    @Deprecated
    @Nullable
    public BigDecimal getCarbohydrateAmount() {
        return carbohydrateAmount;
    }

    @Nullable
    public BigDecimal getEnergyAmount() {
        return energyAmount;
    }

    public void setEnergyAmount(@Nullable BigDecimal energyAmount) {
        this.energyAmount = energyAmount;
    }

    /**
     * @return неизменяемый список компонентов пищевой ценности продукта или null, если он не задан
     */
    @Nullable
    public List<NutritionComponentUpload> getNutritionComponents() {
        // Wraps the stored list in a read-only view on each call: callers cannot change it through
        // the result, yet they still see later changes to the underlying list.
        return nutritionComponents == null ? null : Collections.unmodifiableList(nutritionComponents);
    }

    public void setNutritionComponents(@NotNull List<NutritionComponentUpload> nutritionComponents) {
        this.nutritionComponents = nutritionComponents;
        // Each call recomputes all three deprecated scalars from the new list, so a component
        // missing from it becomes null even if an earlier list had it.
        this.fatAmount = findComponent(nutritionComponents, ProductHelper.getFatComponent().getId());
        this.fiberAmount = findComponent(nutritionComponents, ProductHelper.getProteinComponent().getId());
        this.carbohydrateAmount = findComponent(nutritionComponents, ProductHelper.getCarbohydrateComponent().getId());
    }

    /**
     * @return неизменяемый список компонентов пищевой ценности продукта на полный вес или null, если он не задан
     */
    @Nullable
    public List<NutritionComponentUpload> getNutritionComponentsFullAmounts() {
        return nutritionComponentsFullAmounts == null ? null : Collections.unmodifiableList(nutritionComponentsFullAmounts);
    }

    public void setNutritionComponentsFullAmounts(@NotNull List<NutritionComponentUpload> nutritionComponentsFullAmounts) {
        this.nutritionComponentsFullAmounts = nutritionComponentsFullAmounts;
        // Mirrors setNutritionComponents, but fills the full-amount scalars from the full-amount
        // list.
        this.fatFullAmount = findComponent(nutritionComponentsFullAmounts, ProductHelper.getFatComponent().getId());
        this.fiberFullAmount = findComponent(nutritionComponentsFullAmounts, ProductHelper.getProteinComponent().getId());
        this.carbohydrateFullAmount = findComponent(nutritionComponentsFullAmounts, ProductHelper.getCarbohydrateComponent().getId());
    }

    @Nullable
    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(@Nullable BigDecimal weight) {
        this.weight = weight;
    }

    @Nullable
    public String getMeasureUnit() {
        return measureUnit;
    }

    public void setMeasureUnit(@Nullable String unit) {
        this.measureUnit = unit;
    }

    @Nullable
    public UUID getGroupId() {
        return groupId;
    }

    public void setGroupId(@Nullable UUID groupId) {
        this.groupId = groupId;
    }

    @Nullable
    public UUID getProductCategoryId() {
        return productCategoryId;
    }

    public void setProductCategoryId(@Nullable UUID productCategoryId) {
        this.productCategoryId = productCategoryId;
    }

    public boolean isDoNotPrintInCheque() {
        return doNotPrintInCheque;
    }

    public void setDoNotPrintInCheque(boolean doNotPrintInCheque) {
        this.doNotPrintInCheque = doNotPrintInCheque;
    }

    @Nullable
    public CustomTerminalPriceInfo[] getDifferentPricesOn() {
        return differentPricesOn;
    }

    public void setDifferentPricesOn(@Nullable CustomTerminalPriceInfo[] info) {
        this.differentPricesOn = info;
    }

    @Nullable
    public ProhibitedTerminalInfo[] getProhibitedToSaleOn() {
        return prohibitedToSaleOn;
    }

    public void setProhibitedToSaleOn(@Nullable ProhibitedTerminalInfo[] info) {
        this.prohibitedToSaleOn = info;
    }

    public boolean isUseBalanceForSell() {
        return useBalanceForSell;
    }

    public void setUseBalanceForSell(boolean useBalanceForSell) {
        this.useBalanceForSell = useBalanceForSell;
    }

    @Nullable
    public UUID getProductScaleId() {
        return productScaleId;
    }

    public void setProductScaleId(@Nullable UUID productScaleId) {
        this.productScaleId = productScaleId;
    }

    @Nullable
    private static BigDecimal findComponent(@NotNull Collection<NutritionComponentUpload> nutritionComponents,
                                            @NotNull Guid component) {
        // Linear scan that keeps the first entry whose component equals the given Guid as a UUID.
        // For example, entries (fat, 3.5) then (fat, 4.0) give 3.5. An empty list or no match
        // gives null. A matching entry with a null amount also gives null, because Optional.map
        // turns a null result into an empty Optional.
        return nutritionComponents.stream()
                .filter(entry -> component.toUUID().equals(entry.getNutritionComponent()))
                .findFirst()
                .map(NutritionComponentUpload::getAmount)
                .orElse(null);
    }
}
