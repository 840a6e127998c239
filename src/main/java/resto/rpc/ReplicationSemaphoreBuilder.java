/*
 * Creates a ReplicationSemaphore under the given name, logs it and returns it.
 */
package resto.rpc;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

public class ReplicationSemaphoreBuilder implements SemaphoreBuilder {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public MethodCallSemaphore build(@NotNull final String name) {
        final MethodCallSemaphore result = new ReplicationSemaphore(name);
        LOG.info.format("Created %s", result);
        return result;
    }

    /**
     * Equality is by exact class only. hashCode returns one constant for every instance, which
     * keeps it consistent with equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        return (obj != null) && (obj.getClass() == this.getClass());
    }

    @Override
    public int hashCode() {
        return -19;
    }
}
