/*
 * Pairs a service method's return value, which may be null, with its side-effects info. Internal
 * entities default to an empty immutable list until setInternalEntities replaces it.
 */
package resto.rpc;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Entity;

public class ServiceMethodCallResult {
    @Nullable
    private Object result;
    private ServiceResultSideEffectsInfo sideEffects;
    @NotNull
    private Collection<Entity> internalEntities = Collections.emptyList();

    public ServiceMethodCallResult(@Nullable Object result, ServiceResultSideEffectsInfo sideEffects) {
        this.result = result;
        this.sideEffects = sideEffects;
    }

    @Nullable
    public Object getResult() {
        return result;
    }

    public ServiceResultSideEffectsInfo getSideEffects() {
        return sideEffects;
    }

    @NotNull
    public Collection<Entity> getInternalEntities() {
        return internalEntities;
    }

    /**
     * Stores the given collection by reference without copying, so later changes made by the
     * caller are visible through getInternalEntities.
     */
    public void setInternalEntities(@NotNull Collection<Entity> internalEntities) {
        this.internalEntities = internalEntities;
    }
}
