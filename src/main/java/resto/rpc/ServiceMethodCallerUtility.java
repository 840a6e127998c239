/*
 * Supplies the side-effect info attached to each call result: one overload takes call's
 * special-argument map, the other restApiCall's HTTP headers.
 */
package resto.rpc;

import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

import org.jetbrains.annotations.NotNull;

public interface ServiceMethodCallerUtility {

    ServiceResultSideEffectsInfo getSideEffectsInfo(@NotNull ServiceMethodCaller serviceCaller, @NotNull Map<SpecialArg, Object> specialArgs);

    ServiceResultSideEffectsInfo getSideEffectsInfo(@NotNull ServiceMethodCaller serviceCaller, @NotNull HttpHeaders headers);
}
