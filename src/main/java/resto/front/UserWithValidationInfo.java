/*
 * Pair of a User and its UserValidationInfo, both final and defaulting to null when stored values
 * are absent.
 */
package resto.front;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNull;

@DataClass
public class UserWithValidationInfo {
    @DefaultNull
    private final User user;

    @DefaultNull
    private final UserValidationInfo validationInfo;

    /**
     * The no-argument constructor leaves both fields null. The public constructor accepts a null
     * user but requires validation info.
     */
    protected UserWithValidationInfo() {
        user = null;
        validationInfo = null;
    }

    public UserWithValidationInfo(User user, @NotNull UserValidationInfo validationInfo) {
        this.user = user;
        this.validationInfo = validationInfo;
    }

    public User getUser() {
        return user;
    }

    public UserValidationInfo getValidationInfo() {
        return validationInfo;
    }
}
