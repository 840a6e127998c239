/*
 * An entity carrying data of outside systems (plugins, integrations) that everyone may read:
 * key-value pairs kept with the entity.
 */
package resto.utils;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface WithPublicExternalData {

    @NotNull
    Map<String, String> getPublicExternalData();
}
