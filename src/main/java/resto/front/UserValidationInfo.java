/*
 * Data holder pairing a required UserValidationType with an optional message. It has no setters,
 * only getters.
 */
package resto.front;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class UserValidationInfo {
    @NotNull
    private UserValidationType type;
    private String message;

    @ConstructorWithoutArgs
    protected UserValidationInfo() {
    }

    public UserValidationInfo(@NotNull UserValidationType type) {
        // The one-argument form leaves the message null, so callers of getMessage must handle
        // null.
        this(type, null);
    }

    public UserValidationInfo(@NotNull UserValidationType type, @Nullable String message) {
        this.type = type;
        this.message = message;
    }

    @NotNull
    public UserValidationType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

}
