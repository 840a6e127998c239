/*
 * Server settings read only from the environment's text, without the time-dependent dynamic
 * properties (which need the loaded database); used while the environment itself starts up.
 */
package resto;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.core.BaseSystemEnvironment;

public class RestoPropertiesPatch extends RestoProperties {

    public RestoPropertiesPatch(@NotNull BaseSystemEnvironment environment) {
        super(environment);
    }

    @Override
    public Set<String> getDynamicProperties() {
        return Collections.emptySet();
    }
}
