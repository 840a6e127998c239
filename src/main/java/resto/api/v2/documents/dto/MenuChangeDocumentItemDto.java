/*
 * Flattens one menu-change document line into a JSON-ready record of ids, the new price, tax
 * settings, flags and per-price-category overrides. The main constructor reads a
 * TreeMenuChangeDocumentItem, the department it applies to and a caller-given line number, and
 * turns each referenced entity into its UUID. Jackson reads and writes the private fields directly
 * because getter and setter detection is off. The accessors therefore serve Java callers only, and
 * renaming a field changes the JSON property name.
 */
package resto.api.v2.documents.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.pricing.ClientPriceCategory;
import resto.back.store.TaxCategory;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.TreeMenuChangeDocumentItem;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class MenuChangeDocumentItemDto {
    private int num;
    private UUID departmentId;
    private UUID productId;
    private @Nullable UUID productSizeId;
    private boolean including;
    private BigDecimal price;
    private @Nullable UUID taxCategoryId;
    private @Nullable Boolean taxCategoryEnabled;
    private Boolean dishOfDay;
    private Boolean flyerProgram;
    private @Nullable List<PriceForCategoryDto> pricesForCategories;
    private @Nullable List<IncludeForCategoryDto> includeForCategories;

    /**
     * Kept for Jackson, which fills the fields by reflection; until then every field keeps its
     * default of null, false or zero.
     */
    protected MenuChangeDocumentItemDto() {
    }

    /**
     * The department and num come from the parameters, not from documentItem, so the caller
     * decides which department id and ordinal this line carries.
     */
    public MenuChangeDocumentItemDto(
            @NotNull TreeMenuChangeDocumentItem documentItem,
            @NotNull DepartmentEntity department,
            int num) {
        this.num = num;
        this.departmentId = department.getId().toUUID();
        this.productId = documentItem.getProduct().getId().toUUID();
        // A line with no product size yields a null productSizeId instead of failing on getId().
        this.productSizeId = documentItem.getProductSize() == null ? null : documentItem.getProductSize().getId().toUUID();
        this.including = documentItem.isIncluding();
        this.price = documentItem.getNewPrice();
        // The tax category wrapper holds a possibly null raw value plus a separate enabled flag.
        // Only the raw category's id is kept, while the flag is copied even when no category is
        // set, so taxCategoryId can be null alongside a non-null taxCategoryEnabled.
        TaxCategory taxCategory = documentItem.getTaxCategory().getRaw();
        this.taxCategoryId = taxCategory == null ? null : taxCategory.getId().toUUID();
        this.taxCategoryEnabled = documentItem.getTaxCategory().isEnabled();
        this.dishOfDay = documentItem.isDishOfDay();
        this.flyerProgram = documentItem.isFlyerProgram();
        // Each map entry becomes one PriceForCategoryDto keyed by the category UUID. List order
        // follows the map's iteration
        // order. An empty map gives an empty list, so after this constructor the field is never
        // null despite its @Nullable mark.
        this.pricesForCategories = documentItem.getPricesForCategories().entrySet().stream()
                .map(e -> new PriceForCategoryDto(e.getKey().getId().toUUID(), e.getValue()))
                .collect(Collectors.toList());
        // Built the same way as pricesForCategories, pairing each category UUID with its include
        // value.
        this.includeForCategories = documentItem.getIncludeForCategories()
                .entrySet().stream()
                .map(e -> new IncludeForCategoryDto(e.getKey().getId().toUUID(), e.getValue()))
                .collect(Collectors.toList());
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public UUID getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(UUID departmentId) {
        this.departmentId = departmentId;
    }

    public UUID getProductId() {
        return productId;
    }

    public void setProductId(UUID productId) {
        this.productId = productId;
    }

    public @Nullable UUID getProductSizeId() {
        return productSizeId;
    }

    public void setProductSizeId(@Nullable UUID productSizeId) {
        this.productSizeId = productSizeId;
    }

    public @Nullable UUID getTaxCategoryId() {
        return taxCategoryId;
    }

    public void setTaxCategoryId(@Nullable UUID taxCategoryId) {
        this.taxCategoryId = taxCategoryId;
    }

    /**
     * Returns the boxed flag, which may be null, so unboxing it into a boolean without a check
     * throws NullPointerException.
     */
    public @Nullable Boolean isTaxCategoryEnabled() {
        return taxCategoryEnabled;
    }

    public void setTaxCategoryEnabled(@Nullable Boolean taxCategoryEnabled) {
        this.taxCategoryEnabled = taxCategoryEnabled;
    }

    public boolean isIncluding() {
        return including;
    }

    public void setIncluding(boolean including) {
        this.including = including;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Boolean isDishOfDay() {
        return dishOfDay;
    }

    public void setDishOfDay(Boolean dishOfDay) {
        this.dishOfDay = dishOfDay;
    }

    public Boolean isFlyerProgram() {
        return flyerProgram;
    }

    public void setFlyerProgram(Boolean flyerProgram) {
        this.flyerProgram = flyerProgram;
    }

    public @Nullable List<PriceForCategoryDto> getPricesForCategories() {
        return pricesForCategories;
    }

    public void setPricesForCategories(@Nullable List<PriceForCategoryDto> pricesForCategories) {
        this.pricesForCategories = pricesForCategories;
    }

    public @Nullable List<IncludeForCategoryDto> getIncludeForCategories() {
        return includeForCategories;
    }

    public void setIncludeForCategories(@Nullable List<IncludeForCategoryDto> includeForCategories) {
        this.includeForCategories = includeForCategories;
    }

}
