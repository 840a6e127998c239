/*
 * Error of a whole request to the courier logistics service, by the code the service answers
 * with. Codes the server does not know become UNKNOWN_ERROR; the service's error text is kept
 * beside it.
 */
package resto.front.deliveryLogistics.data;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum RequestErrorType {
    WITHOUT_ERROR(0),
    UNKNOWN_ERROR(-1);

    private final int id;

    RequestErrorType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @NotNull
    public static RequestErrorType getRequestErrorById(int id) {
        for (RequestErrorType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return UNKNOWN_ERROR;
    }
}
