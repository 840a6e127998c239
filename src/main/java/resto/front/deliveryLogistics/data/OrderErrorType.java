/*
 * Why the courier logistics service could not place an order, by the code the service answers
 * with. Codes the server does not know become UNKNOWN_ERROR; the service's error text is kept
 * beside it.
 */
package resto.front.deliveryLogistics.data;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum OrderErrorType {
    UNKNOWN_ERROR(-1);

    private final int id;

    OrderErrorType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @NotNull
    public static OrderErrorType getOrderErrorById(int id) {
        for (OrderErrorType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return UNKNOWN_ERROR;
    }
}
