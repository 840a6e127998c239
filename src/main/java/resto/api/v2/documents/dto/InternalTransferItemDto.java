/*
 * Describes one line of an internal transfer. It exposes product and amount through
 * WithProductIdAndAmount, so code written against that interface can handle it. The converting
 * constructor copies the line number, product id and amount, plus the optional unit and container.
 * Jackson binds to fields directly, without getters or setters.
 */
package resto.api.v2.documents.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.InternalTransferItem;
import resto.db.Guid;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class InternalTransferItemDto implements WithProductIdAndAmount {

    /**
     * Line position, copied unchanged from the back-end item.
     */
    private int num;

    @NotNull
    private UUID productId;

    @NotNull
    private BigDecimal amount;

    /**
     * Null when the item has no amount unit.
     */
    @Nullable
    private UUID measureUnitId;

    @Nullable
    private UUID containerId;

    /**
     * The converting constructor leaves this null, so it holds a value only after setCost.
     */
    @Nullable
    private BigDecimal cost;

    protected InternalTransferItemDto() {
    }

    public InternalTransferItemDto(InternalTransferItem documentItem) {

        this.num = documentItem.getNum();
        this.productId = documentItem.getProduct().getId().toUUID();
        this.amount = documentItem.getAmount();
        this.measureUnitId = documentItem.getAmountUnit() == null
                ? null
                : documentItem.getAmountUnit().getId().toUUID();
        // Both null and Guid.EMPTY collapse to null, so clients see one form of "no container".
        // For example, an item whose container is Guid.EMPTY yields containerId null, not an
        // all-zero UUID.
        this.containerId = documentItem.getContainerId() == null || Guid.EMPTY.equals(documentItem.getContainerId())
                ? null
                : documentItem.getContainerId().toUUID();
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    @Override
    @NotNull
    public UUID getProductId() {
        return productId;
    }

    public void setProductId(@NotNull UUID productId) {
        this.productId = productId;
    }

    @Override
    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@NotNull BigDecimal amount) {
        this.amount = amount;
    }

    @Nullable
    public UUID getMeasureUnitId() {
        return measureUnitId;
    }

    public void setMeasureUnitId(@Nullable UUID measureUnitId) {
        this.measureUnitId = measureUnitId;
    }

    @Nullable
    public UUID getContainerId() {
        return containerId;
    }

    public void setContainerId(@Nullable UUID containerId) {
        this.containerId = containerId;
    }

    @Nullable
    public BigDecimal getCost() {
        return cost;
    }

    public void setCost(@Nullable BigDecimal cost) {
        this.cost = cost;
    }
}
