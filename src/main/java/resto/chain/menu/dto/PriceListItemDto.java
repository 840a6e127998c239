/*
 * Holds one price list entry as an immutable value: its id, owning document id, optional validity
 * dates, base price and inclusion flag. It also holds per-category price and inclusion overrides
 * keyed by Guid, a tax category and a flyer-program flag. It is built either from explicit values
 * or from a PriceListItem entity, whose dates become LocalDate and whose category maps are
 * re-keyed to Guids. The per-category maps are copied on construction and handed out only as
 * read-only views.
 */
package resto.chain.menu.dto;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.CachedSwitchable;
import resto.back.store.TaxCategory;
import resto.chain.menu.PriceListItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterGenerics;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;
import resto.utils.DateUtils;
import resto.utils.Functions;

@DataClass
@ConverterGenerics
public class PriceListItemDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid id;

    @org.jetbrains.annotations.NotNull
    private final Guid documentId;

    @DefaultNull
    @Nullable
    private final LocalDate dateFrom;

    @DefaultNull
    @Nullable
    private final LocalDate dateTo;

    /**
     * Has no not-null annotation and no default, so it may be null. The no-arg constructor leaves
     * it null.
     */
    private final BigDecimal price;

    private final boolean included;

    @org.jetbrains.annotations.NotNull
    private final Map<Guid, BigDecimal> pricesForCategories;

    @org.jetbrains.annotations.NotNull
    private final Map<Guid, Boolean> includedForCategories;

    @org.jetbrains.annotations.NotNull
    private final CachedSwitchable<TaxCategory> taxCategory;

    @DefaultBool(false)
    private final boolean isFlyerProgram;

    /**
     * Leaves id, document id, dates and price null and both flags false. The two category maps
     * start empty, and the tax category is CachedSwitchable.disabled(null).
     */
    @ConstructorWithoutArgs
    protected PriceListItemDto() {
        this.id = null;
        this.documentId = null;
        this.dateFrom = null;
        this.dateTo = null;
        this.price = null;
        this.included = false;
        this.pricesForCategories = Maps.newHashMap();
        this.includedForCategories = Maps.newHashMap();
        this.taxCategory = CachedSwitchable.disabled(null);
        this.isFlyerProgram = false;
    }

    public PriceListItemDto(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull Guid documentId, @Nullable LocalDate dateFrom, @Nullable LocalDate dateTo, BigDecimal price,
                            boolean included, @org.jetbrains.annotations.NotNull Map<Guid, BigDecimal> pricesForCategories, @org.jetbrains.annotations.NotNull Map<Guid, Boolean> includedForCategories,
                            CachedSwitchable<TaxCategory> taxCategory, boolean isFlyerProgram) {
        // The maps are created here and filled with putAll below, so the DTO owns its own copies
        // and never sees later changes to the caller's maps. A null map argument makes putAll
        // throw.
        this.pricesForCategories = Maps.newHashMap();
        this.includedForCategories = Maps.newHashMap();
        this.id = id;
        this.documentId = documentId;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.price = price;
        this.included = included;
        this.pricesForCategories.putAll(pricesForCategories);
        this.includedForCategories.putAll(includedForCategories);
        this.taxCategory = taxCategory;
        this.isFlyerProgram = isFlyerProgram;
    }

    /**
     * Dates go through DateUtils.toLocalDate. Category keys are mapped through Entity.FUNCTION_ID,
     * so both resulting maps are keyed by Guid. The tax category is passed through unchanged.
     */
    public PriceListItemDto(PriceListItem priceListItem) {
        this(
                priceListItem.getId(),
                priceListItem.getDocumentId(),
                DateUtils.toLocalDate(priceListItem.getDateFrom()),
                DateUtils.toLocalDate(priceListItem.getDateTo()),
                priceListItem.getPrice(),
                priceListItem.isIncluded(),
                Functions.transformKeys(priceListItem.getPricesForCategories(), Entity.FUNCTION_ID),
                Functions.transformKeys(priceListItem.getIncludeForCategories(), Entity.FUNCTION_ID),
                priceListItem.getTaxCategory(),
                priceListItem.isFlyerProgram());
    }

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getDocumentId() {
        return documentId;
    }

    @Nullable
    public LocalDate getDateFrom() {
        return dateFrom;
    }

    @Nullable
    public LocalDate getDateTo() {
        return dateTo;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public boolean isIncluded() {
        return included;
    }

    @org.jetbrains.annotations.NotNull
    public Map<Guid, BigDecimal> getPricesForCategories() {
        // Returns a read-only view backed by this DTO's own copy. Callers can read it but cannot
        // put or remove entries.
        return Collections.unmodifiableMap(pricesForCategories);
    }

    @org.jetbrains.annotations.NotNull
    public Map<Guid, Boolean> getIncludedForCategories() {
        return Collections.unmodifiableMap(includedForCategories);
    }

    @org.jetbrains.annotations.NotNull
    public CachedSwitchable<TaxCategory> getTaxCategory() {
        return taxCategory;
    }

    public boolean isFlyerProgram() {
        return isFlyerProgram;
    }
}
