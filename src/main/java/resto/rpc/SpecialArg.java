/*
 * Service arguments that are not passed to the called method but tell the server about the call
 * itself: the client's entity revision and type, warnings, the client's call id, the licence
 * state it knows, and which extra results it wants. They come as elements of the RPC request
 * body, or as HTTP headers of the same name in API v3 calls.
 */
package resto.rpc;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

public enum SpecialArg {
    /** Revision of the entities the client has; the answer brings the changes since. */
    ENTITIES_VERSION("entities-version", Integer.class),
    CLIENT_TYPE("client-type", String.class),
    ENABLE_WARNINGS("enable-warnings", Boolean.class),
    CLIENT_CALL_ID("client-call-id", Guid.class),
    USE_RAW_ENTITIES("use-raw-entities", Boolean.class),
    LICENSE_HASH("license-hash", Integer.class),
    RESTRICTIONS_STATE_HASH("restrictions-state-hash", Integer.class),
    OBTAINED_LICENSE_CONNECTIONS_IDS("obtained-license-connections-ids", String.class),
    REQUEST_WATCHDOG_CHECK_RESULTS("request-watchdog-check-results", Boolean.class);

    @NotNull
    private final String name;
    @NotNull
    private final Class<?> valueType;

    SpecialArg(@NotNull String name, @NotNull Class<?> valueType) {
        this.name = name;
        this.valueType = valueType;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public Class<?> getValueType() {
        return valueType;
    }

    /**
     * The value of the argument's text, of the argument's type; null for null or empty text.
     */
    @Nullable
    public Object parseValue(@Nullable String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        final String value = text.trim();
        if (valueType == Integer.class) {
            return Integer.valueOf(value);
        }
        if (valueType == Boolean.class) {
            return Boolean.valueOf(value);
        }
        if (valueType == Guid.class) {
            return Guid.parseUUID(value);
        }
        return value;
    }

    @Nullable
    public static SpecialArg byName(@Nullable String name) {
        for (SpecialArg arg : values()) {
            if (arg.name.equals(name)) {
                return arg;
            }
        }
        return null;
    }
}
