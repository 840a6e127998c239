/*
 * Enumerates replication failure kinds, each paired with a fixed camel-case wire name returned by
 * getName.
 */
package resto.iikonet;

import org.jetbrains.annotations.NotNull;

public enum ReplicationErrorType {
    UNKNOWN("unknown"),
    NOT_USING_IIKOCARD5("notUsingIikoCard5"),
    ZERO_SMS_BALANCE("zeroSmsBalance");

    private final @NotNull
    String name;

    ReplicationErrorType(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
