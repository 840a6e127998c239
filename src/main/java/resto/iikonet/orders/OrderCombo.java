/*
 * A combo in an external order request: its id, name, amount and price, and the combo source and
 * program it comes from.
 */
package resto.iikonet.orders;

import java.math.BigDecimal;
import java.util.UUID;

public class OrderCombo {
    private UUID id;
    private String name;
    private int amount;
    private BigDecimal price;
    private UUID sourceId;
    private UUID programId;

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getAmount() {
        return amount;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public UUID getSourceId() {
        return sourceId;
    }

    public UUID getProgramId() {
        return programId;
    }
}
