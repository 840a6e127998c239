/*
 * Row of an incoming inventory: a second-step row, the one processed into the books. It refers back to its inventory.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.jetbrains.annotations.Nullable;

@Entity
@Access(AccessType.FIELD)
@DiscriminatorValue("SECOND")
public class IncomingInventoryItem extends AbstractIncomingInventoryItem {

    @ManyToOne
    @Nullable
    private IncomingInventory inventory;

    protected IncomingInventoryItem() {
    }

    public IncomingInventoryItem(@Nullable IncomingInventory inventory, int num, Integer recalculationNumber, Product product,
            MeasureUnit unit, BigDecimal count, BigDecimal amount, InventoryItemStatus status, String comment) {
        super(num, recalculationNumber, product, unit, count, amount, status, comment);
        this.inventory = inventory;
    }

    @Nullable
    public IncomingInventory getInventory() {
        return inventory;
    }

    public void setInventory(@Nullable IncomingInventory inventory) {
        this.inventory = inventory;
    }

    /**
     * The same row as a first-step row of the same inventory.
     */
    public IncomingInventoryFirstStepItem toFirstStep() {
        return copyDetailsTo(new IncomingInventoryFirstStepItem(inventory, getNum(), getRecalculationNumber(), getProduct(), getUnit(),
                getCount(), getAmount(), getStatus(), getComment()));
    }
}
