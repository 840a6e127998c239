/*
 * Collects mapping identifiers keyed by their runtime class, so a caller can hold at most one
 * identifier of each type. An instance starts from create and grows through chained add calls, and
 * getArgument reads an identifier back by its class.
 */
package resto.transfer.mappings;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Аргументы сопоставлений.
 */
public class MappingArgs {

    /**
     * Keyed by arg.getClass(), the exact runtime class. A second identifier of the same class
     * replaces the first, and a lookup by a superclass finds nothing.
     */
    private final Map<Class<? extends MappingIdentifier>, MappingIdentifier> args;

    private MappingArgs() {
        args = Maps.newHashMap();
    }

    @NotNull
    public static MappingArgs create(MappingIdentifier arg) {
        // Passing null yields an empty instance, because add ignores null.
        return new MappingArgs().add(arg);
    }

    @NotNull
    public MappingArgs add(MappingIdentifier arg) {
        // Null arguments are skipped, so callers can pass optional identifiers without checking
        // them first.
        if (arg != null)
            this.args.put(arg.getClass(), arg);
        return this;
    }

    @Nullable
    public MappingIdentifier getArgument(@NotNull Class<? extends MappingIdentifier> strategyClass) {
        return this.args.get(strategyClass);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Class<? extends MappingIdentifier>, MappingIdentifier> item : args.entrySet()) {
            // Each entry renders as "SimpleName: value, ". The order follows hash map iteration
            // and is not stable between instances.
            sb.append(item.getKey().getSimpleName()).append(": ").append(item.getValue() != null ? item.getValue() : "null").append(", ");
        }
        return sb.toString();
    }
}
