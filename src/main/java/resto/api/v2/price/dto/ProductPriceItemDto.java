/*
 * Flattens a single price-list item into JSON-ready values: validity dates, price, tax category,
 * per-category prices and inclusions, flags, the source document id and an optional schedule. The
 * PriceListItem constructor is where values are copied in; ProductPriceDto creates one instance
 * for each item in a group. Jackson serializes the fields directly and ignores the accessors.
 */
package resto.api.v2.price.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import resto.api.v2.documents.dto.IncludeForCategoryDto;
import resto.api.v2.documents.dto.PriceForCategoryDto;
import resto.api.v2.entities.dto.PeriodScheduleDto;
import resto.back.store.TaxCategory;
import resto.chain.menu.PriceListItem;
import resto.db.Guid;
import resto.utils.DateUtils;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ProductPriceItemDto {

    private LocalDate dateFrom;
    private LocalDate dateTo;
    @Nullable
    private BigDecimal price;
    @Nullable
    private UUID taxCategoryId;
    private boolean taxCategoryEnabled;
    @Nullable
    private List<PriceForCategoryDto> pricesForCategories;
    @Nullable
    private List<IncludeForCategoryDto> includeForCategories;
    private boolean included;
    /**
     * Boxed, unlike included, so these can be null when set through the setters or the no-argument
     * constructor; the PriceListItem constructor always assigns them.
     */
    private Boolean dishOfDay;
    private Boolean flyerProgram;
    private UUID documentId;
    @Nullable
    private PeriodScheduleDto schedule;

    /**
     * Leaves every field at its default: null references and false booleans.
     */
    protected ProductPriceItemDto() {
    }

    public ProductPriceItemDto(PriceListItem priceListItem) {
        // Both dates go through DateUtils. The service selects items with dateTo after the
        // requested start, so an item ending on that start day never reaches this constructor.
        this.dateFrom = DateUtils.toLocalDate(priceListItem.getDateFrom());
        this.dateTo = DateUtils.toLocalDate(priceListItem.getDateTo());
        // Copied as is; a null price stays null.
        this.price = priceListItem.getPrice();

        // The tax category comes wrapped with an enabled flag. A null raw category yields a null
        // taxCategoryId, while taxCategoryEnabled is still read from the wrapper, so the two are
        // set independently.
        TaxCategory taxCategory = priceListItem.getTaxCategory().getRaw();
        this.taxCategoryId = taxCategory == null ? null : Guid.toUUID(taxCategory.getId());
        this.taxCategoryEnabled = priceListItem.getTaxCategory().isEnabled();
        this.included = priceListItem.isIncluded();
        // Each map entry turns its key's id into a UUID and keeps the value. An empty map yields
        // an empty list, so this constructor never leaves the field null despite the Nullable
        // mark. The list order follows the map's iteration order.
        this.pricesForCategories = priceListItem.getPricesForCategories().entrySet().stream()
                .map(entry -> new PriceForCategoryDto(entry.getKey().getId().toUUID(), entry.getValue()))
                .collect(Collectors.toList());
        // Built the same way as pricesForCategories: one entry per map entry, key id converted to
        // UUID, value kept, with an empty map giving an empty list.
        this.includeForCategories = priceListItem.getIncludeForCategories().entrySet().stream()
                .map(entry -> new IncludeForCategoryDto(entry.getKey().getId().toUUID(), entry.getValue()))
                .collect(Collectors.toList());
        this.dishOfDay = priceListItem.isDishOfDay();
        this.flyerProgram = priceListItem.isFlyerProgram();
        // Assumes every item has a document id, since it is converted without a null check.
        this.documentId = priceListItem.getDocumentId().toUUID();
        // The schedule is wrapped only when the item has one; items without a schedule keep a null
        // here.
        this.schedule = priceListItem.getSchedule() == null ? null : new PeriodScheduleDto(priceListItem.getSchedule());
    }


    public LocalDate getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(LocalDate dateFrom) {
        this.dateFrom = dateFrom;
    }

    public LocalDate getDateTo() {
        return dateTo;
    }

    public void setDateTo(LocalDate dateTo) {
        this.dateTo = dateTo;
    }

    @Nullable
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(@Nullable BigDecimal price) {
        this.price = price;
    }

    @Nullable
    public UUID getTaxCategoryId() {
        return taxCategoryId;
    }

    public void setTaxCategoryId(@Nullable UUID taxCategoryId) {
        this.taxCategoryId = taxCategoryId;
    }

    public boolean isTaxCategoryEnabled() {
        return taxCategoryEnabled;
    }

    public void setTaxCategoryEnabled(boolean taxCategoryEnabled) {
        this.taxCategoryEnabled = taxCategoryEnabled;
    }

    @Nullable
    public List<PriceForCategoryDto> getPricesForCategories() {
        return pricesForCategories;
    }

    public void setPricesForCategories(@Nullable List<PriceForCategoryDto> pricesForCategories) {
        this.pricesForCategories = pricesForCategories;
    }

    @Nullable
    public List<IncludeForCategoryDto> getIncludeForCategories() {
        return includeForCategories;
    }

    public void setIncludeForCategories(@Nullable List<IncludeForCategoryDto> includeForCategories) {
        this.includeForCategories = includeForCategories;
    }

    public boolean isIncluded() {
        return included;
    }

    public void setIncluded(boolean included) {
        this.included = included;
    }

    public UUID getDocumentId() {
        return documentId;
    }

    public void setDocumentId(UUID documentId) {
        this.documentId = documentId;
    }

    @Nullable
    public PeriodScheduleDto getSchedule() {
        return schedule;
    }

    public void setSchedule(@Nullable PeriodScheduleDto schedule) {
        this.schedule = schedule;
    }

    public Boolean getDishOfDay() {
        return dishOfDay;
    }

    public void setDishOfDay(Boolean dishOfDay) {
        this.dishOfDay = dishOfDay;
    }

    public Boolean getFlyerProgram() {
        return flyerProgram;
    }

    public void setFlyerProgram(Boolean flyerProgram) {
        this.flyerProgram = flyerProgram;
    }
}
