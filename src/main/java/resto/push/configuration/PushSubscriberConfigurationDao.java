/*
 * Looks push subscriptions up among the stored ones.
 */
package resto.push.configuration;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

/**
 * Reads every stored subscriber configuration on each call, through the EntityManager taken from
 * RestoServiceLocator, and filters them in memory; nothing is cached between calls.
 */
public class PushSubscriberConfigurationDao {

    /**
     * The subscription of the alias that is not deleted, or null.
     */
    @Nullable
    public PushSubscriberConfiguration getConfigurationByAlias(@NotNull String subscriberAlias) {
        // When several configurations that are not deleted share the alias, the first one in
        // getAll's iteration order is returned. The alias match is case-sensitive, because it uses
        // String.equals.
        for (PushSubscriberConfiguration configuration : RestoServiceLocator.get(EntityManager.class).getAll(PushSubscriberConfiguration.class)) {
            if (!configuration.isDeleted() && subscriberAlias.equals(configuration.getSubscriberAlias())) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * A configuration is active when it is neither deleted nor forced-disabled. The result is a
     * new list, which is empty when no configuration qualifies.
     */
    @NotNull
    public Collection<PushSubscriberConfiguration> getActiveConfigurations() {
        return RestoServiceLocator.get(EntityManager.class).getAll(PushSubscriberConfiguration.class).stream()
                .filter(configuration -> !configuration.isDeleted() && !configuration.isForcedDisabled())
                .collect(Collectors.toList());
    }
}
