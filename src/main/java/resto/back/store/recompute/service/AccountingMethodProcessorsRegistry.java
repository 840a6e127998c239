/*
 * Maps each AccountingMethod to the processor that recomputes costs for it, and fails at lookup
 * when a method has none.
 */
package resto.back.store.recompute.service;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.store.recompute.AccountingMethod;
import resto.utils.Exceptions;

/**
 * Реестр <tt>*MethodProcessor</tt>'ов.
 */
public class AccountingMethodProcessorsRegistry {

    @NotNull
    private Map<AccountingMethod, AccountingMethodProcessor> services;

    public AccountingMethodProcessorsRegistry() {
        services = Maps.newHashMap();
    }

    /**
     * Entries are copied into a new map, so later changes to the argument do not reach the
     * registry.
     */
    public AccountingMethodProcessorsRegistry(@NotNull Map<AccountingMethod, ? extends AccountingMethodProcessor> services) {
        this.services = Maps.newHashMap();
        this.services.putAll(services);
    }

    @NotNull
    public Map<AccountingMethod, AccountingMethodProcessor> getServices() {
        return services;
    }

    /**
     * Unlike the constructor, this keeps the given map itself, and getServices returns that same
     * live map.
     */
    public void setServices(@NotNull Map<AccountingMethod, AccountingMethodProcessor> services) {
        this.services = services;
    }

    @NotNull
    public AccountingMethodProcessor getService(@NotNull AccountingMethod accountingMethod) {
        // A missing entry raises an error instead of returning null, so callers never receive
        // null.
        AccountingMethodProcessor processor = services.get(accountingMethod);
        if (processor == null) {
            throw Exceptions.illegalArgument("Accounting processor is not defined for method: %s", accountingMethod);
        }

        return processor;
    }
}
