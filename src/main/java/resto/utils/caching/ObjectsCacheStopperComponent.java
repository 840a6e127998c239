/*
 * Server component whose initialize step calls stopCaching on the injected ObjectsCacheRegistry,
 * tying that switch to the server's component startup.
 */
package resto.utils.caching;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;

class ObjectsCacheStopperComponent implements ServerComponent {

    @NotNull
    private final ObjectsCacheRegistry cacheRegistry;

    public ObjectsCacheStopperComponent(@NotNull ObjectsCacheRegistry cacheRegistry) {
        this.cacheRegistry = cacheRegistry;
    }

    @Override
    public void initialize() {
        cacheRegistry.stopCaching();
    }
}
