/*
 * Wraps a price-list key and its DTO as a read-only time-table item. Start and end dates are read
 * from the DTO on each call. Every mutator throws, audit info is always null, and validation does
 * nothing. It is meant for reading and ordering items by key and date, not for editing them.
 */
package resto.chain.menu.dao;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.timetable.KeyedTimeTableItem;
import resto.caller.OperationInfo;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dto.PriceListItemDto;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.validate.ValidationInfo;

class PriceListItemKeyAndDto implements KeyedTimeTableItem<PriceListItemKey> {

    /**
     * Both fields are final and set only by the constructor; the DTO is held as given.
     */
    @NotNull protected final PriceListItemKey key;
    @NotNull protected final PriceListItemDto dto;

    public PriceListItemKeyAndDto(@NotNull PriceListItemKey key, @NotNull PriceListItemDto dto) {
        this.key = key;
        this.dto = dto;
    }

    @Override
    @NotNull
    public PriceListItemKey getKey() {
        return key;
    }

    @Override
    public Date getDateFrom() {
        // A DTO without a start date makes this throw NullPointerException instead of returning
        // null; the value is converted through DateUtils.toDate.
        return DateUtils.toDate(Objects.requireNonNull(dto.getDateFrom()));
    }

    @Override
    public void setDateFrom(@NotNull Date dateFrom) {
        throw new NotImplementedException("PriceListItemKeyAndDto.dateFrom()");
    }

    @Override
    public Date getDateTo() {
        // Same rule as the start date: a missing end date throws, so callers comparing end dates
        // need a DTO with both dates set.
        return DateUtils.toDate(Objects.requireNonNull(dto.getDateTo()));
    }

    @Override
    public void setDateTo(@NotNull Date dateTo) {
        throw new NotImplementedException("PriceListItemKeyAndDto.setDateTo()");
    }

    @Override
    public void extendDateTo(@NotNull Date newDateTo) {
        throw new NotImplementedException("PriceListItemKeyAndDto.extendDateTo()");
    }

    @NotNull
    @Override
    public Date getDateToLimit() {
        // No upper bound applies, so the limit is always DateUtils.MAX_DATE regardless of the DTO.
        return DateUtils.MAX_DATE;
    }

    @Override
    public DateInterval getDateInterval() {
        // A new interval is built from both getters on each call, so it throws if either date is
        // absent.
        return new DateInterval(getDateFrom(), getDateTo());
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        // nothing to validate
    }

    @Nullable
    @Override
    public OperationInfo getCreatedInfo() {
        // No creation or modification info is carried; both getters return null and both setters
        // throw.
        return null;
    }

    @Nullable
    @Override
    public OperationInfo getModifiedInfo() {
        return null;
    }

    @Override
    public void setCreatedInfo(OperationInfo info) {
        throw new NotImplementedException("PriceListItemKeyAndDto.setCreatedInfo()");
    }

    @Override
    public void setModifiedInfo(OperationInfo info) {
        throw new NotImplementedException("PriceListItemKeyAndDto.setModifiedInfo()");
    }
}
