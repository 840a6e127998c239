/*
 * Unchecked exception for a constant name that matches nothing in a given enum class; it keeps
 * both the class and the name for callers to read, and the wrapping constructor copies them from
 * an earlier instance.
 */
package resto.db;

import org.jetbrains.annotations.NotNull;

public class UndefinedEnumConstantException extends RuntimeException {

    @NotNull
    private final Class<? extends Enum<?>> enumClass;

    @NotNull
    private final String constantName;

    public UndefinedEnumConstantException(@NotNull Class<? extends Enum<?>> enumClass, @NotNull String constantName) {
        super(String.format("Undefined enum constant: %s for: %s", constantName, enumClass));
        this.enumClass = enumClass;
        this.constantName = constantName;
    }

    /**
     * Copies the enum class and constant name from the cause, so a re-thrown exception with an
     * added message still reports the same lookup.
     */
    public UndefinedEnumConstantException(@NotNull String message, @NotNull UndefinedEnumConstantException cause) {
        super(message, cause);
        this.enumClass = cause.enumClass;
        this.constantName = cause.constantName;
    }

    @NotNull
    public Class<? extends Enum<?>> getEnumClass() {
        return enumClass;
    }

    @NotNull
    public String getConstantName() {
        return constantName;
    }

}
