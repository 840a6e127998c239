/*
 * Maps one write-off line to a JSON-ready record of product and size ids, amount factor, amount,
 * measure unit and container. It also exposes product id and amount through
 * WithProductIdAndAmount, so code written against that interface can read lines of this type. The
 * constructor copies values from a WriteoffDocumentItem. It never fills cost, which stays null
 * until setCost assigns it.
 */
package resto.api.v2.documents.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.WriteoffDocumentItem;
import resto.db.Guid;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class WriteoffDocumentItemDto implements WithProductIdAndAmount{
    private int num;
    private @NotNull UUID productId;
    private @Nullable UUID productSizeId;
    private @NotNull BigDecimal amountFactor;
    private @NotNull BigDecimal amount;
    private @Nullable UUID measureUnitId;
    private @Nullable UUID containerId;
    private @Nullable BigDecimal cost;

    protected WriteoffDocumentItemDto() {
    }

    public WriteoffDocumentItemDto(WriteoffDocumentItem documentItem) {
        this.num = documentItem.getNum();
        this.productId = documentItem.getProduct().getId().toUUID();
        this.productSizeId = documentItem.getProductSize() == null ? null : documentItem.getProductSize().getId().toUUID();
        // amountFactor and amount are copied as the same BigDecimal references, with no scaling or
        // rounding.
        this.amountFactor = documentItem.getAmountFactor();
        this.amount = documentItem.getAmount();
        // A line without a measure unit yields a null measureUnitId rather than an exception.
        this.measureUnitId = documentItem.getAmountUnit() == null ? null : documentItem.getAmountUnit().getId().toUUID();
        // A null container id and the Guid.EMPTY sentinel both produce null, so consumers see a
        // single "no container" value. Checking for null first keeps toUUID from being called on
        // null.
        this.containerId = documentItem.getContainerId() == null || Guid.EMPTY.equals(documentItem.getContainerId()) ? null : documentItem.getContainerId().toUUID();
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    @Override
    public @NotNull UUID getProductId() {
        return productId;
    }

    public void setProductId(@NotNull UUID productId) {
        this.productId = productId;
    }

    public @Nullable UUID getProductSizeId() {
        return productSizeId;
    }

    public void setProductSizeId(@Nullable UUID productSizeId) {
        this.productSizeId = productSizeId;
    }

    public @NotNull BigDecimal getAmountFactor() {
        return amountFactor;
    }

    public void setAmountFactor(@NotNull BigDecimal amountFactor) {
        this.amountFactor = amountFactor;
    }

    @Override
    public @NotNull BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@NotNull BigDecimal amount) {
        this.amount = amount;
    }

    public @Nullable UUID getMeasureUnitId() {
        return measureUnitId;
    }

    public void setMeasureUnitId(@Nullable UUID measureUnitId) {
        this.measureUnitId = measureUnitId;
    }

    public @Nullable UUID getContainerId() {
        return containerId;
    }

    public void setContainerId(@Nullable UUID containerId) {
        this.containerId = containerId;
    }

    public @Nullable BigDecimal getCost() {
        return cost;
    }

    public void setCost(@Nullable BigDecimal cost) {
        this.cost = cost;
    }

}
